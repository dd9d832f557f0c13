package com.evvador.zhuzhou.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.evvador.zhuzhou.R;
import com.evvador.zhuzhou.api.HydraGatewayApp;
import com.evvador.zhuzhou.utils.IBLogger;
import com.evvador.zhuzhou.utils.Tools;
import com.evvador.zhuzhou.view.CommonProgressDialog;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdAppPlugin extends HydraPlugin {

	private HydraGatewayApp app;
	private IBLogger mLogger = IBLogger.getInstance(ThirdAppPlugin.class
			.getSimpleName());
	private static final String DOWNLOAD_NAME = "channelWe.apk";
	private CommonProgressDialog pBar;

	public ThirdAppPlugin(HydraEngine mEngine) {
		super(mEngine);
		app = new HydraGatewayApp();
		app.init(mEngine.getWebViewContainer().getActivity(), mEngine
				.getWebViewContainer().getActivity().getPackageName());
	}

	public void updateApp(JsMessage jsMessage) {

		JSONObject args = jsMessage.parameters;

		if (NetworkUtils.getNetworkModel(mEngine.getWebViewContainer()
				.getActivity()) == 0) {
			sendError(jsMessage, 10003);

		} else {
			mLogger.debug("更新程序,请求参数" + args);
			String versionCode = args.has("versionCode") ? args
					.optString("versionCode") : "";
			String versionDesc = args.has("versionDesc") ? args
					.optString("versionDesc") : "";
			String isForcedUpdate = args.has("isForcedUpdate") ? args
					.optString("isForcedUpdate") : "0";
			String url = args.has("fileUrl") ? args.optString("fileUrl") : "";

			String appversion = Tools.getVersionName(mEngine.getWebViewContainer().getActivity());
			mLogger.debug("本地版本号" + appversion);
			JSONObject result = new JSONObject();
			if (!appversion.equals(versionCode)) {
				try {
					result.putOpt("isNeedUpdate", true);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				this.sendResult(jsMessage, 10000, result.toString());
				this.ShowDialog(versionDesc, url, isForcedUpdate);
			}
			else {
				try {
					result.putOpt("isNeedUpdate", false);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				this.sendResult(jsMessage, 10000, result.toString());
			}
			
		}

	}

	public void ShowDialog(String description, final String url,
			final String isForceUpdate) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				mEngine.getWebViewContainer().getActivity());
		builder.setTitle("版本更新")
				.setMessage(description)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
						pBar = new CommonProgressDialog(mEngine.getWebViewContainer().getActivity());
						pBar.setCanceledOnTouchOutside(false);
						pBar.setTitle("正在下载");
						pBar.setCustomTitle(LayoutInflater.from(mEngine.getWebViewContainer().getActivity())
								.inflate(R.layout.title_dialog, null));
						pBar.setMessage("正在下载");
						pBar.setIndeterminate(true);
						pBar.setProgressStyle(1);
						pBar.setCancelable(true);
						final DownloadTask downloadTask = new DownloadTask(mEngine.getWebViewContainer().getActivity());
						downloadTask.execute(new String[] { url });
						pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								downloadTask.cancel(true);
							}
						});
					}
				})
				.setNegativeButton(
						isForceUpdate.equals("1") ? "" : "取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (!isForceUpdate.equals("1")) {
									dialog.dismiss();
								}
							}
						}).show();

	}

	class DownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... arrayOfString) {

			InputStream localInputStream = null;
			HttpURLConnection localObject1 = null;
			OutputStream localObject2 = null;
			int contentlength = 0;

			try {
				HttpURLConnection httpurlconnection = (HttpURLConnection) (new URL(
						arrayOfString[0])).openConnection();
				httpurlconnection.connect();
				localObject1 = httpurlconnection;
				if (httpurlconnection.getResponseCode() != 200) {
					return "Server returned HTTP "
							+ httpurlconnection.getResponseCode() + " "
							+ httpurlconnection.getResponseMessage();
				}

				contentlength = httpurlconnection.getContentLength();
				File storage;
				if (Environment.getExternalStorageState().equals("mounted")) {
					storage = new File(
							Environment.getExternalStorageDirectory(),
							ThirdAppPlugin.DOWNLOAD_NAME);
					if (!storage.exists()&& !storage.getParentFile().exists()) {
						storage.getParentFile().mkdirs();
					}
				} else {
					mEngine.getWebViewContainer().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mEngine.getWebViewContainer().getActivity(), "sd卡未挂载",
									1).show();
						}
					});
					storage = null;
				}

				localInputStream = httpurlconnection.getInputStream();
				localObject2 = new FileOutputStream(storage);
				byte[] arrayOfByte = new byte[4096];
				long total = 0L;
				int j;
				while ((j = localInputStream.read(arrayOfByte)) != -1) {
					if (isCancelled()) {
						localInputStream.close();
						return null;
					}
					total += j;
					// publishing the progress....
					if (contentlength > 0) {
						publishProgress(new Integer[] { (int) (total * 100 / contentlength) });
					}
					localObject2.write(arrayOfByte, 0, j);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
				String result = e.toString();
				return result;

			} finally {
				try {
					if (localObject2 != null) {
						localObject2.close();
					}
					if (localInputStream != null) {
						localInputStream.close();
					}
				} catch (IOException e) {
				}
				if (localObject1 != null) {
					localObject1.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar.show();

		}

		@Override
		protected void onProgressUpdate(Integer[] values) {
			super.onProgressUpdate(values);
			pBar.setIndeterminate(false);
			pBar.setMax(100);
			pBar.setProgress(values[0]);
		}

		protected void onPostExecute(String s) {
			pBar.dismiss();
			File apkFile = new File(
					Environment.getExternalStorageDirectory(), DOWNLOAD_NAME);
			if (!isSignedLikeThisApp(apkFile)) {
				mLogger.debug("安装包签名与当前应用不一致");
				return;
			}
			Intent localIntent = new Intent("android.intent.action.VIEW");
			localIntent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
			mEngine.getWebViewContainer().getActivity().startActivity(localIntent);
		}

		private boolean isSignedLikeThisApp(File apk) {
			if (!apk.isFile()) {
				return false;
			}
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			try {
				PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				return Arrays.equals(own.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

}
