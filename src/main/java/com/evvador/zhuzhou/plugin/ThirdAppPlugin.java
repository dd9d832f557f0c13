/*
 * Lets the page ask whether the installed version differs from a given one and, if so, offers to
 * download and install a replacement APK. updateApp reports isNeedUpdate to the page first and
 * then calls ShowDialog. The dialog's update button creates the shared progress dialog pBar and
 * starts DownloadTask, which writes the file to external storage and drives pBar's progress. On
 * completion the task launches the package installer only when the archive carries the same
 * signatures as this app. pBar is the state shared by the dialog code and the task, so it must
 * exist before the task is executed.
 */
package com.evvador.zhuzhou.plugin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
	/**
	 * Fixed file name in the external storage root; FileOutputStream overwrites an earlier file
	 * there, and onPostExecute reopens the same path.
	 */
	private static final String DOWNLOAD_NAME = "channelWe.apk";
	/**
	 * Null until the user picks update, then used by every DownloadTask callback.
	 */
	private CommonProgressDialog pBar;

	public ThirdAppPlugin(HydraEngine mEngine) {
		super(mEngine);
		app = new HydraGatewayApp();
		app.init(mEngine.getWebViewContainer().getActivity(), mEngine
				.getWebViewContainer().getActivity().getPackageName());
	}

	public void updateApp(JsMessage jsMessage) {

		JSONObject args = jsMessage.parameters;

		// A network model of 0 returns error 10003 before any update parameter is inspected.
		if (NetworkUtils.getNetworkModel(mEngine.getWebViewContainer()
				.getActivity()) == 0) {
			sendError(jsMessage, 10003);

		} else {
			mLogger.debug("更新程序,请求参数" + args);
			String versionCode = args.has("versionCode") ? args
					.optString("versionCode") : "";
			String versionDesc = args.has("versionDesc") ? args
					.optString("versionDesc") : "";
			// Defaults to "0"; only the exact string "1" makes the dialog forced.
			String isForcedUpdate = args.has("isForcedUpdate") ? args
					.optString("isForcedUpdate") : "0";
			String url = args.has("fileUrl") ? args.optString("fileUrl") : "";

			String appversion = Tools.getVersionName(mEngine.getWebViewContainer().getActivity());
			mLogger.debug("本地版本号" + appversion);
			JSONObject result = new JSONObject();
			// Any difference counts as an update, not only a higher version: local "2.1" against
			// versionCode "2.0" still yields isNeedUpdate true. The result is sent before the
			// dialog appears, so the page gets its answer whether or not the user accepts.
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

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// pBar must be assigned before execute, because onPreExecute shows it on
						// the UI thread as part of execute.
						pBar = new CommonProgressDialog(mEngine.getWebViewContainer().getActivity());
						pBar.setCanceledOnTouchOutside(false);
						pBar.setTitle("正在下载");
						pBar.setCustomTitle(LayoutInflater.from(mEngine.getWebViewContainer().getActivity())
								.inflate(R.layout.title_dialog, null));
						pBar.setMessage("正在下载");
						// Starts indeterminate. onProgressUpdate switches it to a 0 to 100 bar
						// once a percentage arrives, which happens only when the server sends a
						// content length.
						pBar.setIndeterminate(true);
						pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						pBar.setCancelable(true);
						final DownloadTask downloadTask = new DownloadTask(mEngine.getWebViewContainer().getActivity());
						downloadTask.execute(url);
						// Cancelling the progress dialog calls cancel(true) on the task, and the
						// download loop checks for this between reads.
						pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								downloadTask.cancel(true);
							}
						});
					}
				})
				.setNegativeButton(
						isForceUpdate.equals("1") ? "" : "取消",
						new DialogInterface.OnClickListener() {

							// With isForceUpdate "1" this button gets an empty label, and its
							// handler does not dismiss the dialog.
							public void onClick(DialogInterface dialog,
									int which) {
								if (!isForceUpdate.equals("1")) {
									dialog.dismiss();
								}
							}
						}).show();

	}

	/**
	 * Takes one URL and returns null on success or cancellation, or a message text on an HTTP or
	 * I/O failure.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... urls) {

			InputStream input = null;
			HttpURLConnection connection = null;
			OutputStream output = null;
			int contentlength = 0;

			try {
				HttpURLConnection httpurlconnection = (HttpURLConnection) (new URL(
						urls[0])).openConnection();
				httpurlconnection.connect();
				connection = httpurlconnection;
				// A non-200 status returns before any file is opened; the finally block still
				// disconnects.
				if (httpurlconnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP "
							+ httpurlconnection.getResponseCode() + " "
							+ httpurlconnection.getResponseMessage();
				}

				// getContentLength gives -1 when the length is unknown, which leaves the bar
				// indeterminate.
				contentlength = httpurlconnection.getContentLength();
				File storage;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					storage = new File(
							Environment.getExternalStorageDirectory(),
							ThirdAppPlugin.DOWNLOAD_NAME);
					// Creates the parent directory only when both the file and its parent are
					// missing.
					if (!storage.exists()&& !storage.getParentFile().exists()) {
						storage.getParentFile().mkdirs();
					}
				} else {
					// The toast has to be posted to the UI thread because doInBackground runs on a
					// worker thread.
					mEngine.getWebViewContainer().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mEngine.getWebViewContainer().getActivity(), "sd卡未挂载",
									Toast.LENGTH_LONG).show();
						}
					});
					// With storage null, new FileOutputStream below throws, and the catch turns
					// that into the returned message.
					storage = null;
				}

				input = httpurlconnection.getInputStream();
				output = new FileOutputStream(storage);
				byte[] buffer = new byte[4096];
				long total = 0L;
				int count;
				while ((count = input.read(buffer)) != -1) {
					// Cancellation is checked after each read and before that chunk is written, so
					// the loop stops within one 4096-byte chunk.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (contentlength > 0) {
						// Percent of bytes so far: 2048 of 8192 gives 2048 * 100 / 8192 = 25.
						// total is a long, so the multiplication does not overflow int for large
						// files.
						publishProgress((int) (total * 100 / contentlength));
					}
					output.write(buffer, 0, count);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
				return e.toString();

			} finally {
				// Closes output before input and ignores a failing close; the connection is
				// disconnected either way.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
				}
				if (connection != null) {
					connection.disconnect();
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

		/**
		 * Runs on the UI thread only after a run that was not cancelled, since AsyncTask calls
		 * onCancelled instead after cancel. It does not look at result and decides only from the
		 * file on disk through the signature check.
		 */
		protected void onPostExecute(String result) {
			pBar.dismiss();
			File apkFile = new File(
					Environment.getExternalStorageDirectory(), DOWNLOAD_NAME);
			if (!isSignedLikeThisApp(apkFile)) {
				mLogger.debug("安装包签名与当前应用不一致");
				return;
			}
			// Hands the file to the installer as a file Uri with the APK MIME type.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
			mEngine.getWebViewContainer().getActivity().startActivity(intent);
		}

		/**
		 * Accepts the archive only when it is a regular file that parses as a package with at
		 * least one signature. Its signature array must equal this app's in length, order and
		 * content by Arrays.equals. If this app's own package cannot be found, the result is also
		 * false.
		 */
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
