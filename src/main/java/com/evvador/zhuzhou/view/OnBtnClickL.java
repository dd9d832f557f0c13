package com.evvador.zhuzhou.view;

/**
 * 按钮点击接口
 *
 */
public interface OnBtnClickL {
    /**
     * 按钮点击事件
     */
    void onBtnClick();
}
