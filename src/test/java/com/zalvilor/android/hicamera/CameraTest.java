/*
 * Robolectric tests that drive CameraActivity through its views, touches and key events, then read
 * the results back from started intents, preferences, the flattened filter chain, the open
 * Camera's parameters and the bounds of saved JPEGs. Every launch goes through launchController,
 * which grants camera and storage permissions and then calls LaunchTest.launch. Shutter work
 * finishes on worker threads, so awaitTrue alternates main-looper idling with real sleeps until a
 * condition holds, and awaitStarted pops the next started activity that way. Static state and
 * preferences set by one launch carry into the next launch within a test, and the
 * square-then-default and charge-lock tests depend on that.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvilor.android.cameralib.FilterRecyclerView;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.hicamera.screenlock.ChargeLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBeautyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePresetFilter;

import static com.zalvilor.android.hicamera.TestSupport.chain;
import static com.zalvilor.android.hicamera.TestSupport.field;
import static com.zalvilor.android.hicamera.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen started from the launcher with its permissions granted, shooting on the
 * camera device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * This is the Robolectric application every launch in the class shares, and preferences and
     * the storage path are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shutterSavesThreeByFourJpegAndOpensPreviewAlsoAfterASquareRun() throws Exception {
        CameraActivity square = launchCamera();
        pickTemplate(square, 0); // 1:1, 1 row x 1 column
        square.findViewById(R.id.iv_take_picture).performClick();
        // savedSize waits for the preview intent and then reads the saved photo's bounds; a 1:1
        // template must give equal width and height.
        int[] size = savedSize(awaitStarted(square));
        assertEquals(size[0], size[1]);

        // Started again in the same process: the default 3:4 template, and 3:4 photos.
        CameraActivity camera = launchCamera();
        // No template is picked in this second activity, so the shot must use the launch default
        // rather than the square chosen in the first activity.
        camera.findViewById(R.id.iv_take_picture).performClick();

        Intent preview = awaitStarted(camera);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the folder and the file name as separate extras, and the folder
        // must be CameraUtils.getStoragePath.
        assertEquals(CameraUtils.getStoragePath(app), preview.getStringExtra("dirName"));
        File photo = new File(preview.getStringExtra("dirName"), preview.getStringExtra("fileName"));
        assertTrue(photo.getName().endsWith(".jpg"));
        size = savedSize(preview);
        assertTrue(size[0] > 0);
        // Width times 4 equals height times 3 only for an exact 3:4 portrait, e.g. 1200 × 4 = 1600
        // × 3; the check above it keeps a 0 × 0 result from passing.
        assertEquals(size[0] * 4, size[1] * 3);
        // The saved file must also have been handed to the media scanner under its full path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // The front camera lists 1600x1200 and 1920x1080: the capture is the 4:3 one.
        int[] capture = CameraUtils.getImageBounds(app, CameraUtils.getStoragePath(app) + ".alice_tmp_picture.jpg");
        assertEquals(1600, capture[0]);
        assertEquals(1200, capture[1]);
    }

    @Test
    public void screenTapAndVolumeKeyShootWhenTheirSettingsAreOn() throws Exception {
        // This is set before launch, so it is already on when the surface is first touched.
        PrefUtils.putBoolean(app, "screen_click_to_take_picture", true);
        ActivityController<CameraActivity> controller = launchController();
        CameraActivity camera = controller.get();
        View surface = camera.findViewById(R.id.surfaceView);
        // A down and an up one pixel apart count as a tap rather than a swipe, and with the
        // setting on, that tap shoots.
        touch(surface, MotionEvent.ACTION_DOWN, 300, 300);
        touch(surface, MotionEvent.ACTION_UP, 301, 301);
        assertEquals(PreviewActivity.class.getName(), awaitStarted(camera).getComponent().getClassName());

        controller.pause().resume(); // back from the preview: capture is on again
        // dispatchKeyEvent must return true, which means the activity consumed volume down and
        // took the shot.
        assertTrue(camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(PreviewActivity.class.getName(), awaitStarted(camera).getComponent().getClassName());
    }

    @Test
    public void twoByTwoTemplateTakesFourShotsThenSavesOnePicture() throws Exception {
        CameraActivity camera = launchCamera();
        pickTemplate(camera, 9); // 3:4, 2 rows x 2 columns
        // A multi-cell template shows the cell guide over the preview.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rect_view).getVisibility());
        View shutter = camera.findViewById(R.id.iv_take_picture);
        // Each of the first three presses fills one cell. The loop waits for the shutter to be
        // enabled again and checks that nothing was started, so a preview that opens early fails
        // here.
        for (int shot = 0; shot < 3; shot++) {
            shutter.performClick();
            awaitTrue(shutter::isEnabled);
            assertNull(shadowOf(camera).getNextStartedActivity());
        }
        // The fourth press fills the last cell and starts the composed picture.
        shutter.performClick();

        // Four 3:4 cells of half the width and height make one 3:4 picture of the full size.
        Intent preview = awaitStarted(camera);
        int[] size = savedSize(preview);
        // The composed height equals the scaled size for the memory tier, and the 3:4 check then
        // fixes the width, e.g. a height of 1600 gives a width of 1200.
        assertEquals(CameraUtils.getScaledSizeForLevel(app, HiApplication.memoryTier), size[1]);
        assertEquals(size[0] * 4, size[1] * 3);
    }

    @Test
    public void gridShotThenPauseBeforeThePreviewRestartsKeepsRunning() throws Exception {
        ActivityController<CameraActivity> controller = launchController();
        pickTemplate(controller.get(), 9);
        controller.get().findViewById(R.id.iv_take_picture).performClick();
        // The picture arrives while the activity is still resumed, and the preview restart is
        // queued for 100 ms later.
        ShadowLooper.idleMainLooper(); // the picture arrives; the preview restarts in 100 ms
        // The pause lands before that restart is due, and the 200 ms idle then runs the restart on
        // a paused activity.
        controller.pause();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // cameraController.camera stays null, so the delayed restart did not open the camera again
        // after the pause.
        assertNull(field(field(controller.get(), "cameraController"), "camera"));
    }

    @Test
    public void intervalCyclesIsStoredAndCountdownShootsTheNextCell() throws Exception {
        CameraActivity camera = launchCamera();
        View interval = camera.findViewById(R.id.iv_continuous_interval);
        // Each click stores the next of three interval values in a loop, so the fourth click
        // returns to the first, 2000.
        String[] cycle = {"2000", "5000", "0", "2000"};
        for (String expected : cycle) {
            interval.performClick();
            assertEquals(expected, PrefUtils.getString(app, "continuous_shooting_interval", null));
        }
        // After the loop the stored interval is 2000 again and the countdown ring is visible.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.circle_progressbar).getVisibility());

        pickTemplate(camera, 7); // 3:4, 1 row x 2 columns
        // A single press with a non-zero interval has to fill both cells of the 1 × 2 template by
        // itself.
        camera.findViewById(R.id.iv_take_picture).performClick();
        // One press: the countdown shoots the first cell, the next countdown the second.
        Intent preview = awaitStarted(camera);
        int[] size = savedSize(preview);
        // The template's overall 3:4 shape carries through to the composed picture.
        assertEquals(size[0] * 4, size[1] * 3);
    }

    @Test
    public void swipesPickNeighbourFiltersRandomPicksOneSwipeDownClears() throws Exception {
        CameraActivity camera = launchCamera();
        FilterRecyclerView filters = (FilterRecyclerView) camera.findViewById(R.id.rcy_filter_selector);
        View surface = camera.findViewById(R.id.surfaceView);
        // A 400 px horizontal drag with only 10 px of vertical drift counts as a left swipe.
        swipe(surface, 600, 400, 200, 410); // left: the next filter
        assertEquals(FilterType.NUM102, filters.getCurrentFilterType());
        // From the launch filter, two left swipes give NUM102 and then NUM0, and a right swipe
        // steps back to NUM102; the assertions fix this order.
        swipe(surface, 600, 400, 200, 410);
        assertEquals(FilterType.NUM0, filters.getCurrentFilterType());
        swipe(surface, 200, 400, 600, 410); // right: the previous one
        assertEquals(FilterType.NUM102, filters.getCurrentFilterType());

        camera.findViewById(R.id.iv_random_filter).performClick();
        // The random pick must land in the ordinal range the assertion allows and put a
        // GPUImagePresetFilter last in the flattened chain.
        assertTrue(filters.getCurrentFilterType().ordinal() < 20);
        assertTrue(last(filters.getFilters()) instanceof GPUImagePresetFilter);

        // A mostly vertical 500 px drag down clears the filter to NUM101 and hides the intensity
        // bar.
        swipe(surface, 400, 200, 410, 700); // down: no filter
        assertEquals(FilterType.NUM101, filters.getCurrentFilterType());
        assertEquals(View.GONE, camera.findViewById(R.id.seekbar_filter_intensity).getVisibility());
    }

    @Test
    public void mirrorFilterAsksForRatingBeforeItShoots() throws Exception {
        CameraActivity camera = launchCamera();
        // One left swipe from launch selects NUM102, the filter this test shoots with.
        swipe(camera.findViewById(R.id.surfaceView), 600, 400, 200, 410);
        camera.findViewById(R.id.iv_take_picture).performClick();
        // Idling lets the shutter's posted work run, and that work shows the rating dialog instead
        // of taking a shot.
        ShadowLooper.idleMainLooper();

        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The shutter stays enabled, so no shot is in progress while the dialog is up.
        assertTrue(camera.findViewById(R.id.iv_take_picture).isEnabled());
        rate.findViewById(R.id.tv_confirm).performClick();
        // Confirming stores "Y" under hasUsedMirrorFilter and starts a view intent whose data
        // names this package; after that the next press goes straight to the preview.
        assertEquals("Y", PrefUtils.getString(app, "hasUsedMirrorFilter", "N"));
        Intent store = shadowOf(camera).getNextStartedActivity();
        assertTrue(store.getData().toString().contains("id=" + app.getPackageName()));

        camera.findViewById(R.id.iv_take_picture).performClick();
        assertEquals(PreviewActivity.class.getName(), awaitStarted(camera).getComponent().getClassName());
    }

    @Test
    public void adjustSlidersResetAndBeautyChangeTheFilterChain() throws Exception {
        CameraActivity camera = launchCamera();
        FilterRecyclerView filters = (FilterRecyclerView) camera.findViewById(R.id.rcy_filter_selector);
        camera.findViewById(R.id.iv_range).performClick();
        // Opening the exposure row shows its seek bar.
        camera.findViewById(R.id.rl_range_exposure).performClick();
        SeekBar exposure = (SeekBar) camera.findViewById(R.id.exposure_seekBar);
        assertEquals(View.VISIBLE, exposure.getVisibility());
        // Progress is measured from a midpoint of 50: 80 is labelled +30 and gives an exposure of
        // 0.12, which fits 30 × 0.004.
        exposure.setProgress(80);
        assertEquals(camera.getString(R.string.exposure) + " +30",
                ((TextView) camera.findViewById(R.id.tv_filterName)).getText().toString());
        assertEquals(0.12f, ((GPUImageExposureFilter) find(filters.getFilters(),
                GPUImageExposureFilter.class)).getExposure(), 0.001f);

        // Reset returns the bar to 50 and leaves a single filter in the flattened chain.
        camera.findViewById(R.id.rl_range_reset).performClick();
        assertEquals(50, exposure.getProgress());
        assertEquals(1, chain(filters.getFilters()).size());

        // The beauty buttons map as follows: three sets level 3 and four sets level 5. The one
        // button removes the beauty filter entirely, so find returns null.
        camera.findViewById(R.id.fl_beauty_three).performClick();
        assertEquals(3, ((GPUImageBeautyFilter) find(filters.getFilters(),
                GPUImageBeautyFilter.class)).getLevel());
        camera.findViewById(R.id.fl_beauty_four).performClick();
        assertEquals(5, ((GPUImageBeautyFilter) find(filters.getFilters(),
                GPUImageBeautyFilter.class)).getLevel());
        camera.findViewById(R.id.fl_beauty_one).performClick();
        assertNull(find(filters.getFilters(), GPUImageBeautyFilter.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emojiSwitchShowsAnEmojiAndShotsRecordIt() throws Exception {
        CameraActivity camera = launchCamera();
        ImageView emoji = (ImageView) camera.findViewById(R.id.iv_emoji);
        // The switch shows the emoji ImageView with a drawable in it.
        camera.findViewById(R.id.iv_emoji_switch).performClick();
        assertEquals(View.VISIBLE, emoji.getVisibility());
        assertNotNull(emoji.getDrawable());

        pickTemplate(camera, 7);
        View shutter = camera.findViewById(R.id.iv_take_picture);
        shutter.performClick();
        awaitTrue(shutter::isEnabled);
        // The activity's private emojiIds list is read by reflection, and it gains one id for each
        // cell shot while the emoji is shown.
        List<Integer> recorded = (List<Integer>) field(camera, "emojiIds");
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0) >= 1 && recorded.get(0) <= 118);

        // The second press fills the last cell of template 7 and composes, and the list is emptied
        // once it has been handed on.
        shutter.performClick();
        awaitStarted(camera);
        assertTrue(recorded.isEmpty()); // handed to the composer, then cleared
    }

    @Test
    public void flashCyclesCameraSwitchesZoomAndBackClosesPanelsFirst() throws Exception {
        CameraActivity camera = launchCamera();
        ImageView flash = (ImageView) camera.findViewById(R.id.iv_flash);
        // The front camera, opened first, has no flash: the button switches the screen fill.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // getCreatedFromResId reports which drawable the icon was set from, so each click must
        // swap the close and open icons.
        assertEquals(R.drawable.icon_flash_close, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.icon_flash_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.icon_flash_close, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // The front camera's flash mode stays unset, because only the icon and the screen fill
        // changed.
        assertNull(device(camera).getParameters().getFlashMode());

        // The back camera's own flash is switched.
        camera.findViewById(R.id.img_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters back = device(camera).getParameters();
        // After the switch, the preview size must be one that the back camera lists as supported.
        assertTrue(back.getSupportedPreviewSizes().contains(back.getPreviewSize()));
        flash.performClick();
        assertEquals(R.drawable.icon_flash_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // On the back camera the same button writes "on" and then "off" into the Camera's own
        // Parameters.
        assertEquals("on", device(camera).getParameters().getFlashMode());
        flash.performClick();
        assertEquals("off", device(camera).getParameters().getFlashMode());

        View surface = camera.findViewById(R.id.surfaceView);
        // The second finger comes down 100 px from the first and then moves to 300 px away, and
        // that spread must leave the zoom at 1.
        pinch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        pinch(surface, MotionEvent.ACTION_MOVE, 300);
        assertEquals(1, device(camera).getParameters().getZoom());

        camera.findViewById(R.id.ll_filter).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_filter).getVisibility());
        // Back while the filter panel is open only closes the panel, and the activity keeps
        // running.
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, camera.findViewById(R.id.layout_filter).getVisibility());
        assertFalse(camera.isFinishing());

        // Back on the front camera, a shot with the screen fill on paints the white guide, which
        // then fades out.
        camera.findViewById(R.id.img_switch_camera).performClick();
        // Back on the front camera, one click turns the screen fill on, because the two earlier
        // clicks left it off.
        flash.performClick();
        ImageView guide = (ImageView) camera.findViewById(R.id.guide_background);
        // The guide has no background before the shot, so the white seen afterwards comes from
        // this shot.
        assertNull(guide.getBackground());
        camera.findViewById(R.id.iv_take_picture).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.WHITE, ((ColorDrawable) guide.getBackground()).getColor());
        // The guide is checked right after one idle and must be at alpha 0.8 by then.
        assertEquals(0.8f, guide.getAlpha(), 0.001f);

        // With no panel open, back finishes the activity.
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void secondLaunchOffersChargeLockAndOpenStartsTheService() throws Exception {
        launchCamera();
        // The first launch shows no dialog, while the second, with launch_count stored as "2",
        // offers the charge lock.
        assertNull(ShadowDialog.getLatestDialog());
        launchCamera();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("2", PrefUtils.getString(app, "launch_count", null));

        // Positive turns the charge_lock_screen preference on, starts ChargeLockService and
        // dismisses the dialog.
        dialog.findViewById(R.id.common_dialog_positive).performClick();
        assertTrue(PrefUtils.getBoolean(app, "charge_lock_screen", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChargeLockService.class.getName(), service.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void locationFixIsStoredAsDmsAndPhotosCarryGpsTags() throws Exception {
        // Coarse location is granted before launch so the activity can use the network provider's
        // last known fix.
        LaunchTest.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        PrefUtils.putBoolean(app, "exif_info_saved_in_picture", true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.8688);
        fix.setLongitude(-0.1278); // west, but less than one degree
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setLastKnownLocation supplies the fix without any location updates having to arrive.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        CameraActivity camera = launchCamera();
        // Idling lets the launch store the fix as degree, minute and second rationals.
        ShadowLooper.idleMainLooper();
        // Latitude -33.8688 traced through: 0.8688 × 60 = 52.128 gives 52 minutes, 0.128 × 60 =
        // 7.68 gives 7 whole seconds, and the sign sits on the degrees.
        assertEquals("-33/1,52/1,7/1", PrefUtils.getString(app, "location_latitude", ""));
        // Longitude -0.1278 traced through: 0.1278 × 60 = 7.668 gives 7 minutes and 0.668 × 60 =
        // 40.08 gives 40 seconds. The degrees are written "-0", so the west sign survives even
        // with a whole-degree value of zero.
        assertEquals("-0/1,7/1,40/1", PrefUtils.getString(app, "location_longitude", ""));

        camera.findViewById(R.id.iv_take_picture).performClick();
        Intent preview = awaitStarted(camera);
        // The saved JPEG is read back with ExifInterface, because with exif_info_saved_in_picture
        // on the photo must carry GPS tags.
        ExifInterface exif = new ExifInterface(preview.getStringExtra("dirName") + preview.getStringExtra("fileName"));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // Whole seconds drop the 0.68 s, so the read-back latitude is 33 + 52/60 + 7/3600 ≈
        // 33.8686 rather than 33.8688.
        assertEquals(-33.8686, latLong[0], 0.001);
        assertEquals(-0.1278, latLong[1], 0.001);
    }

    // ---- helpers ----

    private static CameraActivity launchCamera() throws Exception {
        // Only the activity is needed here, so the controller from launchController is dropped.
        return launchController().get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<CameraActivity> launchController() throws Exception {
        // Permissions are granted on every launch, before LaunchTest.launch creates the activity.
        LaunchTest.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The cast assumes LaunchTest.launch returns a controller for CameraActivity, and the
        // SuppressWarnings annotation covers the unchecked cast.
        return (ActivityController<CameraActivity>) LaunchTest.launch();
    }

    /** Opens the template panel and taps template `position`. */
    private static void pickTemplate(CameraActivity camera, int position) {
        camera.findViewById(R.id.ll_mosaic).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the panel slides up and lays out
        RecyclerView templates = (RecyclerView) camera.findViewById(R.id.rcy_template);
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so the
        // 300 ms idle before it must let the list bind the item.
        templates.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Picking a template must close the panel.
        assertEquals(View.GONE, camera.findViewById(R.id.layout_template).getVisibility());
    }

    private static Camera device(CameraActivity camera) throws Exception {
        // Reads the private camera field of the private cameraController field by reflection.
        return (Camera) field(field(camera, "cameraController"), "camera");
    }

    private static GPUImageFilter last(GPUImageFilter group) {
        // chain flattens the group, so this is the last filter in the applied order.
        List<GPUImageFilter> list = chain(group);
        return list.get(list.size() - 1);
    }

    private static GPUImageFilter find(GPUImageFilter group, Class<?> type) {
        for (GPUImageFilter filter : chain(group)) {
            if (type.isInstance(filter)) {
                return filter;
            }
        }
        // Returns null when no filter of the type is in the chain, which the beauty-off assertion
        // relies on.
        return null;
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // Only a down at the start and an up at the end are sent, with no moves in between.
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** A two-finger event with the fingers `distance` px apart. */
    private static void pinch(View view, int action, float distance) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 lie on one horizontal line at y 400: the first at x 300, the
            // second distance px to its right.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 300 + i * distance;
            at[i].y = 400;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers with no meta or button state and a precision of 1. For ACTION_POINTER_DOWN
        // the caller puts pointer index 1 into the action bits.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs the main looper, its clock and the worker threads until `done` holds (about 10 s). */
    private static void awaitTrue(Callable<Boolean> done) throws Exception {
        // Each pass gives the main looper 50 ms of clock and then sleeps 20 ms so worker threads
        // can run; the 500 passes sleep about 10 s in all before the AssertionError.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The (width, height) of the photo the preview intent names. */
    private int[] savedSize(Intent preview) {
        // Joins dirName and fileName by plain concatenation, so dirName must end with a separator;
        // the capture path in the first test assumes the same.
        return CameraUtils.getImageBounds(app, preview.getStringExtra("dirName") + preview.getStringExtra("fileName"));
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can capture only
        // effectively final locals; getNextStartedActivity also removes the intent from the queue.
        awaitTrue(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
