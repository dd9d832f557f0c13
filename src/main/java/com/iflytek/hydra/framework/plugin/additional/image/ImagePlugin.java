/*
 * Serves bridge calls that preview images, pick images from the gallery, take a photo or record a
 * video. The choose, takePhoto and recordVideo calls store their message in mJsMessage, check
 * runtime permissions, and either launch an activity or ask for permissions and resume in
 * onRequestPermissionsResult. onActivityResult routes each finished activity by request code to a
 * handler that builds an ImageDisposer.DisposeInfo and submits an ImageDisposer to the engine;
 * callback then answers the stored message. Because mJsMessage and mFilePath are single fields,
 * only one capture or pick can be pending at a time, while preview answers at once and keeps its
 * paths in mPaths for later calls.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.mobilex.utils.AndroidVersion;
import com.iflytek.croods.utils.ScreenUtils;
import com.lzy.imagepicker.ImageDataHolder;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageBrowseActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageDisposer.CallbackListener so that each submitted ImageDisposer can report back
 * through callback, which answers the stored mJsMessage.
 */
public class ImagePlugin extends HydraPlugin implements ImageDisposer.CallbackListener {
    /**
     * Upper bound and default for the choose count: a missing count becomes 10, and valid counts
     * run from 1 to 10.
     */
    private static final int DEF_MAX_COUNT = 10;
    /**
     * Passed as setMaxSize to every DisposeInfo, whether it comes from a pick, a photo or a video.
     */
    private static final int DEF_MAX_SIZE = 2048;
    /**
     * Error code for a choose count outside 1..10, registered with its message text in the static
     * block.
     */
    public static final int IMAGE_COUNT_OVERSTEP = 70051;

    private static final String ACTIION_RECORD_VIDEO = "recordVideo";
    private static final String ACTION_CHOOSE = "choose";

    private static final String PARAM_COUNT = "count";
    private static final String PARAM_PATHS = "paths";
    private static final String PARAM_INDEX = "index";
    private static final String PARAM_LANDSCAPE = "isLandScape";

    private static final String PARAM_QUALITY = "quality";
    private static final String PARAM_LIMIT_DURATION = "limitDuration";
    private static final String PARAM_LIMIT_SIZE = "limitSize";

    private static final String PREFER_KEY_NAME = "cc_image_dir";
    /**
     * These request codes let onActivityResult tell a gallery pick, a photo and a video apart.
     */
    private static final int CHOOSE_REQUEST = 0x2711;
    private static final int CAMERA_REQUEST = 0x2710;
    private static final int VIDEO_REQUEST = 0x2712;
    /**
     * Output file for the current photo or video, set before any permission request so that a
     * launch resumed after a grant and the later handler both use the same file.
     */
    private String mFilePath = null;

    /**
     * Permission request codes, matched in onRequestPermissionsResult to decide how to resume.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0x64;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 0x65;
    private static final int REQUEST_PERMISSION_SDCARD = 0x66;

    public static final String DEFAULT_IMAGE_DIR = HydraConstants.ROOT_PATH
            + "image/";
    private String getImageDir(){
        return DEFAULT_IMAGE_DIR;
    }

    public static final String DEFAULT_VIDEO_DIR = HydraConstants.ROOT_PATH
            + "video/";
    private String getVideoDir(){
        return DEFAULT_VIDEO_DIR;
    }

    public static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

    /**
     * Paths last shown by preview, kept so that a later preview without paths can browse them
     * again by index.
     */
    private ArrayList<String> mPaths = new ArrayList<>();
    /**
     * Message of the pending choose, takePhoto or recordVideo call; permission results, activity
     * results and callback all answer it, so a new call replaces any earlier one that has not yet
     * finished.
     */
    private JsMessage mJsMessage;

    static {
        ErrorMessage.add(IMAGE_COUNT_OVERSTEP, R.string.croods_image_count_overstep);
    }

