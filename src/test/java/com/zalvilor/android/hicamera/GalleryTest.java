/*
 * Drives the post-shot preview and the photo gallery through Robolectric against a media library
 * whose rows point at small JPEGs written to disk by each test. FakeMediaStore holds those rows in
 * a static list, and photo() writes a file and puts its row at the head, so the newest photo
 * always sits at grid position 0. setUp resets the app's static state and the row list before
 * every test, because both survive between tests in one sandbox. Helpers open the gallery and wait
 * for its asynchronous load, lay out the grid so cells exist, and start the viewer or the preview
 * from the intent the app fires. Preferences carry collects, watermark choices and the edit
 * counter from one screen to the next.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.gallery.PhotoGridAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalvilor.android.hicamera.TestSupport.await;
import static com.zalvilor.android.hicamera.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview after a shot, and the gallery (PhotoPickActivity, AlbumPicActivity) over a stand-in
 * MediaStore whose rows point at JPEGs the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The media library: rows of {DATA, DISPLAY_NAME, DATE_MODIFIED, SIZE}, newest first. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Shared by every test and never cleared by the provider itself; index 0 is the newest
         * photo, and each row must hold path, name, date and size in that order.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric treat the provider as ready once it is registered.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The fixed order of the row arrays, used to look up where each requested column
            // lives.
            List<String> columns = Arrays.asList(MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.SIZE);
            // Columns follow the caller's projection. The projection may name only these four
            // columns: any other gives indexOf -1, and the row lookup then throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // Selection and sort order are ignored. When selection args are given, the first
                // is taken as a LIKE pattern with its percent signs dropped and matched as a
                // substring of the path, so "%/DCIM/Other%" keeps only rows under that folder.
                if (args != null && !((String) row[0]).contains(args[0].replace("%", ""))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Copies each requested column out of the fixed row order, so a projection of
                    // {SIZE, DATA} yields {row[3], row[0]}.
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            // Rows come back in list order, which is newest first because photo() inserts at the
            // head.
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Walks backwards so that removing a row does not shift an unvisited one into the
            // current index. Only an exact path match on the first arg is removed.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i)[0].equals(args[0])) {
                    rows.remove(i);
                }
            }
            // Reports how many rows went, e.g. 2 before and 0 after returns 2, and 0 when the path
            // was not listed.
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are not stored and return no Uri, so only rows added by photo() or directly
            // by a test are ever listed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The app's storage folder as CameraUtils reports it; photos written here count as the camera
     * folder.
     */
    private String storage;
    /**
     * DATE_MODIFIED for the next photo; it rises by one with each call, so later photos are always
     * newer.
     */
    private long date = 1000;

    @Before
    public void setUp() {
        // Runs on every test, before any activity starts, so that the screens under test find
        // storage access already granted.
        LaunchTest.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's shared static state lives on between tests in one sandbox.
        AppHelper.storageRoot = null;
        // The photo list and collected paths are cached statically, so a stale list from an
        // earlier test would otherwise show up in the next gallery.
        AppHelper.allPhotos = null;
        AppHelper.collectedPaths = null;
        CameraUtils.cachedBitmap = null;
        // Several screens change behaviour by language (the watermark and edit-counter tests
        // switch to "th" and "pt"), so each test starts from English.
        CameraUtils.language = "en";
        // Must come before the provider is set up and before any photo() call, as the row list is
        // static.
        FakeMediaStore.rows.clear();
        // Registers the provider under the "media" authority that MediaStore content URIs use, so
        // the app's queries and deletes land in FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Read after the provider is registered, once the app's static storage root has been
        // reset.
        storage = CameraUtils.getStoragePath(RuntimeEnvironment.getApplication());
    }

    /** A 40x30 JPEG in dir, listed in the media library as the newest photo. */
    private String photo(String dir, String name) throws Exception {
        // Every photo is 40 by 30, which is why tests check a width of 40.
        File file = writeJpeg(new File(dir, name), 40, 30);
        // Goes in at index 0 with the next date, so each call makes the newest photo; its row size
        // is the real file length.
        FakeMediaStore.rows.add(0, new Object[]{file.getAbsolutePath(), name, date++, file.length()});
        return file.getAbsolutePath();
    }

    private static String otherFolder() {
        // A second folder under external storage, used to show that the gallery groups photos by
        // folder and lists only the camera folder at first.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Other").getAbsolutePath();
    }

    /** The gallery opened the way the camera's gallery button opens it, once its load is in. */
    private Activity gallery(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, so its load begins here.
        final Activity picker = Robolectric.buildActivity(PhotoPickActivity.class, intent).setup().get();
        // The title is filled in only when the asynchronous load finishes, so an empty title means
        // the photos are not in yet.
        await(() -> ((TextView) picker.findViewById(R.id.tv_title)).getText().length() > 0);
        return picker;
    }

    private static RecyclerView grid(Activity picker) {
        // The photo grid of a gallery activity.
        return (RecyclerView) picker.findViewById(R.id.recycler_photoList);
    }

    /** The grid cell at position, after a layout pass. */
    private static View cell(RecyclerView list, int position) {
        // A RecyclerView creates no child views until it is measured and laid out; an exact 600 by
        // 800 pass makes the first cells exist so findViewByPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String title(Activity activity) {
        // The header text, which shows the folder name, "Collection" or the selection count,
        // depending on mode.
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The viewer opened by a tap on the grid cell at position. */
    private ActivityController<AlbumPicActivity> viewer(Activity picker, int position) {
        // The click should start the viewer; the captured intent is then checked and used to build
        // it, because Robolectric does not start activities on its own.
        cell(grid(picker), position).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(AlbumPicActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlbumPicActivity.class, intent).setup();
    }

    // The preview --------------------------------------------------------------------------

    private ActivityController<PreviewActivity> preview(String fileName, String original) {
        // As CameraActivity.savePhotoAndPreview opens it, with the shot handed over in cachedBitmap.
        CameraUtils.cachedBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The 40 by 30 bitmap matches the photo on disk. The extras give the folder, the shown
        // file and the orginFileName, the file that is deleted with it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("dirName", storage).putExtra("fileName", fileName).putExtra("orginFileName", original);
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        // Runs work the activity posted to the main looper during setup, such as showing the photo
        // and the watermark overlay.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void previewShowsWatermarkInfoAndDeleteReturnsPath() throws Exception {
        // Both files go in the storage folder; orig.jpg is passed as orginFileName and is expected
        // to be deleted along with the shot.
        String path = photo(storage, "shot.jpg");
        String original = photo(storage, "orig.jpg");
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_MODEL, "HiCam 1");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
        // The rational 4500/1000 is 4.5, which the info dialog shows as "4.5mm"; an exposure of
        // 0.004 second is shown as 1/250.
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "4500/1000");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.saveAttributes();
        // Turns on a watermark, so the frame holds the photo and an overlay (two children) and the
        // remove-watermark button is visible.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "watermark", "5");
        PreviewActivity preview = preview("shot.jpg", "orig.jpg").get();

        ImageView image = (ImageView) preview.findViewById(R.id.iv_preview);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        FrameLayout frame = (FrameLayout) preview.findViewById(R.id.rl_preView);
        assertEquals("the watermark overlay", 2, frame.getChildCount());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.iv_right2).getVisibility());

        preview.findViewById(R.id.iv_right1).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("HiCam 1", ((TextView) info.findViewById(R.id.tv_model)).getText().toString());
        assertEquals("4.5mm", ((TextView) info.findViewById(R.id.tv_focal_length)).getText().toString());
        assertEquals("1/250", ((TextView) info.findViewById(R.id.tv_exposure)).getText().toString());
        // The EXIF date has its colons turned to slashes and is split from the time by a line
        // break.
        assertEquals("2024/05/06\n07:08:09", ((TextView) info.findViewById(R.id.tv_modified_time)).getText().toString());
        assertEquals("40", ((TextView) info.findViewById(R.id.tv_width)).getText().toString());
        assertEquals(path, ((TextView) info.findViewById(R.id.tv_path)).getText().toString());

        preview.findViewById(R.id.iv_collect).performClick();
        // One collect tap stores the shown path in the collected_pics list.
        assertEquals(Arrays.asList(path), PrefUtils.getStringList(preview, "collected_pics"));
        preview.findViewById(R.id.iv_delete).performClick();
        // Deleting needs the confirmation dialog's positive button; the test expects both files
        // gone, the collect dropped and the path returned with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertFalse(new File(path).exists());
        assertFalse(new File(original).exists());
        assertTrue(PrefUtils.getStringList(preview, "collected_pics").isEmpty());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(path, shadowOf(preview).getResultIntent().getStringExtra("photoPath"));
    }

    @Test
    public void photoCollectedEarlierOpensCollectedAndOneTapUncollectsIt() throws Exception {
        String path = photo(storage, "shot.jpg");
        // Seeded before the preview opens, so the collect icon starts in its collected state.
        PrefUtils.putStringList(RuntimeEnvironment.getApplication(), "collected_pics", Arrays.asList(path));
        PreviewActivity preview = preview("shot.jpg", null).get();
        ImageView collect = (ImageView) preview.findViewById(R.id.iv_collect);
        assertEquals(R.drawable.icon_collected, shadowOf(collect.getDrawable()).getCreatedFromResId());
        collect.performClick();
        assertTrue(PrefUtils.getStringList(preview, "collected_pics").isEmpty());
    }

    @Test
    public void previewResumedBeforeReadPermissionIsGrantedKeepsRunning() throws Exception {
        photo(storage, "shot.jpg");
        // Read access is denied after setUp granted it, to show that pause and resume without it
        // do not finish the preview.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<PreviewActivity> controller = preview("shot.jpg", null);
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void leavingPreviewSavesWithWatermarkAndExif() throws Exception {
        String path = photo(storage, "shot.jpg");
        // The hidden temporary picture carries the EXIF tags that the saved shot is expected to
        // receive.
        String tmp = photo(storage, ".alice_tmp_picture.jpg");
        ExifInterface exif = new ExifInterface(tmp);
        exif.setAttribute(ExifInterface.TAG_MAKE, "Zalvilor");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.saveAttributes();
        // With the time set to 0, a later modified time above 0 proves the file was rewritten.
        new File(path).setLastModified(0);
        // Coordinates are stored as degree, minute and second rationals: 33 + 52/60 + 7/3600 =
        // 33.8686, signed negative by the degree field.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "location_latitude", "-33/1,52/1,7/1");
        // 0 + 7/60 + 40/3600 = 0.1278; the degree field is written "-0" because a bare 0 would
        // lose the west sign.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "location_longitude", "-0/1,7/1,40/1");
        ActivityController<PreviewActivity> controller = preview("shot.jpg", "");
        PreviewActivity preview = controller.get();
        FrameLayout frame = (FrameLayout) preview.findViewById(R.id.rl_preView);
        assertEquals(2, frame.getChildCount());

        preview.findViewById(R.id.iv_back).performClick();
        // On back the overlay view is gone because it has been drawn into the bitmap; the write
        // runs asynchronously, hence the wait for finishing.
        assertEquals("the watermark is drawn into the photo", 1, frame.getChildCount());
        await(preview::isFinishing);
        assertTrue(new File(path).lastModified() > 0);
        ExifInterface saved = new ExifInterface(path);
        assertEquals("Zalvilor", saved.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("200", saved.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        // The rewritten file keeps its 40 pixel width together with the copied make and ISO tags.
        assertEquals(40, saved.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        float[] latLong = new float[2];
        assertTrue(saved.getLatLong(latLong));
        assertEquals(-33.8686, latLong[0], 0.001);
        assertEquals(-0.1278, latLong[1], 0.001);
    }

    @Test
    public void shareAndEditHandOnTheWatermarkedPhoto() throws Exception {
        String path = photo(storage, "shot.jpg");
        new File(path).setLastModified(0);
        ActivityController<PreviewActivity> controller = preview("shot.jpg", "");
        PreviewActivity preview = controller.get();
        FrameLayout frame = (FrameLayout) preview.findViewById(R.id.rl_preView);

        preview.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(path, share.getStringExtra("photoPath"));
        // Sharing leaves the watermarked bitmap in cachedBitmap, which the share screen reads.
        Bitmap handed = CameraUtils.cachedBitmap;
        assertEquals(40, handed.getWidth());
        assertEquals("the watermark is drawn in first", 1, frame.getChildCount());
        assertEquals(View.GONE, preview.findViewById(R.id.iv_right2).getVisibility());
        // The save runs in the background after sharing, so the test waits for the file's time to
        // move past 0.
        await(() -> new File(path).lastModified() > 0);

        // A pause and resume stands for coming back from the share screen before edit is tapped.
        controller.pause().resume();
        preview.findViewById(R.id.iv_edit).performClick();
        Intent edit = shadowOf(preview).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("camera", edit.getStringExtra("source"));
        // Edit is expected to hand on the same watermarked bitmap rather than a fresh one.
        assertEquals(handed, CameraUtils.cachedBitmap);
        // An OK result from the editor finishes the preview.
        shadowOf(preview).receiveResult(edit, Activity.RESULT_OK, new Intent());
        await(preview::isFinishing);
    }

    @Test
    public void removeWatermarkAsksUnlessLanguageSkipsIt() throws Exception {
        photo(storage, "shot.jpg");
        ActivityController<PreviewActivity> controller = preview("shot.jpg", "");
        PreviewActivity preview = controller.get();
        FrameLayout frame = (FrameLayout) preview.findViewById(R.id.rl_preView);
        preview.findViewById(R.id.iv_right2).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Accepting sets delete_watermark and turns showWatermark off, then opens a store page
        // whose URI ends with the app's package id.
        ask.findViewById(R.id.common_dialog_positive).performClick();
        assertEquals("Y", PrefUtils.getString(preview, "delete_watermark", "N"));
        assertEquals("N", PrefUtils.getString(preview, "showWatermark", "Y"));
        Intent store = shadowOf(preview).getNextStartedActivity();
        assertTrue(store.getData().toString().endsWith("id=com.zalvilor.android.hicamera"));
        assertEquals("kept until the return from the store", 2, frame.getChildCount());
        // Resuming after the store page is what removes the overlay and hides the button.
        controller.pause().resume();
        assertEquals(1, frame.getChildCount());
        assertEquals(View.GONE, preview.findViewById(R.id.iv_right2).getVisibility());

        // Prefs are put back and the language switched so a fresh preview again shows the overlay.
        PrefUtils.putString(preview, "showWatermark", "Y");
        PrefUtils.putString(preview, "delete_watermark", "N");
        CameraUtils.language = "th";
        PreviewActivity thai = preview("shot.jpg", "").get();
        thai.findViewById(R.id.iv_right2).performClick();
        // The latest dialog is still the first one, so in "th" the tap asks nothing and removes
        // the watermark at once while still setting delete_watermark.
        assertEquals(ask, ShadowDialog.getLatestDialog());
        assertEquals(1, ((FrameLayout) thai.findViewById(R.id.rl_preView)).getChildCount());
        assertEquals("Y", PrefUtils.getString(thai, "delete_watermark", "N"));
    }

    // The gallery --------------------------------------------------------------------------

    @Test
    public void galleryGroupsByFolderOpensOnStorageFolderAndSwitchesFolder() throws Exception {
        // Two photos in the camera folder and one in the other folder; c.jpg, written last, is the
        // newest.
        String first = photo(storage, "a.jpg");
        photo(otherFolder(), "b.jpg");
        String newest = photo(storage, "c.jpg");
        LaunchTest.grant(Manifest.permission.CAMERA);
        // The gallery is opened from the camera screen's gallery button, so the intent is the one
        // the camera really sends.
        Activity camera = LaunchTest.launch().get();
        camera.findViewById(R.id.ll_gallery).performClick();
        Intent open = shadowOf(camera).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), open.getComponent().getClassName());
        Activity picker = gallery(open);

        assertEquals("Alice", title(picker));
        // Only the two camera-folder photos appear at first, newest first.
        assertEquals(2, grid(picker).getAdapter().getItemCount());
        assertEquals(newest, ((PhotoGridAdapter) grid(picker).getAdapter()).getPhotos().get(0).path);

        picker.findViewById(R.id.iv_right1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView folders = (RecyclerView) popup.getContentView().findViewById(R.id.recycler_folder);
        // The folder popup lists the camera folder and the other folder; the other folder, with
        // one photo, is at position 1.
        assertEquals(2, folders.getAdapter().getItemCount());
        View other = cell(folders, 1);
        assertEquals("Other", ((TextView) other.findViewById(R.id.tv_folder_name)).getText().toString());
        assertEquals("1", ((TextView) other.findViewById(R.id.tv_folder_count)).getText().toString());
        other.performClick();
        // Lets the delayed work after a folder tap run, which closes the popup and loads the
        // folder.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(popup.isShowing());
        assertEquals("Other", title(picker));
        assertEquals(1, grid(picker).getAdapter().getItemCount());
        // Switching folders leaves files on disk untouched.
        assertTrue(new File(first).exists());
    }

    @Test
    public void emptyCameraFolderShowsTip() throws Exception {
        // Only the other folder has a photo, so the camera folder opens empty and shows the tip in
        // place of the grid.
        photo(otherFolder(), "b.jpg");
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        TextView tip = (TextView) picker.findViewById(R.id.tv_tips);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("No pictures in Alice", tip.getText().toString());
        assertEquals(View.GONE, grid(picker).getVisibility());
        assertEquals(0, grid(picker).getAdapter().getItemCount());

        // The placeholder (first in the popup) stands for the camera folder.
        pickFolder(picker, 1);
        // Going back to entry 0 returns to the camera folder title even though it has no photos.
        pickFolder(picker, 0);
        assertEquals("Alice", title(picker));
        pickFolder(picker, 1);
        assertEquals("Other", title(picker));
        assertEquals(1, grid(picker).getAdapter().getItemCount());
    }

    /** Opens the folder popup and taps the folder at position. */
    private static void pickFolder(Activity picker, int position) {
        // In normal mode this button opens the folder popup; in multi-select the same button
        // selects all.
        picker.findViewById(R.id.iv_right1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        cell((RecyclerView) popup.getContentView().findViewById(R.id.recycler_folder), position).performClick();
        // Same 200 ms idle as the gallery test, so the popup closes and the folder loads before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    @Test
    public void collectedInViewerShowsInCollectionAfterRestart() throws Exception {
        photo(storage, "a.jpg");
        // Written last, so b.jpg is at grid position 0 and is the photo the viewer opens.
        String liked = photo(storage, "b.jpg");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class);
        Activity picker = gallery(open);
        AlbumPicActivity viewer = viewer(picker, 0).get();
        viewer.findViewById(R.id.iv_collect).performClick();
        viewer.findViewById(R.id.iv_back).performClick();
        assertTrue(viewer.isFinishing());
        // Back in the gallery, which reloads the media library.
        photo(storage, "new.jpg");
        shadowOf(picker).receiveResult(viewer.getIntent(), Activity.RESULT_CANCELED, null);
        // The reload runs after a delay and off the main thread, so the looper is advanced and the
        // test waits for three items.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        await(() -> grid(picker).getAdapter().getItemCount() == 3);
        picker.findViewById(R.id.iv_back).performClick();
        assertTrue(picker.isFinishing());
        // The collect made in the viewer is expected to be saved once the gallery closes.
        assertEquals(Arrays.asList(liked), PrefUtils.getStringList(picker, "collected_pics"));

        // The same intent opens a second gallery, which must read the collect back from
        // preferences.
        Activity again = gallery(open);
        again.findViewById(R.id.iv_collected).performClick();
        assertEquals("Collection", title(again));
        assertEquals(1, grid(again).getAdapter().getItemCount());
        // Cells of collected photos show the collected marker.
        assertEquals(View.VISIBLE, cell(grid(again), 0).findViewById(R.id.iv_grid_collected).getVisibility());
    }

    @Test
    public void emptyCollectionShowsTip() throws Exception {
        photo(storage, "a.jpg");
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        // No photo is collected, so the collection view shows the tip and hides the grid.
        picker.findViewById(R.id.iv_collected).performClick();
        assertEquals("Collection", title(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_tips).getVisibility());
        assertEquals(View.GONE, grid(picker).getVisibility());
    }

    @Test
    public void collectionOpenedFromAnEmptyFolderShowsItsPhotos() throws Exception {
        // The only photo lives in the other folder, so the camera folder opens empty.
        String liked = photo(otherFolder(), "b.jpg");
        PrefUtils.putStringList(RuntimeEnvironment.getApplication(), "collected_pics", Arrays.asList(liked));
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        assertEquals(View.GONE, grid(picker).getVisibility());
        picker.findViewById(R.id.iv_collected).performClick();
        // The collection is not limited to the current folder; it lists the other folder's photo
        // and shows the grid again.
        assertEquals(1, grid(picker).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid(picker).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.tv_tips).getVisibility());
    }

    @Test
    public void longPressSelectAllDeleteRemovesFilesAndTheirCollects() throws Exception {
        // b.jpg is newest, so a.jpg is at position 1 and is the one long-pressed.
        String a = photo(storage, "a.jpg");
        String b = photo(storage, "b.jpg");
        PrefUtils.putStringList(RuntimeEnvironment.getApplication(), "collected_pics", Arrays.asList(a));
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        // A long press starts multi-select with that photo chosen and shows the delete button.
        assertTrue(cell(grid(picker), 1).performLongClick());
        assertEquals("1 selected", title(picker));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.iv_right2).getVisibility());
        // In multi-select this button selects every photo, taking the count from 1 to 2.
        picker.findViewById(R.id.iv_right1).performClick();
        assertEquals("2 selected", title(picker));

        // Delete runs with no confirmation dialog: files, library rows and grid items all go, and
        // the header returns to the folder title.
        picker.findViewById(R.id.iv_right2).performClick();
        assertFalse(new File(a).exists());
        assertFalse(new File(b).exists());
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertEquals(0, grid(picker).getAdapter().getItemCount());
        assertEquals("Alice", title(picker));
        assertEquals(View.GONE, picker.findViewById(R.id.iv_right2).getVisibility());
        picker.findViewById(R.id.iv_back).performClick();
        // The collect of the deleted a.jpg is expected to be gone once the gallery closes.
        assertTrue(PrefUtils.getStringList(picker, "collected_pics").isEmpty());
    }

    @Test
    public void viewerOpensAtTappedPhotoAndDeleteReturnsResult6() throws Exception {
        String a = photo(storage, "a.jpg");
        String b = photo(storage, "b.jpg");
        // Order in the grid is c, b, a, so position 1 is b.jpg.
        String c = photo(storage, "c.jpg");
        ExifInterface exif = new ExifInterface(b);
        // 0.008 second is shown as 1/125 in the info dialog.
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.saveAttributes();
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        cell(grid(picker), 1).performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        // The viewer is told which grid position was tapped and opens on that page.
        assertEquals(1, open.getIntExtra("position", -1));
        AlbumPicActivity viewer = Robolectric.buildActivity(AlbumPicActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_preview);
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(pager.getChildAt(0).findViewById(R.id.iv_album_pic));
        viewer.findViewById(R.id.iv_right1).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(b, ((TextView) info.findViewById(R.id.tv_path)).getText().toString());
        assertEquals("1/125", ((TextView) info.findViewById(R.id.tv_exposure)).getText().toString());
        viewer.findViewById(R.id.iv_share).performClick();
        assertEquals(b, shadowOf(viewer).getNextStartedActivity().getStringExtra("photoPath"));

        // Page 2 is a.jpg, the oldest; delete must act on the page on screen, not the page tapped.
        pager.setCurrentItem(2);
        viewer.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertFalse("the photo on screen (the oldest) is deleted", new File(a).exists());
        assertTrue(new File(b).exists() && new File(c).exists());
        assertTrue(viewer.isFinishing());
        // Deleting ends the viewer with result code 6 and the deleted path under delete_photopath.
        assertEquals(6, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(a, result.getStringExtra("delete_photopath"));
        // Passing that result back makes the gallery drop the photo, leaving two.
        shadowOf(picker).receiveResult(open, 6, result);
        assertEquals(2, grid(picker).getAdapter().getItemCount());
    }

    @Test
    public void viewerPageReusedForATooSmallPhotoShowsNoEarlierPhoto() throws Exception {
        File tiny = writeJpeg(new File(storage, "tiny.jpg"), 1, 1);
        // Added before the others, so the 1 by 1 photo ends up last, at page 3, behind a, b and c.
        FakeMediaStore.rows.add(0, new Object[]{tiny.getAbsolutePath(), "tiny.jpg", date++, tiny.length()});
        photo(storage, "c.jpg");
        photo(storage, "b.jpg");
        photo(storage, "a.jpg");
        AlbumPicActivity viewer = viewer(gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class)), 0).get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_preview);
        ImageView first = (ImageView) pager.getChildAt(0).findViewById(R.id.iv_album_pic);
        // Page 0 shows a.jpg; its image loads asynchronously.
        await(() -> first.getDrawable() != null);
        pager.setCurrentItem(1);
        // ViewPager keeps one page on each side by default, so at page 2 page 0 is dropped and
        // page 3 (tiny.jpg) is created.
        pager.setCurrentItem(2); // the first page's view is let go, then taken for the tiny photo
        assertEquals(pager, ((View) first.getParent()).getParent());
        // The reused view still sits in the pager but must not keep a.jpg's image when the new
        // photo is too small to show.
        assertNull(first.getDrawable());
    }

    @Test
    public void seventhEditTapShowsRatePrompt() throws Exception {
        String a = photo(storage, "a.jpg");
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        ActivityController<AlbumPicActivity> controller = viewer(picker, 0);
        AlbumPicActivity viewer = controller.get();
        // Six edit taps each open the editor on the viewed photo; pause and resume stand for
        // returning from it.
        for (int i = 1; i <= 6; i++) {
            viewer.findViewById(R.id.iv_edit).performClick();
            Intent edit = shadowOf(viewer).getNextStartedActivity();
            assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(a, edit.getStringExtra("photoPath"));
            controller.pause().resume();
        }
        viewer.findViewById(R.id.iv_edit).performClick();
        // The seventh tap starts nothing and shows the rate prompt instead.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate us", ((TextView) rate.findViewById(R.id.common_dialog_title)).getText().toString());
        // The tap count is kept as a float under clickEdit and reaches 7.
        assertEquals(7f, PrefUtils.getFloat(viewer, "clickEdit", 0f), 0f);
    }

    @Test
    public void editCountSkippedInListedLanguages() throws Exception {
        photo(storage, "a.jpg");
        // Seeded at 6, so one counted tap would reach the prompt.
        PrefUtils.putFloat(RuntimeEnvironment.getApplication(), "clickEdit", 6f);
        CameraUtils.language = "pt";
        AlbumPicActivity viewer = viewer(gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class)), 0).get();
        viewer.findViewById(R.id.iv_edit).performClick();
        // In "pt" the tap goes straight to the editor and the counter stays at 6, so the prompt is
        // never reached.
        assertEquals(EditImageActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertEquals(6f, PrefUtils.getFloat(viewer, "clickEdit", 0f), 0f);
    }

    @Test
    public void collectAfterLeavingMultiSelectIsKept() throws Exception {
        String a = photo(storage, "a.jpg");
        Activity picker = gallery(new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class));
        cell(grid(picker), 0).performLongClick();
        // Back in multi-select leaves selection mode and keeps the gallery open.
        picker.findViewById(R.id.iv_back).performClick();
        assertFalse(picker.isFinishing());
        AlbumPicActivity viewer = viewer(picker, 0).get();
        viewer.findViewById(R.id.iv_collect).performClick();
        viewer.findViewById(R.id.iv_back).performClick();
        picker.findViewById(R.id.iv_back).performClick();
        // The collect made after leaving multi-select is expected to be saved when the gallery
        // closes.
        assertEquals(Arrays.asList(a), PrefUtils.getStringList(picker, "collected_pics"));
    }
}
