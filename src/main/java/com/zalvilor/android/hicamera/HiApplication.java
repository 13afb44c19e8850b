/*
 * Application start-up: starts the analytics SDKs, then reads the per-app heap limit to set the
 * static memoryTier and GPUImage's largest picture side. It also fills the feedback SDK's UI texts
 * from string resources. It keeps a list of live BaseActivity instances so that
 * finishAllActivities can close them all. appContext and memoryTier are static and are filled in
 * here, so they are null until onCreate has run.
 */
package com.zalvilor.android.hicamera;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.appevents.AppEventsLogger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageConfig;

public class HiApplication extends Application {

    private static Context appContext;
    private int memoryClass;
    public static String memoryTier;
    private List<BaseActivity> activities = null;

    @Override
    public void onCreate() {
        super.onCreate();

        com.appsflyer.AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        activities = new ArrayList<>();
        appContext = getApplicationContext();
        // getMemoryClass gives the heap limit in MB; for example, 48 falls into tier "2" with a
        // 960 px maximum side.
        memoryClass = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Tiers: up to 32 MB is "1", 33 to 63 is "2", 64 and up is "3"; each pairs with
        // GPUImageConfig.maxPictureSide of 800, 960 or 1280. memoryTier stays null until this runs.
        if (memoryClass <= 32) {
            memoryTier = "1";
            GPUImageConfig.maxPictureSide = 800;
        } else if (memoryClass < 64) {
            memoryTier = "2";
            GPUImageConfig.maxPictureSide = 960;
        } else {
            memoryTier = "3";
            GPUImageConfig.maxPictureSide = 1280;
        }
        MobclickAgent.a(true);
        MobclickAgent.e(false);
        MobclickAgent.d(false);

        FeedbackAPI.initAnnoy(this, "YOUR_FEEDBACK_APP_KEY");
        initFeedback();
    }

    /**
     * Null activities are ignored; the list keeps registration order and only finishAllActivities
     * reads it. A destroyed activity leaves it through unregisterActivity.
     */
    protected void registerActivity(BaseActivity activity) {
        if (activity != null)
            activities.add(activity);
    }

    protected void unregisterActivity(BaseActivity activity) {
        // Removal uses equals; an activity that is not in the list is ignored.
        activities.remove(activity);
    }

    protected void finishAllActivities() {
        // finish does not remove entries itself, since removal waits for unregisterActivity on
        // destroy, so the list does not shrink during this loop.
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            BaseActivity activity = activities.get(i);
            if (activity != null)
                activity.finish();
        }
    }


    private void initFeedback() {
        // The map keys are the feedback SDK's customisation keys; most values come from resources,
        // so they follow the device language.
        Map<String, String> extInfo = new HashMap<String, String>();
        /**
         * 不启用语音反馈功能 0 : 禁用; 1 : 启用
         * */
        extInfo.put("enableAudio", "0");
        /**
         * opensdk主题色
         */
        extInfo.put("themeColor", "#FF212121");
        extInfo.put("hideLoginSuccess", "true");
        extInfo.put("pageTitle", getResources().getString(R.string.setting_feedback));
        extInfo.put("profilePlaceholder", getResources().getString(R.string.feedback_contact_txt));
        extInfo.put("profileTitle", getResources().getString(R.string.feedback_contact_txt));
        extInfo.put("sendBtnText", getResources().getString(R.string.feedback_btn_send));
        extInfo.put("chatInputPlaceholder", getResources().getString(R.string.feedback_comment));
        extInfo.put("profileUpdateTitle", getResources().getString(R.string.feedback_contact_txt));
        extInfo.put("profileUpdateDesc", getResources().getString(R.string.feedback_dialog_des));
        extInfo.put("profileUpdatePlaceholder", getResources().getString(R.string.feedback_dialog_comment));
        extInfo.put("profileUpdateCancelBtnText", getResources().getString(R.string.feedback_dialog_btn_cancel));
        extInfo.put("profileUpdateConfirmBtnText", getResources().getString(R.string.feedback_dialog_btn_confirm));
        extInfo.put("photoFromCamera", getResources().getString(R.string.feedback_dialog_from_camera));
        extInfo.put("photoFromAlbum", getResources().getString(R.string.feedback_dialog_from_album));
        FeedbackAPI.setUICustomInfo(extInfo);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

}
