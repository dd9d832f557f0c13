/*
 * Hosts a Cordova web app: onCreate prepares the window, loads the launch page and then starts up
 * to three background requests through Retrofit and RxJava. The first compares the bundled
 * www/version.json with the server's version and may show an update dialog. The second fetches
 * share parameters while none are stored. The third binds the push registration ID to the session
 * once. Results come back on the main thread, state persists through SharedPrefs under
 * AppConstants.PARAM_KEY, and every subscription goes into one CompositeDisposable that onDestroy
 * clears.
 */
package com.evnera.app.zsd;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evnera.app.zsd.retrofit.client.RetrofitClient;
import com.evnera.app.zsd.bean.Response;
import com.evnera.app.zsd.bean.ShareInfo;
import com.evnera.app.zsd.bean.VersionInfo;
import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.AppUpdater;
import com.evnera.app.zsd.util.AssetUtils;
import com.evnera.app.zsd.util.JsonUtils;
import com.evnera.app.zsd.util.KeyboardResizer;
import com.evnera.app.zsd.util.SharedPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    private static String TAG = "WstMain";

    /**
     * Collects the version, share and alias subscriptions so onDestroy can drop them together; it
     * is null until onCreate assigns it.
     */
    CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Must be assigned before checkAppVersion, loadShareInfo and bindAlias run further
            // down, because each of them adds its subscription to this container.
            disposables = new CompositeDisposable();
            Bundle bundle = getIntent().getExtras();
            // When launched with cdvStartInBackground set to true, the task is sent behind other
            // apps, but creation still continues and the page and requests below still load.
            if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            // Window features can only be requested before content is set, so this has to come
            // before setContentView below.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            //透明着色状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // setStatusBarColor only takes effect when the window draws system bar backgrounds
                // and translucent status is off; the layout flags let the page extend under the
                // now transparent status bar while keeping the insets stable.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            setContentView(R.layout.activity_main);

            // launchUrl is the start page that the Cordova base activity reads from its
            // configuration.
            loadUrl(launchUrl);
            KeyboardResizer.attach(this);
            checkAppVersion();
            // The default "" makes an absent key count as empty, so share info is requested on
            // every launch until a non-empty WeChat app id has been saved.
            if (TextUtils.isEmpty((String) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, "app_id_wx", "")))
                loadShareInfo();
            String registrationID = JPushInterface.getRegistrationID(MainActivity.this);
            // The alias is bound only while the flag is false and both the registration ID and the
            // session ID are non-empty; if either is missing, the next launch tries again.
            boolean isBindAlias = (Boolean) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, "isBindAlias", false);
            String sessionId = (String) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, AppConstants.SESSION_ID_KEY, "");
            if (!isBindAlias) {
                if (registrationID != null && registrationID.length() > 0 && sessionId != null && sessionId.length() > 0) {
                    bindAlias(registrationID, sessionId);
                }
            }

    }

    public void checkAppVersion() {
        // The bundled file describes the installed version and becomes localData in
        // showUpdateDialog, where it is compared with the server's data.
        final VersionInfo.detailData data = JsonUtils.fromJson(AssetUtils.readAsset("www/version.json", this), VersionInfo.detailData.class);
        Disposable disposable = RetrofitClient.getInstance().createApiService()
                .getVersionInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VersionInfo>() {
                    @Override
                    public void accept(VersionInfo info) {
                        if (info != null) {
                            // A code of 1000 counts as success; any other code shows the server's
                            // message, and a null body is ignored without feedback.
                            if (info.getCode() == 1000) {
                                showUpdateDialog(data, info.getData());
                            } else {
                                Toast.makeText(getApplicationContext(), info.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Every failure, whatever its cause, produces the same generic network
                        // toast.
                        Toast.makeText(getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                    }
                });
        disposables.add(disposable);
    }

    public void loadShareInfo() {
        Disposable disposable = RetrofitClient.getInstance().createApiService()
                .getShareInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ShareInfo>() {
                    @Override
                    public void accept(ShareInfo info) {
                        if (info != null) {
                            saveShareInfo(info);
                        } else {
                            Toast.makeText(getApplicationContext(), "获取微信分享参数失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Toast.makeText(getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                    }
                });
        disposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending version, share and alias requests so their callbacks do not run
        // against a destroyed activity.
        disposables.clear();
    }

    private void saveShareInfo(ShareInfo info) {
        if (info != null) {
            // The same rule applies to each of the three keys: the server value is written when
            // the key is absent or its stored value is empty, and a non-empty value is never
            // replaced. For example, a stored app_id_qq of "" is overwritten, while "abc" is kept.
            if (SharedPrefs.contains(this, "app_id_wx", AppConstants.PARAM_KEY)) {
                if (TextUtils.isEmpty((String) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, "app_id_wx", ""))) {
                    SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "app_id_wx", info.getApp_id_wx());
                }
            } else {
                SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "app_id_wx", info.getApp_id_wx());
            }
            if (SharedPrefs.contains(this, "app_id_qq", AppConstants.PARAM_KEY)) {
                if (TextUtils.isEmpty((String) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, "app_id_qq", ""))) {
                    SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "app_id_qq", info.getApp_id_qq());
                }
            } else {
                SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "app_id_qq", info.getApp_id_qq());
            }
            if (SharedPrefs.contains(this, "secret_id_wx", AppConstants.PARAM_KEY)) {
                if (TextUtils.isEmpty((String) SharedPrefs.getValue(this, AppConstants.PARAM_KEY, "secret_id_wx", ""))) {
                    SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "secret_id_wx", info.getSecret_id_wx());
                }
            } else {
                SharedPrefs.putValue(this, AppConstants.PARAM_KEY, "secret_id_wx", info.getSecret_id_wx());
            }
        } else {
            Log.d(TAG, "sessionId is null");
        }
    }

    public void showUpdateDialog(final VersionInfo.detailData localData, final VersionInfo.detailData origData) {
        // R.style.AlertDialog supplies the theme; the custom layout inflated below supplies all of
        // the dialog's content and buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
        final AlertDialog alertDialog;

        View dialog = View.inflate(getApplicationContext(), R.layout.up_date_dialog, null);
        builder.setView(dialog);

        TextView versionCodeTxt = (TextView) dialog.findViewById(R.id.update_dialog_versionCode);
        TextView versionSizeTxt = (TextView) dialog.findViewById(R.id.update_dialog_versionSize);
        TextView descriptionTxt = (TextView) dialog.findViewById(R.id.update_dialog_description);
        Button btnDelay = (Button) dialog.findViewById(R.id.update_dialog_delay);
        Button btnConfirm = (Button) dialog.findViewById(R.id.update_dialog_confirm);

        // The dialog is created before the listeners are attached because both buttons close it
        // through this final reference.
        alertDialog = builder.create();
        versionCodeTxt.setText("最新版本：V" + origData.getVersion());
        descriptionTxt.setText(origData.getDescription());

        //立即下载
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The updater gets empty callbacks, so progress and install events produce no
                // reaction here. The dialog is closed first, and then the download starts from the
                // server's app URL.
                AppUpdater appUpdater = new AppUpdater(MainActivity.this, origData, new AppUpdater.DownloadCallback() {
                }, new AppUpdater.InstallCallback() {
                });
                alertDialog.dismiss();
                appUpdater.startDownload(origData.getAppUrl());
            }
        });
        //稍后提醒我
        btnDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The dialog appears only when the installed version is lower than the server's and the
        // local build is not marked as debug. For example, local 3 and server 4 shows it, while
        // local 4 and server 4 only logs. A forced update hides the later button, so confirm is
        // the only way out. Both cases disable back and outside-tap cancelling.
        if (localData.getVersion() < origData.getVersion() && !localData.isDebug()) {
            if (origData.isForcedUpdate()) {
                btnDelay.setVisibility(View.GONE);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } else
            Log.d(TAG, getString(R.string.up_data_tips));
    }

    /**
     * The subscription is added straight to disposables. Only a response code of 1000 sets
     * isBindAlias, which makes onCreate skip binding on later launches.
     */
    public void bindAlias(String registrationId, String sessionId) {
        disposables.add(RetrofitClient.getInstance().createApiService()
                .bindJpushAlias(sessionId, registrationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                               @Override
                               public void accept(Response response) {
                                   if (response != null) {
                                       if (response.getCode() == 1000) {
                                           SharedPrefs.putValue(MainActivity.this, AppConstants.PARAM_KEY, "isBindAlias", true);
                                       }
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               // Errors are swallowed, so isBindAlias stays false and the next
                               // onCreate retries the binding.
                               @Override
                               public void accept(Throwable throwable) {

                               }
                           }
                ));
    }
}
