/*
 * Lets JS pick one phone contact through the system contacts picker. get saves the request and, if
 * READ_CONTACTS is missing, asks for it; onRequestPermissionsResult then opens the picker or
 * replies 60007. With permission already held, it queries the contacts provider once and opens the
 * picker directly. onActivityResult turns the chosen contact URI into a Contact through
 * ContactFinder. It replies 10000 with the contact JSON, 60007 when no contact is found, and 10007
 * when the picker returns any non-OK result. Only one pending request is held, so a second get
 * replaces the first.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;

/**
 * 通讯录插件
 *
 */

public class ContactsPlugin extends HydraPlugin {
    private static final String PLUGIN_NAME = "ContactsPlugin";
    /**
     * 选择通讯录项
     */
    private static final String METHOD_GET = "get";

    /**
     * 读取通信录权限请求码
     */
    private static final int REQUEST_PERMISSIONS_READ_CONTACTS = HydraProxyActivity.PERMISSION_CODE_READ_CONTACTS;
    /** 选中联系人的请求码 */
    private static final int REQUEST_GET_CONTACTS = 1;

    /**
     * Every reply path reads this field, so only the most recent get call is answered.
     */
    private JsMessage mGetContactJsMessage;

    public ContactsPlugin(HydraEngine engine) {
        super(engine);
    }

    /**
     * 选择通讯录项
     *
     * @param jsMessage Hydra 通信消息
     */
    public void get(JsMessage jsMessage) {
        mGetContactJsMessage = jsMessage;

        if (!hasPermission()) {
            // The reply arrives later through onRequestPermissionsResult, which is matched by this
            // request code.
            requestPermissions(REQUEST_PERMISSIONS_READ_CONTACTS, new String[] { Manifest.permission.READ_CONTACTS });
        } else {
            // Runs only when permission is already granted; the path taken after a fresh grant
            // opens the picker without this query.
            requestPermissionBeforeMarshmallow();
            startContactsPage();
        }
    }

    /**
     * 查询一次联系人数据库，使 6.0 之前的系统触发读取联系人的权限请求
     */
    private void requestPermissionBeforeMarshmallow() {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The projection holds only _ID because the rows are never read; the cursor is closed
        // straight away.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { ContactsContract.CommonDataKinds.Phone._ID }, null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 启动选择通讯录页面
     */
    private void startContactsPage() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_GET_CONTACTS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result is answered with 10007 whatever its request code, while an OK result
        // with any code other than REQUEST_GET_CONTACTS gets no reply.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GET_CONTACTS:
                    Uri contactData = data.getData();
                    ContactFinder contactFinder = new ContactFinder();
                    // The reply is sent from the ContactResponse callback, and a null Contact is
                    // mapped to the permission error code 60007.
                    contactFinder.find(mContext, contactData, new ContactResponse() {
                        @Override
                        public void onReceived(Contact contact) {
                            UnicLog.i(PLUGIN_NAME, "contact=" + contact);
                            if (contact == null) {
                                // 没有获取到联系人信息，返回联系人权限错误码
                                sendError(mGetContactJsMessage, 60007);
                            } else {
                                // 成功读取到联系人信息后返回联系人信息
                                sendResult(mGetContactJsMessage, 10000, JsonUtil.toJson(contact));
                            }
                        }
                    });
                    break;
            }
        } else {
            // 用户点击取消或者其他情况导致没有选中联系人
            sendError(mGetContactJsMessage, 10007);
        }
        // super runs after this plugin has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS_READ_CONTACTS == requestCode) {
            // An empty grantResults array, as Android returns for an interrupted request, counts
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startContactsPage();
            } else {
                // 读取联系人权限被拒绝
                sendError(mGetContactJsMessage, 60007);
            }
        }
    }
}
