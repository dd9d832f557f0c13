package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

/**
 * Stand-in for the lzy ImagePicker (a fork that is not served): the picker's settings, which its
 * screens read. The grid answers RESULT_CODE_ITEMS with the chosen paths (Strings) under
 * EXTRA_RESULT_ITEMS and the original-image choice under EXTRA_IS_ORIGIN.
 */
public class ImagePicker {
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IS_ORIGIN = "isOrigin";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_LANDSCAPE = "isLandScape";

    private static ImagePicker sInstance;
    private ImageLoader imageLoader;
    private int selectLimit = 9;
    private boolean showCamera;

    public static synchronized ImagePicker getInstance() {
        if (sInstance == null) {
            sInstance = new ImagePicker();
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    /** Kept for the callers; this grid has no camera tile, as none of them asks for one. */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
