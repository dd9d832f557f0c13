/*
 * Validates a script upload request and sends the listed local files to the "/rest/upload" path as
 * a multipart upload, then reports the result back to the page. upload() checks the network and
 * the "method", "files" and "fileSizeLimit" arguments in turn, and ends early with an error code
 * at the first failure. parseFiles() turns the "files" JSON into a map from field id to File lists
 * and records the first missing or oversized file. sendUploadRequest() hands that map and the
 * built RequestData to ServerAPI. It maps the async server response or the Volley error to a
 * result code on the same JsMessage.
 */
package com.iflytek.hydra.framework.plugin.additional.upload;

import android.content.Context;

import com.google.gson.JsonObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.uniform.IProgressListener;
import com.iflytek.mobilex.uniform.ServerAPI;
import com.iflytek.mobilex.uniform.VolleyWrapper;
import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPlugin extends HydraPlugin {
	private static final String PLUGIN_NAME = "UploadPlugin";
	private static final String METHOD_UPLOAD = "upload";
	private static final String PARAM_METHOD = "method";
	private static final String PARAM_LIMIT = "fileSizeLimit";
	private static final String PARAM_FORM_DATA = "formData";
	private static final String PARAM_FILES = "files";

	public UploadPlugin(HydraEngine engine) {
		super(engine);
	}

	/**
	 * 上传文件
	 * 
	 * @param jsMessage
	 * @throws JSONException
	 */
	public void upload(final JsMessage jsMessage) throws JSONException {
		JSONObject arg = jsMessage.parameters;
		Context context = mContext.getApplicationContext();
		// 1. 网络不通，直接返回
		if (NetworkUtils.getNetworkModel(context) == 0) {
			// A network model of 0 is treated as offline, so the call ends here with 70002 before
			// any argument is read.
			sendError(jsMessage, 70002);
			return;
		}
		// 2. 校验参数是否合法
		HydraLog.d(PLUGIN_NAME, "rawArgs=" + arg.toString());
		// Both "method" and "files" are required; isNull is true for an absent key and for JSON
		// null, and either case replies 20004 naming the key.
		if (arg.isNull(PARAM_METHOD)) {
			sendError(jsMessage, 20004, PARAM_METHOD);
			return;
		}
		if (arg.isNull(PARAM_FILES)) {
			sendError(jsMessage, 20004, PARAM_FILES);
			return;
		}
		// A sizeLimit of 0 means no limit in parseFiles, so it only stays 0 when the key is
		// absent; an explicit 0 or a negative value is rejected with 20003.
		int sizeLimit = 0;
		if (!arg.isNull(PARAM_LIMIT)) {
			sizeLimit = arg.getInt(PARAM_LIMIT);
			if (sizeLimit <= 0) {
				sendError(jsMessage, 20003, PARAM_LIMIT);
				return;
			}
		}

		// 3. 校验文件
		UploadInfo uploadInfo = parseFiles(arg.getString(PARAM_FILES), sizeLimit);
		// An empty "files" object such as {} yields no entries and is rejected as an invalid files
		// argument.
		if (uploadInfo == null || uploadInfo.getFiles().isEmpty()) {
			sendError(jsMessage, 20003, PARAM_FILES);
			return;
		}
		// State 1 replies 50003 and state 2 replies 70034, both with the offending path recorded
		// by parseFiles; any other state goes on to the upload.
		switch (uploadInfo.getInfoState()) {
			case 1:
				sendError(jsMessage, 50003, uploadInfo.getErrorMsg());
				return;
			case 2:
				sendError(jsMessage, 70034, uploadInfo.getErrorMsg());
				return;
			default:
				break;
		}

		// 4. 构建请求参数
		String method = arg.getString(PARAM_METHOD);
		JsonObject formData = null;
		// getString throws JSONException when "formData" is absent, so the form data is optional
		// and stays null in that case.
		try {
			formData = JsonUtil.parseJsonObject(arg.getString(PARAM_FORM_DATA));
		} catch (JSONException e) {
			UnicLog.w(PLUGIN_NAME, "No value for formData");
		}
		RequestData requestData = RequestData.createRequestData(context, method, formData);
		requestData.setRequestPath("/rest/upload");
		// 5. 发起上传
		sendUploadRequest(jsMessage, requestData, uploadInfo.getFiles());
	}

	/**
	 * 发起上传
	 * 
	 * @param jsMessage
	 * @param requestData
	 * @param files
	 */
	private void sendUploadRequest(final JsMessage jsMessage, final RequestData requestData,
			final Map<String, List<File>> files) {
		// Server replies are parsed first: an unparseable body gives 20005, a parsed failure gives
		// 99999, and success gives 10000, each carrying the LaterResponse as JSON.
		VolleyWrapper.IResponseListener listener = new VolleyWrapper.IResponseListener() {
			@Override
			public void onResponse(String resp) {
				UnicLog.i(PLUGIN_NAME, "resp=" + resp);
				ResponseData response = ServerAPI.getInstance().parseResponse(resp);
				if (response == null) {
					sendError(jsMessage, 20005);
					UnicLog.e(PLUGIN_NAME, "parse response fail");
					return;
				}
				LaterResponse later = LaterResponse.format(response);
				if (!response.isSuccess()) {
					sendError(jsMessage, 99999, JsonUtil.toJson(later));
				} else {
					sendResult(jsMessage, 10000, JsonUtil.toJson(later));
				}
			}

			@Override
			public void onError(VolleyError error) {
				UnicLog.e(PLUGIN_NAME, "volleyError=" + error.getMessage());
				// Timeouts and lost connections share code 40001; any other Volley error is passed
				// through as 99999 with its text.
				if (error instanceof TimeoutError || error instanceof NoConnectionError) {
					sendError(jsMessage, 40001);
				} else {
					sendError(jsMessage, 99999, error.toString());
				}
			}
		};
		// Progress is only logged and is never forwarded to the page.
		IProgressListener progressListener = new IProgressListener() {
			@Override
			public void onProgress(double progress) {
				UnicLog.i(PLUGIN_NAME, "progress=" + progress);
				// 暂不通知前端进度
			}
		};

		ServerAPI.getInstance().httpUpload(requestData, files, listener, progressListener);
	}

	/**
	 * 校验文件，是否存在及是否超过大小限制
	 * 
	 * @param files
	 * @param limitSize
	 */
	private UploadInfo parseFiles(String files, int limitSize) throws JSONException {
		// The "files" string must be a JSON object whose values are arrays of paths; a non-object
		// or non-array value throws JSONException out of upload().
		UploadInfo uploadInfo = new UploadInfo();
		JSONObject filesJSON = new JSONObject(files);
		Iterator<String> iterator = filesJSON.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();// 获取fileId
			JSONArray fileList = filesJSON.getJSONArray(key);
			List<File> keyFiles = new ArrayList<File>();
			// 只要有一个文件不能满足上传格式，整个任务不会发起
			for (int i = 0; i < fileList.length(); i++) {
				String filePath = UriUtil.toNativeString(fileList.getString(i));
				File file = new File(filePath);
				// A missing file is recorded and the rest of this key's list is skipped. Sizes are
				// compared in KB: a 3,145,728-byte file is 3072 KB, so with a limit of 2048 it is
				// recorded as oversized.
				if (!file.exists()) {
					uploadInfo.notExist(filePath);
					break;
				} else if (limitSize > 0 && file.length() / 1024F > limitSize) {
					// 大小限制为 0 时表示未设置限制
					uploadInfo.overSize(filePath);
					break;
				}
				keyFiles.add(file);
			}
			// The key's list is stored even after a break, holding only the files checked before
			// the failing one.
			uploadInfo.addFiles(key, keyFiles);
		}

		return uploadInfo;
	}
}
