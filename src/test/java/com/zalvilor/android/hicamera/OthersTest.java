/*
 * Drives the square editor, share, settings, rate and contact screens end to end under
 * Robolectric. It reads results back from preferences, started intents and services, JPEG files
 * written to external storage, and the events recorded by the analytics and feedback classes.
 * setUp clears static state that would otherwise carry over between tests, so each test behaves
 * like a fresh install. Images are real JPEG files made with ImageIO and sent the way another app
 * would send them. Saving and background effects finish asynchronously, so saveSquare and
 * TestSupport.await poll until their result appears.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PackeInfoBean;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.SlideSwitch;
import com.zalvilor.android.hicamera.screenlock.ChargeLockActivity;
import com.zalvilor.android.hicamera.screenlock.ChargeLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.zalvilor.android.hicamera.TestSupport.await;
import static com.zalvilor.android.hicamera.TestSupport.bounds;
import static com.zalvilor.android.hicamera.TestSupport.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The square editor, the share screen, settings (switches, photo size, watermark, storage) and
 * the rate / feedback / contact paths.
 */
@RunWith(RobolectricTestRunner.class)
public class OthersTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics live for the whole JVM. Without this reset, a cached bitmap, a changed
        // storage root or events logged by an earlier test would leak into this test's assertions.
        CameraUtils.cachedBitmap = null;
        AppHelper.storageRoot = null;
        MobclickAgent.events.clear();
        FirebaseAnalytics.events.clear();
        FeedbackAPI.openedFrom.clear();
    }

    @Test
    public void squareShowsSentImageTogglesSquareAndEffectsThenSavesSquareForShare() throws Exception {
        SquareActivity square = openSquare(jpeg("sent.jpg", 400, 300));
        // A fresh install: one prompt asks for reading the image and, for the save, writing.
        ShadowActivity.PermissionsRequest ask = shadowOf(square).getLastRequestedPermission();
        // A fresh install holds neither permission, so both come in one prompt: read for the image
        // and write for the later save.
        assertArrayEquals(new String[]{READ, WRITE}, ask.requestedPermissions);
        LaunchTest.grant(READ, WRITE);
        // Robolectric does not answer permission prompts. The test grants the permissions first,
        // so later checks pass, and then delivers the result by hand.
        square.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The preview shows the sent image at its full width of 400 pixels.
        assertEquals(400, shown((ImageView) square.findViewById(R.id.iv_preview)).getWidth());
        final ImageView background = (ImageView) square.findViewById(R.id.iv_square);
        // The blurred background is produced asynchronously, so await polls until a bitmap is
        // shown.
        await(() -> shown(background) != null); // blur is the starting background
        RecyclerView colors = (RecyclerView) square.findViewById(R.id.rcy_color);
        ViewGroup.LayoutParams frame = square.findViewById(R.id.rl_preView).getLayoutParams();

        // Colour item 0 toggles square mode. With it off, the frame follows the 400x300 photo: a
        // frame 1000 wide gets height 1000*3/4 = 750.
        pickColor(colors, 0); // square off: the frame takes the photo's 4:3
        assertEquals(frame.width * 3 / 4, frame.height);
        // A second tap on item 0 restores the square, so width equals height again.
        pickColor(colors, 0); // square on again, blur rebuilt
        assertEquals(frame.width, frame.height);
        await(() -> shown(background) != null);
        pickColor(colors, 2); // mosaic, as wide as the preview area
        // The mosaic is ready only once its bitmap is as wide as the measured preview area, so the
        // test waits for that width and not merely for any bitmap.
        final int areaWidth = square.findViewById(R.id.ll_preView).getMeasuredWidth();
        await(() -> shown(background) != null && shown(background).getWidth() == areaWidth);
        // Choosing a plain colour clears the effect bitmap and leaves only a ColorDrawable
        // background.
        pickColor(colors, 6); // a colour replaces the effect
        assertNull(shown(background));
        assertEquals(0xFFF44336, ((ColorDrawable) background.getBackground()).getColor());

        // In square mode the 400x300 photo is saved as 400x400 in the storage folder. Its path is
        // handed to ShareActivity, and the editor finishes.
        Intent share = saveSquare(square);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("photoPath"));
        // getStoragePath ends with a slash and getParent does not, hence the appended "/".
        assertEquals(CameraUtils.getStoragePath(app), saved.getParent() + "/");
        assertArrayEquals(new int[]{400, 400}, jpegSize(saved));
        assertTrue(square.isFinishing());

        // With the square off, the photo is saved in its own shape.
        SquareActivity plain = openSquare(jpeg("sent2.jpg", 400, 300));
        // With square mode off, the same kind of 400x300 photo keeps its own shape on save.
        pickColor((RecyclerView) plain.findViewById(R.id.rcy_color), 0);
        assertArrayEquals(new int[]{400, 300}, jpegSize(new File(saveSquare(plain).getStringExtra("photoPath"))));
    }

    @Test
    public void shareListsMostUsedFirstMoreLastSendsImageCountsUseAndShowsItAsRecent() throws Exception {
        LaunchTest.grant(READ);
        // Two share targets are installed. The stored use count of "2" puts that one first, the
        // never-used one follows, and the "more" entry, which has no package, comes last.
        install(ShareHelper.instagramPackage);
        install(ShareHelper.facebookPackage);
        PrefUtils.putString(app, ShareHelper.facebookPackage, "2");
        File photo = jpeg("shared.jpg", 300, 400);
        Intent open = new Intent(app, ShareActivity.class).putExtra("photoPath", photo.getPath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        GridView grid = (GridView) share.findViewById(R.id.grid_share);
        ListAdapter apps = grid.getAdapter();
        assertEquals(3, apps.getCount());
        assertEquals(ShareHelper.facebookPackage, ((PackeInfoBean) apps.getItem(0)).packageName);
        assertEquals(ShareHelper.instagramPackage, ((PackeInfoBean) apps.getItem(1)).packageName);
        assertNull(((PackeInfoBean) apps.getItem(2)).packageName);
        assertEquals(app.getString(R.string.more), ((PackeInfoBean) apps.getItem(2)).appName);
        ViewGroup recent = (ViewGroup) share.findViewById(R.id.ll_used);
        // Child 1 of the recent row is the recently-used slot, which stays hidden while nothing
        // has been shared.
        assertEquals(View.GONE, recent.getChildAt(1).getVisibility());

        // Tapping position 1 sends the photo as EXTRA_STREAM through ACTION_SEND to that package,
        // and raises its stored count from "0" to "1".
        grid.performItemClick(apps.getView(1, null, grid), 1, 1);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(ShareHelper.instagramPackage, sent.getPackage());
        assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("1", PrefUtils.getString(app, ShareHelper.instagramPackage, "0"));

        // A new share screen reads the stored counts back and shows that app in the recent slot;
        // tapping the slot shares to it again.
        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        recent = (ViewGroup) again.findViewById(R.id.ll_used);
        assertEquals(View.VISIBLE, recent.getVisibility());
        ViewGroup used = (ViewGroup) recent.getChildAt(1);
        assertEquals(View.VISIBLE, used.getVisibility());
        assertEquals(app.getString(R.string.instagram), ((TextView) used.getChildAt(1)).getText().toString());
        used.performClick();
        assertEquals(ShareHelper.instagramPackage, shadowOf(again).getNextStartedActivity().getPackage());
    }

    @Test
    public void shareFollowButtonsAndBannerOpenTheirPagesOneTapASecond() throws Exception {
        install(ShareHelper.facebookPackage);
        // The photo path names no real file; the only image present is this 40x30 cached bitmap.
        CameraUtils.cachedBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent open = new Intent(app, ShareActivity.class).putExtra("photoPath", "/sdcard/x.jpg").putExtra("source", "camera");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();

        // With the app installed, its follow button opens the page inside that app through the
        // app's own URI scheme.
        share.findViewById(R.id.tv_follow_facebook).performClick();
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertTrue(facebook.getDataString().startsWith("fb://facewebmodal/f?href=https://www.facebook.com/"));
        // Taps within one second of the last accepted tap are dropped. Idling the main looper for
        // a second lets the next tap through.
        share.findViewById(R.id.tv_follow_ins).performClick(); // within the second: ignored
        assertNull(shadowOf(share).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        share.findViewById(R.id.tv_follow_ins).performClick();
        Intent instagram = shadowOf(share).getNextStartedActivity();
        // Instagram is not installed here, so its follow link becomes a plain web intent with no
        // package.
        assertNull(instagram.getPackage());
        assertTrue(instagram.getDataString().startsWith("http://instagram.com/"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        share.findViewById(R.id.iv_banner).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(share).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsSwitchesStoreAtOnceAndReopenAsStored() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each switch is tapped exactly once, starting from its default.
        int[] switches = {R.id.switch_auto_save, R.id.switch_mute, R.id.switch_screenClick,
                R.id.switch_volume_key, R.id.switch_mirror};
        for (int id : switches) {
            settings.findViewById(id).performClick();
        }
        // Switch values are stored in different forms: "1"/"2" strings, booleans, and "Y" for
        // mirror. One tap turns volume key off from its default on, and turns every other switch
        // on.
        assertEquals("2", PrefUtils.getString(app, "original_photo_save", ""));
        assertEquals("2", PrefUtils.getString(app, "mute", ""));
        assertTrue(PrefUtils.getBoolean(app, "screen_click_to_take_picture", false));
        assertFalse(PrefUtils.getBoolean(app, "volume_key_to_take_picture", true));
        assertEquals("Y", PrefUtils.getString(app, "mirror", ""));

        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : switches) {
            // After reopening, each switch shows its stored state: all on except the volume key.
            assertEquals(id != R.id.switch_volume_key, ((SlideSwitch) reopened.findViewById(id)).getState());
        }
        reopened.findViewById(R.id.switch_auto_save).performClick();
        reopened.findViewById(R.id.switch_mute).performClick();
        // A second tap writes "1" back, and isMute reads the same preference, so mute reports off
        // again.
        assertEquals("1", PrefUtils.getString(app, "original_photo_save", ""));
        assertEquals("1", PrefUtils.getString(app, "mute", ""));
        assertFalse(CameraUtils.isMute(app));
    }

    @Test
    public void locationSwitchAsksPermissionFirstAndChargeLockServiceOpensLockScreenOnCharger() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.switch_exif).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(settings).getLastRequestedPermission();
        // The location switch first asks for coarse location with request code 4, and it stores
        // nothing until the result arrives.
        assertEquals(4, ask.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ask.requestedPermissions);
        assertFalse(PrefUtils.getBoolean(app, "exif_info_saved_in_picture", false));
        LaunchTest.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only a granted result turns the preference on.
        settings.onRequestPermissionsResult(4, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PrefUtils.getBoolean(app, "exif_info_saved_in_picture", false));

        View chargeLock = settings.findViewById(R.id.switch_charge_lock);
        // Turning charge lock on stores the preference and starts ChargeLockService. Robolectric
        // only records that start, so the service is then created and started by hand.
        chargeLock.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChargeLockService.class.getName(), started.getComponent().getClassName());
        assertTrue(PrefUtils.getBoolean(app, "charge_lock_screen", false));
        ServiceController<ChargeLockService> service = Robolectric.buildService(ChargeLockService.class, started).create().startCommand(0, 1);

        // The screen goes off on the charger at 57 %: the lock screen shows that; a tap closes it.
        Intent lock = screenOffWithBattery(BatteryManager.BATTERY_PLUGGED_AC, 57);
        assertEquals(ChargeLockActivity.class.getName(), lock.getComponent().getClassName());
        Activity lockScreen = Robolectric.buildActivity(ChargeLockActivity.class, lock).setup().get();
        assertEquals("57%", text(lockScreen, R.id.tv_charge_level));
        lockScreen.findViewById(R.id.ll_charge_lock).performClick();
        assertTrue(lockScreen.isFinishing());
        // A plugged value of 0 means not charging, so screen-off starts nothing.
        assertNull("not charging", screenOffWithBattery(0, 57));

        // Turning the switch off stops the service and clears the preference. After destroy, the
        // service no longer reacts to screen-off, even on USB.
        chargeLock.performClick();
        assertEquals(ChargeLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PrefUtils.getBoolean(app, "charge_lock_screen", true));
        service.destroy();
        assertNull("service stopped", screenOffWithBattery(BatteryManager.BATTERY_PLUGGED_USB, 80));
    }

    /** Sets the battery state, turns the screen off and returns the activity started, or null. */
    private Intent screenOffWithBattery(int plugged, int level) {
        // Earlier starts are cleared so that the returned intent can only come from this
        // screen-off.
        shadowOf(app).clearNextStartedActivities();
        // The broadcast is sticky, so the battery state can still be read when the screen-off
        // arrives. Scale 100 makes the level a direct percentage: 57 of 100 shows as "57%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it is idled before the started activity
        // is checked.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void photoSizePopupStoresRatioAndShowsLabelAlsoAfterReopen() {
        int[] choices = {R.id.tv_middle, R.id.tv_low, R.id.tv_high};
        // The three arrays line up by index: middle stores 0.8, low 0.5 and high 1, each with its
        // matching label.
        float[] ratios = {0.8f, 0.5f, 1f};
        int[] labels = {R.string.photo_size_middle, R.string.photo_size_low, R.string.photo_size_high};
        for (int i = 0; i < choices.length; i++) {
            // A fresh settings screen is built for each choice, so every popup opens from the
            // state stored by the previous round.
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.ll_photo_size).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            popup.getContentView().findViewById(choices[i]).performClick();
            // Picking a size also dismisses the popup.
            assertFalse(popup.isShowing());
            assertEquals(ratios[i], PrefUtils.getFloat(app, "photo_ratio", 0f), 0f);
            assertEquals(app.getString(labels[i]), text(settings, R.id.tv_photo_size));
            SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals(app.getString(labels[i]), text(reopened, R.id.tv_photo_size));
        }
    }

    @Test
    public void watermarkPickedAndHiddenIsStoredReturnedAndShownBySettings() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.fl_watermark).performClick();
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(WatermarkActivity.class.getName(), open.intent.getComponent().getClassName());
        // Settings is paused while the watermark screen is in front and resumed after the result,
        // following the real lifecycle order.
        controller.pause();
        WatermarkActivity watermark = Robolectric.buildActivity(WatermarkActivity.class, open.intent).setup().get();
        RecyclerView list = (RecyclerView) watermark.findViewById(R.id.recycler_watermark);
        assertEquals(8, list.getAdapter().getItemCount());
        // List position 2 is stored as watermark id "3", and the switch stores "N" to hide the
        // mark.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        watermark.findViewById(R.id.switch_watermark).performClick();
        assertEquals("3", PrefUtils.getString(app, "watermark", ""));
        assertEquals("N", PrefUtils.getString(app, "showWatermark", ""));
        assertEquals(View.GONE, watermark.findViewById(R.id.iv_watermark).getVisibility());
        watermark.findViewById(R.id.iv_back).performClick();
        assertTrue(watermark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(watermark).getResultCode());
        assertEquals("3", shadowOf(watermark).getResultIntent().getStringExtra("watermarkId"));

        // Once settings receives the result and resumes, it loads asset watermark3 rather than
        // watermark1, but keeps the image hidden because showWatermark is "N".
        shadowOf(settings).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(watermark).getResultIntent());
        controller.resume();
        ImageView mark = (ImageView) settings.findViewById(R.id.iv_watermark);
        assertEquals(View.GONE, mark.getVisibility());
        Bitmap three = CameraUtils.loadAssetBitmap(app, "watermark/", "watermark3");
        assertTrue(three.sameAs(shown(mark)));
        assertFalse(CameraUtils.loadAssetBitmap(app, "watermark/", "watermark1").sameAs(shown(mark)));
    }

    @Test
    public void chosenStorageFolderTakesTheNextSaveAndSettingsLabelFollows() throws Exception {
        LaunchTest.grant(READ, WRITE);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The label shows only the last folder of the storage path, after ".../".
        assertEquals(".../Alice", text(settings, R.id.tv_storage_path));
        settings.findViewById(R.id.ll_change_storage).performClick();
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(0, open.requestCode);
        SelectStorageActivity select = Robolectric.buildActivity(SelectStorageActivity.class, open.intent).setup().get();
        ListView folders = (ListView) select.findViewById(R.id.lv_storage);
        // The first listed folder differs from the current one, so the change can be observed.
        String chosen = (String) folders.getAdapter().getItem(0);
        assertNotEquals(CameraUtils.getStoragePath(app), chosen);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        assertTrue(select.isFinishing());
        // The new folder takes effect as soon as settings receives the result.
        shadowOf(settings).receiveResult(open.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertEquals(chosen, CameraUtils.getStoragePath(app));
        assertEquals(".../Camera", text(settings, R.id.tv_storage_path));
        // The next save uses the chosen folder, and a 200x300 photo becomes a 300x300 square,
        // padded out to its longer side.
        Intent share = saveSquare(openSquare(jpeg("next.jpg", 200, 300)));
        File saved = new File(share.getStringExtra("photoPath"));
        assertEquals(chosen, saved.getParent() + "/");
        assertArrayEquals(new int[]{300, 300}, jpegSize(saved));
    }

    @Test
    public void rateFromSettingsLogsSettingEventsOpensStoreAndDeclineLeadsToFeedback() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The first dialog's positive button opens the rating dialog. Its confirm closes the
        // dialog, logs only the settings variant of the rate event, and opens the store page.
        settings.findViewById(R.id.ll_rate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.tv_cofirm).performClick();
        assertFalse(rate.isShowing());
        assertTrue(logged(AnalyticsEvents.SETTING_RATE_BTN_RATE));
        assertFalse(logged(AnalyticsEvents.RATE_BTN_RATE));
        assertStorePage(shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.ll_rate).performClick();
        // Declining the first question leads to a second dialog, whose positive button opens
        // feedback once. The feedback row opens it a second time.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_negative).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertEquals(1, FeedbackAPI.openedFrom.size());
        settings.findViewById(R.id.rl_feedBack).performClick();
        assertEquals(2, FeedbackAPI.openedFrom.size());
        assertEquals("Y", PrefUtils.getString(app, "hasShow", ""));
    }

    @Test
    public void rateAfterSixthEditFromPreviewLogsCameraEvents() throws Exception {
        LaunchTest.grant(READ, WRITE);
        File photo = jpeg("shot.jpg", 300, 400);
        // clickEdit is already 6, so this edit tap brings up the rate prompt.
        PrefUtils.putFloat(app, "clickEdit", 6f);
        Intent open = new Intent(app, PreviewActivity.class)
                .putExtra("dirName", photo.getParent() + "/").putExtra("fileName", photo.getName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        preview.findViewById(R.id.iv_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        // Choosing later from the preview logs the camera-side event rather than the settings one,
        // and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
        assertTrue(logged(AnalyticsEvents.RATE_BTN_LATER));
        assertFalse(logged(AnalyticsEvents.SETTING_RATE_BTN_LATER));
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void shareAppUpdateAndContactsOpenTheirTargets() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text intent that carries the app's share text.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals(app.getString(R.string.share_alice_text), text.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.ll_update).performClick();
        assertStorePage(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.iv_contact_email).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        settings.findViewById(R.id.iv_contact_facebook).performClick();
        assertEquals("https", shadowOf(settings).getNextStartedActivity().getData().getScheme());
        install(ShareHelper.instagramPackage);
        // With the app installed, the contact button targets its package directly.
        settings.findViewById(R.id.iv_contact_instagram).performClick();
        assertEquals(ShareHelper.instagramPackage, shadowOf(settings).getNextStartedActivity().getPackage());
    }

    // ---- helpers ----

    /** Opens the square editor the way another app sends it an image; the manifest routes it. */
    private SquareActivity openSquare(File photo) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // resolveActivity confirms that the manifest routes an image/jpeg ACTION_SEND to the
        // square editor; the editor is then built with that same intent.
        assertEquals(SquareActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        return Robolectric.buildActivity(SquareActivity.class, send).setup().get();
    }

    /** Taps save and returns the intent for ShareActivity once the background save is done. */
    private static Intent saveSquare(final SquareActivity square) throws Exception {
        // Cleared first, so the awaited intent is the one this save starts.
        shadowOf(square).clearNextStartedActivities();
        square.findViewById(R.id.iv_right1).performClick();
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity returns it.
        await(() -> shadowOf(square).peekNextStartedActivity() != null);
        return shadowOf(square).getNextStartedActivity();
    }

    private static void pickColor(RecyclerView colors, int position) {
        // Idling first runs pending layout and adapter work, so a view holder exists at the
        // position; otherwise findViewHolderForAdapterPosition can return null.
        ShadowLooper.idleMainLooper();
        colors.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean logged(String event) {
        boolean umeng = false;
        for (MobclickAgent.Event e : MobclickAgent.events) {
            umeng |= e.id.equals(event);
        }
        boolean firebase = false;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.events) {
            firebase |= e.name.equals(event);
        }
        // An event must be recorded by both analytics recorders or by neither; any mismatch fails
        // the test.
        assertEquals(umeng, firebase);
        return umeng;
    }

    private static void assertStorePage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the end of the URI is checked, so any store link scheme that ends in this app's
        // details id passes.
        assertTrue(intent.getDataString().endsWith("details?id=com.zalvilor.android.hicamera"));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Once installed on the shadow, the package is found by PackageManager lookups, which the
        // share list and the targeted intents rely on.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File jpeg(String name, int width, int height) throws IOException {
        // The file goes into Robolectric's external storage directory, where the screens read it
        // once READ is granted.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A new BufferedImage of the given size is all black; ImageIO encodes it as JPEG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Width and height of a JPEG file (checked by its start-of-image marker). */
    private static int[] jpegSize(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so this shows the saved file really is
            // a JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // TestSupport.bounds supplies the decoded header dimensions, which are returned as width
        // then height.
        BitmapFactory.Options bounds = bounds(file);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }
}