    public ImagePlugin(HydraEngine engine) {
        super(engine);
        // Sets the loader on the shared ImagePicker singleton each time a plugin is constructed.
        ImagePicker.getInstance().setImageLoader(new UILImageLoader());
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions only exist from Android M, so older versions report every permission
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (REQUEST_PERMISSION_TAKE_PHOTO == requestCode){
            // The combined request asks for CAMERA and then storage, so index 0 is the camera and
            // index 1 is storage; an empty or short result counts as a denial and gives 60003.
            if (grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED
                    || grantResults[1] == PackageManager.PERMISSION_DENIED){
                sendError(mJsMessage, 60003);
                return;
            }
            startCameraActivity();
        } else if (REQUEST_PERMISSION_SDCARD == requestCode){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // choose asked for storage alone; takePhoto and recordVideo when the camera was
                // already granted, and they go on to the camera.
                if (ACTION_CHOOSE.equals(mJsMessage.action)) {
                    startImageGridActivity();
                } else {
                    startCameraActivity();
                }
            } else {
                // A denied or empty storage result gives 60004 for every action that asked for
                // storage.
                sendError(mJsMessage, 60004);
            }
        } else if(REQUEST_PERMISSION_CAMERA == requestCode){
            // This code is only requested when storage was already granted, so a camera grant is
            // enough to launch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startCameraActivity();
            } else {
                sendError(mJsMessage, 60003);
            }
        }
    }

    /**
     * Checks run in order: paths (or saved paths) must exist, index must be present, the resolved
     * list must be non-empty, and the index must fall in range. For example, with no paths given,
     * three saved paths and index 2, the third image is shown; index 3 gives 20003.
     */
    public void preview(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        if (params.isNull(PARAM_PATHS) && mPaths.isEmpty()) {
            sendError(jsMessage, 20004,
                    PARAM_PATHS);
            return;
        }
        if (params.isNull(PARAM_INDEX)) {
            sendError(jsMessage, 20004,
                    PARAM_INDEX);
            return;
        }
        // Without new paths the previously shown ones are reused
        ArrayList<String> paths = params.isNull(PARAM_PATHS) ? new ArrayList<String>()
                : parseImagePaths(params.getJSONArray(PARAM_PATHS));
        if (!paths.isEmpty()) {
            mPaths.clear();
            for (String path : paths) {
                mPaths.add(UriUtil.fromCrossURL(path));
            }
        }
        if (mPaths.isEmpty()) {
            sendError(jsMessage, 20003,
                    PARAM_PATHS);
            return;
        }
        // A non-numeric index throws JSONException out of this method, since preview declares it.
        int index = params.getInt(PARAM_INDEX);
        if (index < 0 || index >= mPaths.size()) {
            sendError(jsMessage, 20003,
                    PARAM_INDEX);
            return;
        }
        // Landscape display is off unless the caller sets isLandScape.
        boolean isLandScape = params.isNull(PARAM_LANDSCAPE) ? false : params
                .getBoolean(PARAM_LANDSCAPE);
        startPreviewActivity(mPaths, index, isLandScape);

        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 启动预览图片的Activity.
     */
    private void startPreviewActivity(ArrayList<String> paths, int index,
                                      boolean isLandScape) {
        Intent intent = new Intent(mContext, ImageBrowseActivity.class);
        // The list goes to the browser through the ImageDataHolder singleton under
        // extra_image_items rather than as an intent extra; only the position and orientation go
        // in the intent.
        ImageDataHolder.getInstance().saveImages("extra_image_items", paths);
        intent.putExtra("selected_image_position", index);
        intent.putExtra("isLandScape", isLandScape);
        mContext.startActivity(intent);
    }

    /**
     * Copies the JSON array in order; an empty array yields an empty list, which preview treats as
     * no new paths.
     */
    private ArrayList<String> parseImagePaths(JSONArray array)
            throws JSONException {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            paths.add(array.getString(i));
        }
        return paths;
    }

    public void choose(JsMessage jsMessage) {
        this.mJsMessage = jsMessage;
        JSONObject params = jsMessage.parameters;
        int count = DEF_MAX_COUNT;
        // A missing or non-integer count leaves the default of 10.
        try {
            count = params.getInt(PARAM_COUNT);
        } catch (JSONException ignored) {
        }
        // A count of 0, a negative count or 11 is rejected with the limit of 10 as the message
        // argument.
        if (count <= 0 || count > DEF_MAX_COUNT) {
            sendError(jsMessage, IMAGE_COUNT_OVERSTEP,
                    DEF_MAX_COUNT);
            return;
        }
        // Selection limit and camera option are set on the shared picker before the grid opens,
        // and they stay set for any later use of the picker.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setSelectLimit(count);
        imagePicker.setShowCamera(false);

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startImageGridActivity();
        } else {
            // Without storage access the grid opens later from onRequestPermissionsResult, which
            // checks that the action is choose.
            requestPermissions(REQUEST_PERMISSION_SDCARD, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private void startImageGridActivity(){
        startActivityForResult(new Intent(mContext, ImageGridActivity.class), CHOOSE_REQUEST);
    }

    public void takePhoto(JsMessage jsMessage) {
        this.mJsMessage = jsMessage;
        final String imageDir = getImageDir();

        // createFile only names the file; it returns null when the directory is missing and cannot
        // be created, which is reported as 30005 with the directory.
        final File file = createFile(imageDir, ".jpg");
        if (file == null) {
            sendError(jsMessage, 30005,
                    imageDir);
            return;
        }
        // Before Marshmallow there is no runtime camera permission to ask for, so the camera is
        // probed directly instead.
        if (AndroidVersion.isBeforeMarshmallow()) {
            if (!hasCameraPermission()) {
                sendError(jsMessage, 60003);
                return;
            }
        }
        mFilePath = file.getAbsolutePath();
        // Bit 1: camera granted, bit 8: storage granted
        switch ((hasPermission(Manifest.permission.CAMERA) ? 1 : 0) |
                (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 0x8 : 0)){
            // Camera granted but not storage (1) asks for storage, storage alone (8) asks for the
            // camera, both (9) launches at once, and neither (0) asks for both.
            case 1:
                requestPermissions(REQUEST_PERMISSION_SDCARD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 8:
                requestPermissions(REQUEST_PERMISSION_CAMERA, new String[] {Manifest.permission.CAMERA});
                break;
            case 9:
                startCameraActivity();
                break;
            default:
                requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
        }
    }

    /**
     * Mirrors takePhoto with an .mp4 file in the video directory; startCameraActivity tells the
     * two apart by the message action.
     */
    public void recordVideo(JsMessage jsMessage) {
        this.mJsMessage = jsMessage;
        final String videoDir = getVideoDir();
        final File file = createFile(videoDir, ".mp4");
        if (file == null) {
            sendError(jsMessage, 30005,
                    videoDir);
            return;
        }
        if (AndroidVersion.isBeforeMarshmallow()) {
            if (!hasCameraPermission()) {
                sendError(jsMessage, 60003);
                return;
            }
        }
        mFilePath = file.getAbsolutePath();
        // Bit 1: camera granted, bit 8: storage granted
        switch ((hasPermission(Manifest.permission.CAMERA) ? 1 : 0) |
                (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 0x8 : 0)){
            case 1:
                requestPermissions(REQUEST_PERMISSION_SDCARD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 8:
                requestPermissions(REQUEST_PERMISSION_CAMERA, new String[] {Manifest.permission.CAMERA});
                break;
            case 9:
                startCameraActivity();
                break;
            default:
                requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
        }
    }

    private void startCameraActivity() {
        // The capture mode comes from the stored action name, so only a recordVideo message
        // records video and any other action takes a photo.
        final boolean isRecordVideo = ACTIION_RECORD_VIDEO.equals(mJsMessage.action);
        JSONObject params = mJsMessage.parameters;
        Intent intent = new Intent();
        if (isRecordVideo) {
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            // Each optional video setting is added only when present; a value that is not an
            // integer is logged and skipped, and capture still starts.
            if (!params.isNull(PARAM_QUALITY)) {
                try {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
                            params.getInt(PARAM_QUALITY));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!params.isNull(PARAM_LIMIT_DURATION)) {
                try {
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
                            params.getInt(PARAM_LIMIT_DURATION));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!params.isNull(PARAM_LIMIT_SIZE)) {
                try {
                    // limitSize is in megabytes and is turned into bytes; for example, 5 becomes 5
                    // * 1024 * 1024 = 5242880.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
                            params.getInt(PARAM_LIMIT_SIZE) * 1024 * 1024L);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // EXTRA_OUTPUT tells the capture app to write into the file prepared earlier, so the
            // handlers read mFilePath instead of the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromFile(mContext, new File(mFilePath)));
            startActivityForResult(intent, VIDEO_REQUEST);
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromFile(mContext, new File(mFilePath)));
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    /**
     * From M a FileProvider content URI is used, with the package name as authority, which must
     * match a provider declared by the app; older versions get a plain file URI.
     */
    private static Uri getUriFromFile(Context context, File file){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Names the file from the current time to the second plus the extension, so two captures
     * within the same second get the same name.
     */
    private File createFile(String path, String extension) {
        File imgDir = new File(path);
        if (!imgDir.exists() && !imgDir.mkdirs()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_FORMAT);
        String fileName = sdf.format(new Date()) + extension;
        return new File(path, fileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CODE_ITEMS is the image picker's result code for selected items
        if (resultCode != Activity.RESULT_OK && resultCode != ImagePicker.RESULT_CODE_ITEMS){
            sendError(mJsMessage, 10007);
        } else {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    handleCameraRequest();
                    break;
                case VIDEO_REQUEST:
                    handleVideoRequest();
                    break;
                case CHOOSE_REQUEST:
                    handleChooseRequest(data);
                    break;
                default:
                    break;
            }
        }
        // The base class is called after handling in every case.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing result list is answered as 99999 through sendResult; otherwise the chosen paths
     * and the isOrigin flag go to the disposer, sized to the screen.
     */
    private void handleChooseRequest(Intent data) {
        ArrayList<String> paths = data.getStringArrayListExtra("extra_result_items");
        if (paths == null){
            sendResult(mJsMessage, 99999, "ImagePlugin choose null paths");
            return;
        }
        boolean isOrigin = data.getBooleanExtra("isOrigin", false);
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), isOrigin, paths, this);
        info.setMaxSize(DEF_MAX_SIZE);
        // The screen's width and height are used as the target size for the processed images.
        int[] sizes = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(sizes[0]);
        info.setTargetHeight(sizes[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    private void handleCameraRequest(){
        // A single photo path is passed with the flag set to false, the same slot that carries
        // isOrigin for choose.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), false, mFilePath, this);
        info.setMaxSize(DEF_MAX_SIZE);
        int[] sizes = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(sizes[0]);
        info.setTargetHeight(sizes[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    private void handleVideoRequest(){
        // The video path goes with the video directory and the flag set to true, with the same
        // size limits as images.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getVideoDir(), true, mFilePath, this);
        info.setMaxSize(DEF_MAX_SIZE);
        int[] sizes = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(sizes[0]);
        info.setTargetHeight(sizes[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    /**
     * Checks access by opening the camera and writing its parameters back; any exception along the
     * way means false, and an opened camera is always released before returning. It is used only
     * before Marshmallow.
     */
    private boolean hasCameraPermission() {
        boolean canUseCamera = true;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception e) {
            canUseCamera = false;
        }

        if (camera != null) {
            camera.release();
        }
        return canUseCamera;
    }

    @Override
    public void callback(int code, String path) {
        // Code 10000 is sent as a result with the path; any other code is sent as an error
        // carrying the path.
        if (code == 10000){
            sendResult(mJsMessage, code, path);
        } else {
            sendError(mJsMessage, code, path);
        }
    }

}
