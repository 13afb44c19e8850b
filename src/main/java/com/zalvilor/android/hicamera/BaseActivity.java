/*
 * Base for the app's screens: onCreate sets up Firebase analytics, registers the activity with
 * HiApplication, then calls the initLayout, initViews and initData hooks in that order, so
 * subclasses set the content view before looking up views. onResume and onPause report pageName to
 * the analytics agents, and onPause also dismisses the progress HUD. requestPermissionsIfNeeded
 * and onRequestPermissionsResult run the runtime-permission flow. That flow ends in the
 * onPermissionGranted or onPermissionDenied hooks, keyed by the request code the subclass passed
 * in.
 */
package com.zalvilor.android.hicamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.KProgressHUD;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set when a system permission request has been issued; nothing here resets it.
     */
    public boolean permissionRequested = false;
    /**
     * Name reported on resume and pause; subclasses assign their own, as AlbumPicActivity does in
     * initLayout.
     */
    protected String pageName = "BaseActivity";
    /**
     * Set when a permission result comes back with a denial or empty; nothing here resets it.
     */
    protected boolean permissionDenied = false;
    private KProgressHUD progressHud;
    private TitleBar toolbarHelper = null;
    private CommonDialog dialog = null;
    public FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics must exist before the hooks run, since subclass code and onResume log through
        // it.
        analytics = FirebaseAnalytics.getInstance(this);
        initActivity(this);
        initLayout();
        initViews();
        initData();
    }

    /**
     * Registers the activity with HiApplication, so that finishAllActivities reaches it.
     */
    protected void initActivity(Activity activity) {
        ((HiApplication) getApplication()).registerActivity((BaseActivity) activity);
    }

    protected void initLayout() {
    }

    protected void initViews() {

    }

    protected void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        //检测模块：定位信息是否存在，隐私权限是否关闭
        if (PrefUtils.getBoolean(this, "exif_info_saved_in_picture", false)
                && (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION))
                != PackageManager.PERMISSION_GRANTED) {
            // If location saving was on but coarse-location permission is missing, the setting is
            // switched off and a snackbar says so. Its OK action does nothing beyond the
            // snackbar's own dismissal.
            PrefUtils.putBoolean(this, "exif_info_saved_in_picture", false);
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Save Location Closed", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.setActionTextColor(getResources().getColor(R.color.line_pink));
            snackbar.show();
        }
        // Start and resume are matched by onPageEnd and onPause in onPause, using the same
        // pageName.
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
        analytics.logEvent(pageName,null);
    }

    protected void showProgress() {
        // The HUD is created once per activity and reused on later calls.
        if (progressHud == null) {
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        progressHud.show();
    }


    /**
     * Dismisses the HUD 500 ms later, and only if it is still showing then.
     */
    protected void hideProgressDelayed() {
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (progressHud != null && progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        }, 500);
    }

    protected void hideProgress() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the HUD from staying up while the activity is in the background.
        hideProgress();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((HiApplication) getApplication()).unregisterActivity(this);
    }

    public TitleBar getToolbarHelper() {
        // Created lazily around R.id.toolbar, so the first call must come after the content view
        // is set.
        if (toolbarHelper == null) {
            toolbarHelper = new TitleBar(this, (ViewGroup) findViewById(R.id.toolbar));
        }
        return toolbarHelper;
    }

    /**
     * Collects the permissions not yet granted; if none are missing, onPermissionGranted runs
     * synchronously before this returns. Otherwise, when prefKey was never set, it is marked and
     * the system request is made. On later calls, a missing permission with no rationale to show
     * counts as permanently denied, and PermissionAccessActivity opens instead of a request.
     * Requests are made only above API 22, so below that a missing permission produces no
     * callback.
     */
    protected void requestPermissionsIfNeeded(Activity activity, int code, String[] permissions, String prefKey,
                                              String title, String desc) {

        List<String> permissionList = null;
        boolean needRequestPermission = false;
        for (int i = 0, length = permissions.length; i < length; i++) {
            if (ActivityCompat.checkSelfPermission(activity, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                if (permissionList == null) {
                    permissionList = new ArrayList<>();
                }
                permissionList.add(permissions[i]);
                needRequestPermission = true;
            }
        }

        if (needRequestPermission) {

            if ("".equals(
                    PrefUtils.getString(activity, prefKey, ""))) {

                PrefUtils.putString(activity, prefKey, "firstAccessed");
                //Android 6.0以下在安装时已授权，无需运行时请求
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The outcome arrives later in onRequestPermissionsResult under the same code.
                    ActivityCompat.requestPermissions(
                            this,
                            permissionList.toArray(new String[permissionList.size()]),
                            code);
                    permissionRequested = true;
                }
            } else {

                boolean isPermanentlyDenied = false;
                for (int i = 0; i < permissionList.size(); i++) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissionList.get(i))) {

                        isPermanentlyDenied = true;
                    }
                }

                if (isPermanentlyDenied) {
                    //permission is permanently denied go settings
                    Intent intent = new Intent(this, PermissionAccessActivity.class);
                    intent.putStringArrayListExtra("Permissions", (ArrayList<String>) permissionList);
                    startActivity(intent);
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        ActivityCompat.requestPermissions(
                                this,
                                permissionList.toArray(new String[permissionList.size()]),
                                code);
                        permissionRequested = true;
                    }
                }
            }
        } else {
            //已经授权通过
            onPermissionGranted(code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One denied entry counts as denial of the whole request: onPermissionDenied runs, then
        // PermissionAccessActivity opens with every permission that was requested. An empty result
        // array, as when the request is interrupted, is reported as denied without opening that
        // screen.
        if (grantResults != null && grantResults.length >= 1) {
            boolean permissionDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                }
            }
            if (permissionDenied) {
                this.permissionDenied = true;
                onPermissionDenied(requestCode);

                //permission is denied go settings
                Intent intent = new Intent(this, PermissionAccessActivity.class);
                ArrayList<String> permissionList = new ArrayList<>();
                permissionList.addAll(Arrays.asList(permissions));
                intent.putStringArrayListExtra("Permissions", permissionList);
                startActivity(intent);

            } else {
                onPermissionGranted(requestCode);
            }
        } else {
            onPermissionDenied(requestCode);
            this.permissionDenied = true;
        }
    }

    /**
     * 权限授予回调
     *
     * @param permCode 请求码。
     */
    protected void onPermissionGranted(int permCode) {

    }

    /**
     * 权限拒绝回调
     *
     * @param permCode 请求码。
     */
    protected void onPermissionDenied(int permCode) {

    }

    /**
     * Logs the same event name to both the AppsFlyer tracker and the Facebook app-event logger.
     */
    protected void trackLoyalClick(Context context) {
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "Loyal_Click", null);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("Loyal_Click");
    }

    /**
     * Same pattern as trackLoyalClick, with the "AppsFlyer_Active" event.
     */
    protected void trackAppsFlyerActive(Context context) {
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(context, "AppsFlyer_Active", null);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("AppsFlyer_Active");
    }
}
