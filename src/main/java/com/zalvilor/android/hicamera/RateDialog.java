/*
 * Shows a two-button rating prompt and logs which button was pressed, using event names chosen by
 * the source string. Confirm logs a rate event to both Umeng and Firebase, reads this app's
 * package name from PackageManager, passes it to CameraUtils.openAppInStore, and then closes the
 * dialog; cancel logs a later event and closes it. Two contexts are involved: the one passed to
 * showRateDialog inflates and hosts the dialog, while the one passed to the constructor is used
 * for analytics and the store lookup.
 */
package com.zalvilor.android.hicamera;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.umeng.analytics.MobclickAgent;

public class RateDialog {
    /**
     * Any source other than exactly SOURCE_SETTING, including null, logs the camera-side
     * RATE_BTN_* events.
     */
    public static final String SOURCE_SETTING = "setting";
    public static final String SOURCE_CAMERA = "camera";

    private Dialog dialog = null;
    private Context context = null;

    public RateDialog(Context context){
        this.context = context;
    }

    public void showRateDialog(Context context, final String source) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rate, null);
        // A new Dialog is built on every call and stored in the field that both button listeners
        // close. Touching outside it does nothing, so it closes through the buttons or the back
        // key.
        dialog = new Dialog(context, R.style.Dialog);
        //初始化控件
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(contentView);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.tv_cancle);
        TextView confirmButton = (TextView) dialog.findViewById(R.id.tv_cofirm);

        // Fake bold draws both labels with a bolder stroke through the Paint, without switching to
        // a bold typeface.
        cancelButton.getPaint().setFakeBoldText(true);
        confirmButton.getPaint().setFakeBoldText(true);

        //点击跳转到应用商店
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SOURCE_SETTING.equals(source)){
                    MobclickAgent.onEvent(RateDialog.this.context, AnalyticsEvents.SETTING_RATE_BTN_RATE);
                    FirebaseAnalytics.getInstance(RateDialog.this.context).logEvent(AnalyticsEvents.SETTING_RATE_BTN_RATE, null);
                }else{
                    MobclickAgent.onEvent(RateDialog.this.context, AnalyticsEvents.RATE_BTN_RATE);
                    FirebaseAnalytics.getInstance(RateDialog.this.context).logEvent(AnalyticsEvents.RATE_BTN_RATE, null);
                }
                try {
                    // If the package lookup throws NameNotFoundException, the exception is only
                    // printed, the store is not opened, and the dialog still closes on the next
                    // step.
                    PackageInfo packageInfo = RateDialog.this.context.getPackageManager().getPackageInfo(RateDialog.this.context.getPackageName(), 0);
                    String packageName = packageInfo.packageName;
                    CameraUtils.openAppInStore(RateDialog.this.context, packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // cancel() would also notify an OnCancelListener, while dismiss() in the other
                // button does not. None is set here, so both simply close the dialog.
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SOURCE_SETTING.equals(source)){
                    MobclickAgent.onEvent(RateDialog.this.context, AnalyticsEvents.SETTING_RATE_BTN_LATER);
                    FirebaseAnalytics.getInstance(RateDialog.this.context).logEvent(AnalyticsEvents.SETTING_RATE_BTN_LATER, null);
                }else{
                    MobclickAgent.onEvent(RateDialog.this.context, AnalyticsEvents.RATE_BTN_LATER);
                    FirebaseAnalytics.getInstance(RateDialog.this.context).logEvent(AnalyticsEvents.RATE_BTN_LATER, null);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
