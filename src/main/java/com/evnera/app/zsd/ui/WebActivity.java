/*
 * Hosts one web page in a WebView and wires the screen around it. The page title feeds the title
 * bar and the share text, back walks the page history before closing, and the menu builds a
 * SharePopup whose rows follow the isRefresh and isShare extras. A page's file input is held in
 * filePathCallback while the action sheet, the album picker or the camera runs. answerFileChooser
 * then hands it exactly one answer, with null for every cancel, refusal or empty result, and
 * forgets it.
 */
package com.evnera.app.zsd.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnera.app.zsd.R;
import com.evnera.app.zsd.util.ActionSheetDialog;
import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.CameraUtils;
import com.evnera.app.zsd.util.PermissionUtils;
import com.evnera.app.zsd.util.StatusBarKeyboardResizer;
import com.evnera.app.zsd.widget.SharePopup;
import com.evnera.app.zsd.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 网页: shows "LoadURL" under a title bar coloured "bg_color". With "isRefresh" or "isShare" the
 * bar's menu opens the share sheet with the refresh row and/or the share targets, which share
 * "shareContent" with the page. The page's file inputs choose a picture from the album or the
 * camera through the action sheet.
 */
public class WebActivity extends Activity implements View.OnClickListener, ActionSheetDialog.OnActionSheetListener {
    private WebView webView;
    private TextView titleView;
    private SharePopup sharePopup;
    private String loadUrl;
    private String shareContent;
    private boolean isRefresh;
    private boolean isShare;
    /**
     * The page's pending file input: set by onShowFileChooser and cleared by answerFileChooser
     * once answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Where the camera writes the current photo; onActivityResult reads it back for
     * REQUEST_CODE_CAMERA.
     */
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar reaches under the see-through status bar, which then shows its colour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_web);
        StatusBarKeyboardResizer.attach(this);

        Intent intent = getIntent();
        loadUrl = intent.getStringExtra("LoadURL");
        shareContent = intent.getStringExtra("shareContent");
        isRefresh = intent.getBooleanExtra("isRefresh", false);
        isShare = intent.getBooleanExtra("isShare", false);
        String bgColor = intent.getStringExtra("bg_color");
        // A missing or empty colour leaves the bar as the layout draws it; an unknown string such
        // as blue1 makes parseColor throw, which is caught below.
        if (!TextUtils.isEmpty(bgColor)) {
            try {
                findViewById(R.id.web_title_bar).setBackgroundColor(Color.parseColor(bgColor));
            } catch (IllegalArgumentException e) {
                // not a colour: the bar keeps its own
            }
        }
        titleView = (TextView) findViewById(R.id.web_title);
        findViewById(R.id.web_back).setOnClickListener(this);
        View moreView = findViewById(R.id.web_more);
        // The menu button appears only when at least one of its two rows would be shown.
        moreView.setVisibility(isRefresh || isShare ? View.VISIBLE : View.GONE);
        moreView.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The bar shows the page's own title, and that same text is what the share targets
                // receive as the title.
                titleView.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true below makes this activity own the callback, so it must call
                // onReceiveValue once, even with null, or the page gets no further file choosers.
                filePathCallback = callback;
                ActionSheetDialog.show(WebActivity.this, WebActivity.this, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back on the open sheet closes it and passes 300 to onItemSelected, so
                        // the pending input still gets an answer; returning true for both key
                        // actions keeps back from reaching the activity.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            onItemSelected(300);
                        }
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                }, true);
                return true;
            }
        });
        webView.loadUrl(loadUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.web_back) {
            // The title bar's back button behaves like the hardware key, stepping back in the page
            // history first.
            onBackPressed();
        } else if (v.getId() == R.id.web_more) {
            // A new sheet is built on each tap, with this activity handling its share targets; the
            // last listener, the refresh row, closes the sheet and reloads the current page.
            sharePopup = new SharePopup(this, this, this, this, this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePopup.dismiss();
                    webView.reload();
                }
            });
            View contentView = sharePopup.getContentView();
            // The rows follow the flags: with isRefresh only, the sheet shows refresh and no share
            // targets.
            contentView.findViewById(R.id.refresh_layout).setVisibility(isRefresh ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.share_layout).setVisibility(isShare ? View.VISIBLE : View.GONE);
            sharePopup.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
        } else {
            // one of the share sheet's targets
            sharePopup.dismiss();
            // The page title, shareContent as the description and loadUrl are shared; loadUrl is
            // the first URL loaded, even after the user has navigated further.
            WXEntryActivity.share(this, v.getId(), titleView.getText().toString(), shareContent, loadUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Only from the first page in the history does back close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // The action sheet's answer for the page's file input.
    @Override
    public void onItemSelected(int requestCode) {
        // Album: any image picker, whose answer comes back to onActivityResult under
        // REQUEST_CODE_ALBUM.
        if (requestCode == AppConstants.ACTION_PICTURE) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    AppConstants.REQUEST_CODE_ALBUM);
        } else if (requestCode == 200) {
            // Camera (200): the photo file is created only once the camera permissions are
            // granted; a refusal shows the permission dialog and answers the page with null, so it
            // is not left waiting.
            PermissionUtils.from(this).requestPermissions(PermissionUtils.CAMERA_PERMISSIONS,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onAllGranted() {
                            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            dir.mkdirs();
                            // Named IMG_ plus the current time in milliseconds, so each shot gets
                            // its own file in the app's pictures folder.
                            cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                            // The content Uri, built with the package name as the FileProvider
                            // authority, is what the camera app writes to.
                            CameraUtils.openCamera(WebActivity.this,
                                    FileProvider.getUriForFile(WebActivity.this, getPackageName(), cameraFile), cameraFile,
                                    AppConstants.REQUEST_CODE_CAMERA);
                        }

                        @Override
                        public void onDenied(@NonNull String[] permissions) {
                            PermissionUtils.showCameraPermissionDialog(WebActivity.this);
                            answerFileChooser(null);
                        }
                    });
        } else {
            answerFileChooser(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_CODE_ALBUM) {
            // Only the single picked item is forwarded; a cancelled picker or an empty result
            // answers null.
            answerFileChooser(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
        } else if (requestCode == AppConstants.REQUEST_CODE_CAMERA) {
            // A zero-length file counts as no photo, even with RESULT_OK.
            if (resultCode == RESULT_OK && cameraFile.length() > 0) {
                uprightPhoto(cameraFile);
                answerFileChooser(new Uri[]{Uri.fromFile(cameraFile)});
            } else {
                answerFileChooser(null);
            }
        }
    }

    // Turns a photo the camera stored sideways (its EXIF orientation) upright in place.
    private void uprightPhoto(File file) {
        int rotation = CameraUtils.getExifRotation(file.getPath());
        // A rotation of 0 keeps the file untouched and avoids a lossy re-encode.
        if (rotation == 0) {
            return;
        }
        try {
            // The rotated bitmap replaces the file as a JPEG at quality 90; Bitmap.compress writes
            // no EXIF orientation, so viewers do not turn the picture a second time.
            Bitmap bitmap = CameraUtils.rotateBitmap(rotation, CameraUtils.decodeBitmap(this, Uri.fromFile(file)));
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The page's file input takes one answer: the chosen files, or null when nothing was chosen.
    private void answerFileChooser(Uri[] uris) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uris);
            // Cleared after use because a callback takes only one value; a second call, such as a
            // later result, does nothing.
            filePathCallback = null;
        }
    }
}
