/*
 * Serves four JS actions for files. unzip needs WRITE_EXTERNAL_STORAGE, asks for it when missing,
 * and then streams progress, success or error results from FileUnzip. open checks that the file
 * exists and picks a viewer intent by extension and web view type. choose lists files under a root
 * directory inside external storage on a thread pool, filtering names by a regex, either flat or
 * recursively. chooseSystem opens the system picker and returns the chosen path in
 * onActivityResult. unzip and chooseSystem share mJsMessage, so the pending permission or picker
 * result answers whichever of them was called last.
 */
package com.iflytek.hydra.framework.plugin.additional.file;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.croods.zip.UnzipListener;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.HydraWebView;
import com.iflytek.hydra.framework.HydraX5WebView;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.OpenFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件插件
 *
 */

public class FilePlugin extends HydraPlugin {
    static {
        // Runs once at class initialization, before any instance sends an error code.
        SysCode.bindErrorMessage();
    }

    private static final String PARAM_FILE_PATH = "filePath";
    public static final String PLUGIN_NAME = "FilePlugin";
    /** 文件解压的权限请求码 */
    private static final int REQUEST_PERMISSION_SDCARD = HydraProxyActivity.PERMISSION_CODE_WRITE_STORAGE;
    /**
     * onActivityResult uses this request code to tell the system picker's result apart from
     * others.
     */
    private static int REQUESTCODE_CHOOSE_UI = 1000;

    /**
     * The request that the asynchronous permission and picker callbacks answer; it is overwritten
     * by each unzip or chooseSystem call.
     */
    private JsMessage mJsMessage;
    /** 压缩文件路径 */
    private String mZipFilePath = null;
    /** 文件解压类 */
    private FileUnzip mFileUnzip;

    /**
     * A cached pool runs choose's directory scans so they do not block the caller; each plugin
     * instance has its own pool.
     */
    private ExecutorService mThreadPool;

    public FilePlugin(HydraEngine engine) {
        super(engine);
        init();
    }

    private void init() {
        mThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * 文件解压
     *
     * @param jsMessage Hydra 通信消息
     * @throws JSONException
     */
    public void unzip(JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        JSONObject jsonObject = jsMessage.parameters;
        // 判断 filePath 参数，不存在返回 filePath 参数错误
        if (jsonObject.isNull(PARAM_FILE_PATH)) {
            // isNull is true both for a missing key and for a JSON null, and both get 20004 naming
            // filePath.
            sendError(jsMessage, 20004, PARAM_FILE_PATH);
            return;
        }

        // Stored in a field because, after a permission grant, startUnzip reads it from
        // onRequestPermissionsResult.
        mZipFilePath = jsonObject.getString(PARAM_FILE_PATH);
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 如果没有文件读写权限，请求文件读写权限
            requestPermissions(REQUEST_PERMISSION_SDCARD, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
        } else {
            startUnzip(jsMessage);
        }
    }

    /**
     * 启动文件解压缩
     *
     * @param jsMessage
     */
    private void startUnzip(final JsMessage jsMessage) {
        // FileUnzip reports a wrong password as 70047 and user cancellation as 10007, both outside
        // the listener below.
        mFileUnzip = new FileUnzip(mEngine.getWebViewContainer().getActivity(), new FileUnzip.UnzipCallback() {
            @Override
            public void onIncorrectPassword() {
                // 解压密码错误，返回密码错误码
                sendError(jsMessage, 70047);
            }

            @Override
            public void onUserCancel() {
                sendError(jsMessage, 10007);
            }
        });
        try {
            // A started unzip answers through the listener: progress results as it runs, then
            // success or 70048; a synchronous UnzipException is answered with its own error code.
            mFileUnzip.startUnzip(mZipFilePath, new UnzipListener() {
                @Override
                public void start() {
                    UnicLog.i(PLUGIN_NAME, "unzip start");
                }

                @Override
                public void progress(int process) {
                    // 如果没完成解压，返回解压进度信息
                    UnzipResponse unzipResponse = new UnzipResponse();
                    unzipResponse.setProcess(process);
                    // Progress results are built as a JsResult with an extra value of 1, unlike
                    // the final success result sent through sendResult.
                    JsResult jsResult = new JsResult(10000, JsonUtil.toJson(unzipResponse), 1);
                    sendResult(jsMessage, jsResult);
                }

                @Override
                public void success(String desPath) {
                    UnzipResponse unzipResponse = new UnzipResponse();
                    // The final result reports progress 100 along with the extraction directory.
                    unzipResponse.setProcess(100.0F);
                    unzipResponse.setDestPath(desPath);
                    // 如果解压完成，返回解压进度 100 信息，以及解压目录地址
                    sendResult(jsMessage, 10000, JsonUtil.toJson(unzipResponse));
                }

                @Override
                public void fail() {
                    // 解压失败，返回解压失败错误码
                    sendError(jsMessage, 70048);
                }
            });
        } catch (FileUnzip.UnzipException e) {
            // An error raised before unzipping starts is passed to JS unchanged as the exception's
            // errorCode.
            sendError(jsMessage, e.errorCode);
        }
    }

    /**
     * 打开文件
     *
     * @param jsMessage Hydra 通信消息
     * @throws JSONException
     */
    public void open(JsMessage jsMessage) throws JSONException {
        JSONObject jsonObject = jsMessage.parameters;
        // 判断必须参数是否设置 filePath 参数
        if (jsonObject.isNull(PARAM_FILE_PATH)) {
            sendError(jsMessage, 20004, PARAM_FILE_PATH);
            return;
        }
        String filePath = jsonObject.getString(PARAM_FILE_PATH);

        // 判断设置的文件路径是否存在
        File file = new File(filePath);
        // A missing path is answered with 50003 plus the path, before any intent is built.
        if (!file.exists()) {
            sendError(jsMessage, 50003, filePath);
            return;
        }
        // 启动 activity 打开文件,打开失败,返回打开错误码
        if (!openFile(filePath)) {
            sendError(jsMessage, 30004, filePath);
            return;
        }
        // Success here means only that an activity was started, not that the file was shown.
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 读取本地文件
     *
     * @param jsMessage Hydra 通信消息
     */
    public void choose(final JsMessage jsMessage) {
        JSONObject jsonObject = jsMessage.parameters;
        // If the parameters fail to parse, a default Request is used and the default rootDir and
        // regex decide the search.
        Request request = JsonUtil.fromJson(jsonObject.toString(), Request.class);
        if (null == request) {
            HydraLog.w(PLUGIN_NAME, "Request is Null");
            request = new Request();
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final Request finalRequest = request;

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<File> files;
                try {
                    // An invalid regex surfaces here from Pattern.compile in findFiles and is
                    // answered with 99999 plus the action name and the parser message.
                    files = findFiles(finalRequest);
                } catch (PatternSyntaxException e) {
                    sendError(jsMessage, 99999, jsMessage.action + e.getMessage());
                    return;
                }
                if (files == null) {
                    // null covers a root outside external storage, a canonical path failure, a
                    // missing or non-directory root, and an unlistable root, all answered with
                    // 30006.
                    sendError(jsMessage, 30006, finalRequest.getRootDir());
                } else {
                    List<Response> responses = new ArrayList<>();
                    for (File file : files) {
                        Response response = new Response(file);
                        responses.add(response);
                    }
                    // Each matched File becomes one Response, in the order findFiles produced
                    // them.
                    sendResult(jsMessage, 10000, JsonUtil.toJson(responses));
                }
            }
        });
    }

