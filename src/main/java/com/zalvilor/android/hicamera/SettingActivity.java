/*
 * Settings screen that loads stored camera preferences into slide switches and labels, then writes
 * each change back to preferences and sends "on" events to two trackers, MobclickAgent and
 * analytics. Almost every tap goes through the single onClick dispatcher, including the photo size
 * items inside the popup. The watermark and storage pickers are child activities whose results
 * return through onActivityResult. The EXIF switch writes its preference only after
 * onPermissionGranted, and onPermissionDenied turns it back off. onResume uses watermarkImage,
 * exifSwitch and chargeLockSwitch, so initViews must assign them before the first resume.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.Logger;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.RippleView;
import com.zalvilor.android.cameralib.view.SlideSwitch;
import com.zalvilor.android.hicamera.screenlock.ChargeLockService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the storage picker; the watermark picker uses the literal 1, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int REQUEST_CODE_STORAGE = 0;

    /**
     * Created on the first showPhotoSizePopup call and reused after that; the size handlers in
     * onClick dismiss it.
     */
    private PopupWindow photoSizePopup;
    private TextView photoSizeText;
    /**
     * Suffix of the watermark asset name, so the id "1" loads "watermark1" from the "watermark/"
     * asset folder.
     */
    private String watermarkId = "";

    private RippleView photoSizeRow;
    private RippleView rateRow;
    private RippleView feedbackRow;

    private SlideSwitch autoSaveSwitch;
    private SlideSwitch muteSwitch;
    private SlideSwitch screenClickSwitch;
    private SlideSwitch exifSwitch;
    private SlideSwitch volumeKeySwitch;
    private SlideSwitch mirrorSwitch;
    private SlideSwitch chargeLockSwitch;


    private TextView versionText;
    private TextView contactText;
    private ImageView backButton;
    private TextView titleText;
    private ImageView watermarkImage;
    private TextView storagePathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "SettingActivity";
        setContentView(R.layout.activity_setting);
        // Clears the window background so only the layout's own content is drawn.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The EXIF state depends on a runtime permission that can change while the screen is
        // paused, so it is checked again on each resume.
        initExifSwitch();
        // The default "Y" shows the preview until another value is stored, and any value other
        // than "Y" hides it.
        if ("Y".equals(PrefUtils.getString(this, "showWatermark", "Y"))){
            watermarkImage.setVisibility(View.VISIBLE);
        } else {
            watermarkImage.setVisibility(View.GONE);
        }
        // The charge-lock switch gets its state and listener only here, so they are refreshed on
        // each resume.
        initChargeLockSwitch();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Must be read before the asset load below, which builds the file name from it.
        watermarkId = PrefUtils.getString(this, "watermark", "1");
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);
        CameraUtils.loadImageFromAsset(this, "watermark/", "watermark" + watermarkId, watermarkImage, "");

        // The three contact icons have no fields and are told apart by their ids in onClick.
        findViewById(R.id.iv_contact_facebook).setOnClickListener(this);
        findViewById(R.id.iv_contact_instagram).setOnClickListener(this);
        findViewById(R.id.iv_contact_email).setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.iv_back);
        contactText = (TextView) findViewById(R.id.tv_contact);
        backButton.setImageResource(R.drawable.icon_goback);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(getResources().getString(R.string.setting));

        photoSizeText = (TextView) findViewById(R.id.tv_photo_size);
        photoSizeRow = (RippleView) findViewById(R.id.ll_photo_size);
        photoSizeRow.setOnClickListener(this);
        feedbackRow = (RippleView) findViewById(R.id.rl_feedBack);
        feedbackRow.setOnClickListener(this);
        // Needs photoSizeText, which is assigned a few lines above.
        updatePhotoSizeText();



        autoSaveSwitch = (SlideSwitch) findViewById(R.id.switch_auto_save);
        initAutoSaveSwitch();

        // Only looked up here; initChargeLockSwitch in onResume sets it up.
        chargeLockSwitch = (SlideSwitch) findViewById(R.id.switch_charge_lock);

        mirrorSwitch = (SlideSwitch) findViewById(R.id.switch_mirror);
        initMirrorSwitch();

        muteSwitch = (SlideSwitch) findViewById(R.id.switch_mute);
        initMuteSwitch();

        screenClickSwitch = (SlideSwitch) findViewById(R.id.switch_screenClick);
        initScreenClickSwitch();

        volumeKeySwitch = (SlideSwitch) findViewById(R.id.switch_volume_key);
        initVolumeKeySwitch();

        // Only looked up here; initExifSwitch in onResume restores it and attaches its listener.
        exifSwitch = (SlideSwitch) findViewById(R.id.switch_exif);

        versionText = (TextView) findViewById(R.id.tv_version);
        versionText.setText("company info & version " + getAppVersion());
        rateRow = (RippleView) findViewById(R.id.ll_rate);
        rateRow.setOnClickListener(this);

        findViewById(R.id.fl_watermark).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.ll_update).setOnClickListener(this);
        findViewById(R.id.ll_change_storage).setOnClickListener(this);
        storagePathText = (TextView) findViewById(R.id.tv_storage_path);
        // Show only the last segment of the storage path
        String storagePath = CameraUtils.getStoragePath(this);
        // Trimming a trailing slash makes lastIndexOf find the last real segment, so
        // "/sdcard/DCIM/Camera/" becomes "/sdcard/DCIM/Camera" and is shown as ".../Camera".
        if (storagePath.endsWith("/")) {
            storagePath = storagePath.substring(0, storagePath.length() - 1);
        }
        storagePathText.setText("..." + storagePath.substring(storagePath.lastIndexOf("/")));
    }

    /**
     * Restores the switch from CameraUtils.isOriginalPhotoSave, then stores "2" when turned on and
     * "1" when turned off. Only turning it on logs an event, tagged with type "high".
     */
    private void initAutoSaveSwitch() {
        if (CameraUtils.isOriginalPhotoSave(SettingActivity.this)) {
            autoSaveSwitch.setState(true);
        } else {
            autoSaveSwitch.setState(false);
        }
        autoSaveSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                HashMap<String, String> params = new HashMap<>();
                Bundle fbParams = new Bundle();
                params.put("type", "high");
                fbParams.putString("type", "high");
                MobclickAgent.onEvent(SettingActivity.this, "btn_originalphoto_open", params);
                analytics.logEvent("btn_originalphoto_open", fbParams);

                CameraUtils.setOriginalPhotoSave(SettingActivity.this, "2");
            }

            @Override
            public void onSwitchOff() {
                CameraUtils.setOriginalPhotoSave(SettingActivity.this, "1");
            }
        });
    }

    /**
     * Runs on every resume, so the old listener is detached first; restoring the stored state then
     * cannot reach a listener from an earlier resume and start or stop the service.
     */
    private void initChargeLockSwitch() {
        chargeLockSwitch.setSlideListener(null);
        if (PrefUtils.getBoolean(this, "charge_lock_screen", false)) {
            chargeLockSwitch.setState(true);
        } else {
            chargeLockSwitch.setState(false);
        }
        chargeLockSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                // The service is started before the preference is written; turning off does the
                // reverse, clearing the preference before stopping the service.
                ChargeLockService.startLockService(getApplication());
                Logger.logError("open");
                MobclickAgent.onEvent(SettingActivity.this, "charge_lock_screen");
                analytics.logEvent("charge_lock_screen", null);
                PrefUtils.putBoolean(SettingActivity.this, "charge_lock_screen", true);
            }

            @Override
            public void onSwitchOff() {
                PrefUtils.putBoolean(SettingActivity.this, "charge_lock_screen", false);
                ChargeLockService.stopLockService(getApplication());
            }
        });
    }

    /**
     * The listener is attached here before the state is restored, the reverse of the other
     * switches. The stored "mirror" value defaults to "N", and any value other than "N" shows the
     * switch on.
     */
    private void initMirrorSwitch() {
        mirrorSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                PrefUtils.putString(SettingActivity.this, "mirror","Y");
                MobclickAgent.onEvent(SettingActivity.this, "switch_mirror");
                analytics.logEvent("switch_mirror", null);
            }

            @Override
            public void onSwitchOff() {
                PrefUtils.putString(SettingActivity.this, "mirror","N");
            }
        });

        if ("N".equals(PrefUtils.getString(SettingActivity.this, "mirror","N"))) {
            mirrorSwitch.setState(false);
        } else {
            mirrorSwitch.setState(true);
        }
    }


    /**
     * Mute is stored as "2" for on and "1" for off through CameraUtils.setMute and read back with
     * CameraUtils.isMute.
     */
    private void initMuteSwitch() {
        if (CameraUtils.isMute(SettingActivity.this)){
            muteSwitch.setState(true);
        } else {
            muteSwitch.setState(false);
        }
        muteSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                CameraUtils.setMute(SettingActivity.this, "2");
                MobclickAgent.onEvent(SettingActivity.this, "switch_mute");
                analytics.logEvent("switch_mute", null);
            }

            @Override
            public void onSwitchOff() {
                CameraUtils.setMute(SettingActivity.this, "1");
            }
        });
    }

    /**
     * Tap-to-shoot defaults to off when the preference was never written.
     */
    private void initScreenClickSwitch() {
        if (PrefUtils.getBoolean(this, "screen_click_to_take_picture", false)) {
            screenClickSwitch.setState(true);
        } else {
            screenClickSwitch.setState(false);
        }
        screenClickSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                PrefUtils.putBoolean(SettingActivity.this, "screen_click_to_take_picture", true);
                MobclickAgent.onEvent(SettingActivity.this, "switch_click_screen_take_photo");
                analytics.logEvent("switch_click_screen_take_photo", null);
            }

            @Override
            public void onSwitchOff() {
                PrefUtils.putBoolean(SettingActivity.this, "screen_click_to_take_picture", false);
            }
        });
    }

    /**
     * Volume-key capture defaults to on, so the switch shows on until the user turns it off once.
     */
    private void initVolumeKeySwitch() {
        if (PrefUtils.getBoolean(this, "volume_key_to_take_picture", true)) {
            volumeKeySwitch.setState(true);
        } else {
            volumeKeySwitch.setState(false);
        }
        volumeKeySwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                PrefUtils.putBoolean(SettingActivity.this, "volume_key_to_take_picture", true);
                MobclickAgent.onEvent(SettingActivity.this, "switch_volume_take_photo");
                analytics.logEvent("switch_volume_take_photo", null);
            }

            @Override
            public void onSwitchOff() {
                PrefUtils.putBoolean(SettingActivity.this, "volume_key_to_take_picture", false);
            }
        });
    }

    /**
     * The switch shows on only when the stored preference is true and coarse location is granted.
     * A true preference with the permission revoked shows off but leaves the preference unchanged.
     * Turning the switch on writes nothing; it requests the permission, and the result is handled
     * by onPermissionGranted or onPermissionDenied.
     */
    private void initExifSwitch() {
        // The current state is read so that setState is called only when the shown state differs
        // from the computed one.
        boolean switchOn = exifSwitch.getState();
        if (!PrefUtils.getBoolean(this, "exif_info_saved_in_picture", false)
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (switchOn) {
                exifSwitch.setState(false);
            }
        } else {
            if (!switchOn) {
                exifSwitch.setState(true);
            }
        }
        exifSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn() {
                // Request code 4 must match case 4 in onPermissionGranted and onPermissionDenied,
                // or the switch and preference would stop following the result.
                requestPermissionsIfNeeded(SettingActivity.this, 4,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        "permission_location_is_first_request",
                        getString(R.string.request_permission_title),getString(R.string.request_camera_permission));

            }

            @Override
            public void onSwitchOff() {
                // Turning off needs no permission, so the preference is cleared at once with a
                // short toast.
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.toast_location_close), Toast.LENGTH_SHORT).show();
                PrefUtils.putBoolean(SettingActivity.this, "exif_info_saved_in_picture", false);
            }
        });
    }


    /**
     * A denied location request sets the switch back to off, because the user had already slid it
     * on. Other request codes only reach the superclass.
     */
    @Override
    protected void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        switch (requestCode) {
            case 4:
                exifSwitch.setState(false);
                break;
        }
    }


    /**
     * This is the only place the EXIF preference becomes true, so it is set only once location
     * access is actually granted.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 4:
                Toast.makeText(SettingActivity.this, getResources().getString(R.string.toast_location_open), Toast.LENGTH_SHORT).show();
                PrefUtils.putBoolean(SettingActivity.this, "exif_info_saved_in_picture", true);
                break;
        }
    }

    /**
     * Returns the versionName of this app's own package, or "1.0" if the package lookup throws
     * NameNotFoundException.
     */
    private String getAppVersion() {
        String versionName = "1.0";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
        return versionName;
    }

    /**
     * Maps the stored quality to a label; any value other than "high" or "middle", including null,
     * shows the low label because equals is called on the literal.
     */
    private void updatePhotoSizeText() {
        String sizePrefs = CameraUtils.getPhotoQuality(this);
        if ("high".equals(sizePrefs)) {
            photoSizeText.setText(getResources().getString(R.string.photo_size_high));
        } else if ("middle".equals(sizePrefs)) {
            photoSizeText.setText(getResources().getString(R.string.photo_size_middle));
        } else {
            photoSizeText.setText(getResources().getString(R.string.photo_size_low));
        }
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> params = null;
        Bundle fbParams = null;
        // Handles views from the main layout and the tv_high, tv_middle and tv_low items from the
        // popup, which showPhotoSizePopup wires to this same listener.
        switch (v.getId()) {
            case R.id.fl_watermark:
                startActivityForResult(new Intent(this, WatermarkActivity.class), 1);
                break;
            case R.id.ll_share:
                shareContent(getResources().getString(R.string.share_alice_text), null);
                break;
            case R.id.iv_contact_email:
                sendEmail();
                break;
            case R.id.iv_contact_facebook:
                openFacebook();
                break;
            case R.id.iv_contact_instagram:
                openInstagram();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_photo_size:
                showPhotoSizePopup();
                break;
            // The three size choices store ratios of 1, 0.8 and 0.5 through
            // CameraUtils.setPhotoRatio and set the label directly. photoSizePopup is already
            // built here, because these items exist only inside it.
            case R.id.tv_high:
                params = new HashMap<>();
                fbParams = new Bundle();
                params.put("type", "high");
                fbParams.putString("type", "high");
                CameraUtils.setPhotoRatio(this, 1f);
                photoSizeText.setText(getResources().getString(R.string.photo_size_high));
                photoSizePopup.dismiss();
                break;
            case R.id.tv_middle:
                params = new HashMap<>();
                fbParams = new Bundle();
                params.put("type", "middle");
                fbParams.putString("type", "middle");
                CameraUtils.setPhotoRatio(this, 0.8f);
                photoSizeText.setText(getResources().getString(R.string.photo_size_middle));
                photoSizePopup.dismiss();
                break;
            case R.id.tv_low:
                params = new HashMap<>();
                fbParams = new Bundle();
                params.put("type", "low");
                fbParams.putString("type", "low");
                CameraUtils.setPhotoRatio(this, 0.5f);
                photoSizeText.setText(getResources().getString(R.string.photo_size_low));
                photoSizePopup.dismiss();
                break;
            case R.id.rl_feedBack:
                FeedbackAPI.openFeedbackActivity(this);
                break;
            case R.id.ll_rate:
                MobclickAgent.onEvent(this, "btn_rate");
                analytics.logEvent("btn_rate", null);
                showRateDialog();
                break;
            case R.id.ll_update:
                CameraUtils.openAppInStore(this, getPackageName());
                MobclickAgent.onEvent(this, "update_apk");
                analytics.logEvent("update_apk", null);
                break;
            case R.id.ll_change_storage:
                startActivityForResult(new Intent(this, SelectStorageActivity.class), REQUEST_CODE_STORAGE);
                MobclickAgent.onEvent(SettingActivity.this, "change_storage_path");
                analytics.logEvent("change_storage_path", null);
                break;
        }

        // Only the photo size choices produce event parameters
        if (fbParams != null) {
            // params is filled in the same cases as fbParams, so both trackers get the same type
            // value here.
            MobclickAgent.onEvent(this, "btn_takephoto_interval", params);
            analytics.logEvent("btn_takephoto_interval", fbParams);
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the choice to email apps; the subject is set to the
     * same string as the recipient.
     */
    private void sendEmail() {
        Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:feedback@camera-app.example"));
        data.putExtra(Intent.EXTRA_SUBJECT, "feedback@camera-app.example");
        startActivity(data);
    }

    private void openFacebook() {
        // If the social app's package is installed, the page opens in that app through its own URI
        // scheme with setPackage; otherwise the same page opens as a plain web view intent.
        boolean facebookAppFound = ShareHelper.isPackageInstalled(this, "com.facebook.katana");
        if (facebookAppFound) {
            Uri uri = Uri.parse("fb://facewebmodal/f?href="
                    + "https://www.facebook.com/examplepage/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.facebook.katana");
            startActivity(intent);
        } else {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/examplepage/")));
        }
    }




    /**
     * With a URI, the intent sends an image plus the text, also as "sms_body"; without one, it
     * sends plain text. This activity only calls it with null, and a chooser with the share title
     * always appears.
     */
    private void shareContent(String text, Uri uri) {
        MobclickAgent.onEvent(this, "btn_share_alice");
        analytics.logEvent("btn_share_alice", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            shareIntent.putExtra("sms_body", text);
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.setting_share)));
    }

    /**
     * Both branches use the same URL; when the app is installed, setPackage sends the intent to
     * that app instead of the default browser.
     */
    private void openInstagram() {
        boolean installed = ShareHelper.isPackageInstalled(this, "com.instagram.android");
        if (installed) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/example_account"));
            intent.setPackage("com.instagram.android");
            startActivity(intent);
        } else {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/_u/example_account")));
        }
    }


    /**
     * Inflates a new content view on each call and routes its three items to onClick. The window
     * is focusable and touchable outside with a transparent background, so a tap outside it or on
     * the content's background closes it.
     */
    private void showPhotoSizePopup() {
        View view = getLayoutInflater().inflate(R.layout.ll_photo_size_select, null);
        TextView highSizeText = (TextView) view.findViewById(R.id.tv_high);
        TextView middleSizeText = (TextView) view.findViewById(R.id.tv_middle);
        TextView lowSizeText = (TextView) view.findViewById(R.id.tv_low);
        highSizeText.setOnClickListener(this);
        middleSizeText.setOnClickListener(this);
        lowSizeText.setOnClickListener(this);



        if (photoSizePopup == null) {
            photoSizePopup = new PopupWindow(this);
            photoSizePopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            photoSizePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            photoSizePopup.setFocusable(true);
            photoSizePopup.setOutsideTouchable(true);
            photoSizePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoSizePopup.dismiss();
            }
        });
        photoSizePopup.setContentView(view);
        // Anchored under the photo size label.
        photoSizePopup.showAsDropDown(photoSizeText);
    }

    /**
     * Both buttons store "hasShow" as "Y" before dismissing. Declining leads on to the feedback
     * dialog, and confirming opens RateDialog with "setting" as the source.
     */
    private void showRateDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText(getString(R.string.dialog_first_rate_title));
        dialog.setMessageText(getString(R.string.dialog_first_rate_content));
        dialog.setNegativeButton(getString(R.string.dialog_first_rate_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString(SettingActivity.this,"hasShow", "Y");
                dialog.dismiss();
                showFeedbackDialog();
            }
        });
        dialog.setPositiveButton(getString(R.string.dialog_first_rate_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString(SettingActivity.this,"hasShow", "Y");
                dialog.dismiss();
                new RateDialog(SettingActivity.this).showRateDialog(SettingActivity.this, "setting");
            }
        });
        dialog.show();
    }

    /**
     * Cancel stores "hasShow" as "Y"; confirm only dismisses and opens the feedback screen without
     * writing that preference.
     */
    private void showFeedbackDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText(getString(R.string.dialog_feedback_title));
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString(SettingActivity.this,"hasShow", "Y");
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FeedbackAPI.openFeedbackActivity(SettingActivity.this);
            }
        });
        dialog.show();
    }


    /**
     * Acts only on RESULT_OK with a non-null intent, so a cancelled picker leaves the watermark
     * and path label unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    // The watermark picker returns the chosen id, and the preview loads that asset
                    // the same way initViews does.
                    watermarkId = data.getStringExtra("watermarkId");
                    CameraUtils.loadImageFromAsset(this, "watermark/", "watermark" + watermarkId, watermarkImage, "");
                    break;
                case REQUEST_CODE_STORAGE:
                    // The new path is read back from CameraUtils, not from the returned intent,
                    // and shortened to its last segment as in initViews.
                    String storagePath = CameraUtils.getStoragePath(this);
                    if (storagePath.endsWith("/")) {
                        storagePath = storagePath.substring(0, storagePath.length() - 1);
                    }
                    storagePathText.setText("..." + storagePath.substring(storagePath.lastIndexOf("/")));


                    break;
                default:break;
            }

        }
    }

}