    /**
     * 系统文件选择
     *
     * @param jsMessage js 响应对象
     */
    public void chooseSystem(JsMessage jsMessage) {
        mJsMessage = jsMessage;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // If no picker activity exists, only a toast is shown and no reply is sent to JS.
            startActivityForResult(intent, REQUESTCODE_CHOOSE_UI);
        } catch (ActivityNotFoundException ex) {
            // 没找到系统文件选择器时提示无系统文件选择器
            Toast.makeText(mEngine.getWebViewContainer().getActivity(),
                    R.string.no_file_choose_activity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null unless the extension is swf; otherwise it builds a VIEW intent with the Flash
     * MIME type.
     */
    private Intent compatibleGetSwfIntent(String filePath) {
        File file = new File(filePath);
        Intent intent = null;

        // SWF 文件交由系统默认播放器打开
        if ("swf".equals(FileUtils.getFileExtension(file.getAbsolutePath()).toLowerCase())) {
            intent = new Intent();
            // Android requires this flag when startActivity is called from a context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/x-shockwave-flash");
        }
        return intent;
    }

    /**
     * An X5 web view without a loaded X5 extension is treated like the default web view.
     */
    private boolean isX5WebView(HydraWebView hydraWebView) {
        return hydraWebView instanceof HydraX5WebView && ((HydraX5WebView) hydraWebView).getX5WebViewExtension() != null;
    }

    /**
     * Returns null for a null or empty path. Example: "report.PDF" lowercases to "pdf", which
     * opens in FileReaderActivity under an active X5 web view and through OpenFile otherwise; swf
     * files go to the Flash intent whatever the web view.
     */
    private Intent getFileIntent(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        Intent intent = null;

        String extension = FileUtils.getFileExtension(file.getAbsolutePath()).toLowerCase();
        if ("swf".equals(extension)) {
            intent = compatibleGetSwfIntent(filePath);
        } else if (isX5WebView(mEngine.getWebView())) {
            // X5 内核下，文档和文本文件使用 FileReaderActivity 打开
            if ("xlsx".equals(extension) || "xls".equals(extension) || "doc".equals(extension)
                    || "docx".equals(extension) || "ppt".equals(extension) || "pptx".equals(extension)
                    || "pdf".equals(extension) || "txt".equals(extension)) {
                intent = FileReaderActivity.getFileIntent(mContext, filePath);
            } else {
                intent = OpenFile.getFileIntent(mContext, filePath);
            }
        } else {
            intent = OpenFile.getFileIntent(mContext, filePath);
        }

        return intent;
    }

    /**
     * 根据文件类型，选择不同的介质库打开文件
     *
     * @param filePath 文件路径
     * @return 打开是否有效
     */
    private boolean openFile(String filePath) {
        // Both a null intent and a missing target activity yield false, which open reports as
        // 30004.
        Intent intent = getFileIntent(filePath);

        if (intent != null) {
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                HydraLog.e(e);
            }
        }
        return false;
    }

    /**
     * 查找文件列表
     *
     * @param request 过滤条件
     * @return 目录下所有文件列表，路径或文件不存在返回 null
     */
    private List<File> findFiles(Request request) {
        // Gets the search root from the request; the result is null for any failure and an empty
        // list for an empty directory.
        String rootDir = request.getRootDir();
        try {
            // Compares canonical paths, each with a trailing separator. A root such as
            // ".../0/../../data" resolves outside storage and is rejected, and a sibling such as
            // "/storage/emulated/0abc" cannot pass as a prefix match. The storage root itself is
            // accepted.
            if (!(new File(rootDir).getCanonicalPath() + File.separator)
                    .startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // 判断文件路径是否存在并且正常读取
        File rootFile = new File(rootDir);
        if (!rootFile.exists() || !rootFile.isDirectory()) {
            UnicLog.i(PLUGIN_NAME, "Directory:" + rootFile.getAbsolutePath() + " is not exist or not directory.");
            return null;
        }

        File[] files = rootFile.listFiles();
        if (null == files) {
            UnicLog.i(PLUGIN_NAME, "Cannot list root files.");
            return null;
        }
        // Compiled before the empty-directory check, so an invalid regex is reported even when the
        // directory has no entries.
        Pattern pattern = Pattern.compile(request.getRegular());
        List<File> finalFiles = new ArrayList<>();
        if (files.length == 0) {
            return finalFiles;
        }
        // 判断是否需要递归查找
        if (!request.isRecursive()) {
            // Non-recursive mode tests only the direct children's names, including subdirectory
            // names.
            lookupFiles(finalFiles, rootFile, pattern);
        } else {
            // false keeps the root directory itself out of the results while every descendant is
            // tested.
            lookupFilesRecursive(finalFiles, rootFile, pattern, false);
        }
        return finalFiles;
    }

    /**
     * Walks depth-first in pre-order, adding a matching directory before its own matches.
     * Unreadable or empty directories are skipped without error.
     */
    private void lookupFilesRecursive(List<File> preFiles, File file, Pattern pattern, boolean isMatchNeed) {
        if (!file.exists()) {
            return;
        }
        String fileName = file.getName();
        if (isMatchNeed) {
            // 根据正则过滤文件,符合正则数据直接进入文件列表
            Matcher filterResult = pattern.matcher(fileName);
            // find() matches anywhere in the name, not the whole name; for example "txt" matches
            // both "a.txt" and "txtdir".
            if (filterResult.find()) {
                preFiles.add(file);
            }
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            for (File subFile : files) {
                // 子文件均需验证文件名
                lookupFilesRecursive(preFiles, subFile, pattern, true);
            }
        } else {
            return;
        }
    }

    /**
     * 在当前文件夹(非递归)查找文件
     *
     * @param preFiles 预查找到文件结果集
     * @param file 当前目录
     * @param pattern 正则
     */
    private void lookupFiles(List<File> preFiles, File file, final Pattern pattern) {
        // Names are filtered during listing with the same substring find() rule as the recursive
        // walk.
        File[] tempFile = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).find();
            }
        });

        // 无法列出文件时按空列表处理
        if (null == tempFile) {
            tempFile = new File[] {};
        }
        // Matches are appended in listFiles order, which Java does not define.
        preFiles.addAll(new ArrayList<>(Arrays.asList(tempFile)));
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSION_SDCARD == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant resumes the unzip using the stored message and mZipFilePath.
                startUnzip(mJsMessage);
            } else {
                // 文件读写权限被拒绝
                sendError(mJsMessage, 60004);
            }
        }
    }

    /**
     * 处理结果回调
     *
     * @param requestCode 请求码
     * @param resultCode 返回码
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs before this plugin's own handling.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_CHOOSE_UI) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The JSON holds one "path" key set to the absolute path that UriUtil resolves
                // from the returned URI; a JSONException is only logged and no reply is sent.
                jsonObject.put("path", UriUtil.getImageAbsolutePath(mContext, data.getData()));
                sendResult(mJsMessage, 10000, jsonObject.toString());
            } catch (JSONException e) {
                HydraLog.e(e);
            }
        } else if (requestCode == REQUESTCODE_CHOOSE_UI) {
            sendError(mJsMessage, 10007);
        }
    }
}
