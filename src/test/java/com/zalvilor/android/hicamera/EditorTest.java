/*
 * Robolectric tests that drive EditImageActivity and the crop, rotate and scrawl activities it
 * starts for result. Each editor is built either from a JPEG written under the storage folder and
 * passed by path, or from a bitmap placed in the static CameraUtils.cachedBitmap. A tool activity
 * is built from the intent the editor started, and its result is fed back with receiveResult,
 * after which the edited bitmap is read from CameraUtils.cachedBitmap. Rendering and saving finish
 * asynchronously: rendered and await poll until the preview's bitmap changes or a condition holds,
 * while layout forces a measure and layout so list items and frame sizes exist.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvilor.android.cameralib.FilterRecyclerView;
import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.EmojiSpan;
import com.zalvilor.android.hicamera.view.SnapBitmapView;
import com.zalvilor.android.hicamera.view.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePresetFilter;

import static com.zalvilor.android.hicamera.TestSupport.await;
import static com.zalvilor.android.hicamera.TestSupport.bounds;
import static com.zalvilor.android.hicamera.TestSupport.chain;
import static com.zalvilor.android.hicamera.TestSupport.field;
import static com.zalvilor.android.hicamera.TestSupport.shown;
import static com.zalvilor.android.hicamera.TestSupport.touch;
import static com.zalvilor.android.hicamera.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor, opened the ways the gallery (extra "photoPath") and the camera preview
 * (CameraUtils.cachedBitmap with source "camera") open it, and the crop, rotate and scrawl
 * screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * This is the shared application, used for the storage path and for building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantStorage() {
        LaunchTest.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // CameraUtils.cachedBitmap is static and outlives a test, so it is cleared before each
        // one; otherwise a bitmap left by an earlier test would still be there when the next
        // editor opens.
        CameraUtils.cachedBitmap = null;
    }

    @Test
    public void filterRendersItAndShowsIntensityBarWhichOriginalHides() throws Exception {
        EditImageActivity editor = openWithPath(writeSource("filter.jpg", 800, 600));
        ImageView preview = (ImageView) editor.findViewById(R.id.iv_preview);
        SeekBar bar = (SeekBar) editor.findViewById(R.id.seekbar_filter_intensity);
        FilterRecyclerView strip = (FilterRecyclerView) editor.findViewById(R.id.rcy_filter_selector);
        editor.findViewById(R.id.iv_filter).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_filter).getVisibility());
        // The intensity bar stays hidden until a real filter is picked.
        assertEquals(View.GONE, bar.getVisibility());

        // Item 2 of the strip picks a filter other than NUM101, and the bar appears at full, 100.
        rendered(preview, () -> item(strip, 2).performClick());
        FilterType picked = strip.getCurrentFilterType();
        assertNotEquals(FilterType.NUM101, picked);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());

        // Dragging to 40 sets the last preset filter's intensity to 40 / 100 = 0.4, and that
        // filter's name matches the picked FilterType.
        rendered(preview, () -> drag(bar, 40));
        List<GPUImageFilter> chain = chain(strip);
        GPUImagePresetFilter filter = (GPUImagePresetFilter) chain.get(chain.size() - 1);
        assertEquals(picked.name(), filter.getName());
        assertEquals(0.4f, filter.getIntensity(), 1e-4);

        rendered(preview, () -> item(strip, 3).performClick()); // the next filter starts at full
        assertEquals(100, bar.getProgress());
        // The chain's first element is now the newly picked preset, back at 1.0 instead of the 0.4
        // left by the drag.
        assertEquals(1f, ((GPUImagePresetFilter) chain(strip).get(0)).getIntensity(), 1e-4);

        // Item 0 is the no-filter entry: the strip reports NUM101 and the bar is hidden again.
        rendered(preview, () -> item(strip, 0).performClick());
        assertEquals(FilterType.NUM101, strip.getCurrentFilterType());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void adjustSlidersChangeTheChainAndResetClearsThem() throws Exception {
        EditImageActivity editor = openWithPath(writeSource("adjust.jpg", 800, 600));
        ImageView preview = (ImageView) editor.findViewById(R.id.iv_preview);
        FilterRecyclerView strip = (FilterRecyclerView) editor.findViewById(R.id.rcy_filter_selector);
        SeekBar vignette = (SeekBar) editor.findViewById(R.id.vignette_seekBar);
        SeekBar exposure = (SeekBar) editor.findViewById(R.id.exposure_seekBar);
        SeekBar contrast = (SeekBar) editor.findViewById(R.id.contrast_seekBar);
        editor.findViewById(R.id.iv_range).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_range).getVisibility());

        editor.findViewById(R.id.rl_range_exposure).performClick();
        assertEquals(View.VISIBLE, exposure.getVisibility());
        // Only one adjust bar shows at a time, so opening exposure hides the vignette bar.
        assertEquals(View.GONE, vignette.getVisibility());
        rendered(preview, () -> drag(exposure, 100));
        editor.findViewById(R.id.rl_range_contrast).performClick();
        rendered(preview, () -> drag(contrast, 0));
        List<GPUImageFilter> chain = chain(strip);
        // Exposure comes first and contrast second, and one more filter at the end makes three.
        assertEquals(3, chain.size());
        // The values fit a midpoint of 50: exposure (100 − 50) × 0.004 = 0.2, and contrast 1 + (0
        // − 50) × 0.004 = 0.8.
        assertEquals(0.2f, ((GPUImageExposureFilter) chain.get(0)).getExposure(), 1e-4);
        assertEquals(0.8f, ((GPUImageContrastFilter) chain.get(1)).getContrast(), 1e-4);

        // Reset is wrapped in rendered, so it must produce a new preview bitmap. It leaves one
        // filter, returns both bars to 50 and shows the vignette bar again instead of contrast.
        rendered(preview, () -> editor.findViewById(R.id.rl_range_reset).performClick());
        assertEquals(1, chain(strip).size());
        assertEquals(50, exposure.getProgress());
        assertEquals(50, contrast.getProgress());
        assertEquals(View.VISIBLE, vignette.getVisibility());
        assertEquals(View.GONE, contrast.getVisibility());
    }

    @Test
    public void squareModeFramesWithBlurMosaicOrColourAndTurnsOff() throws Exception {
        EditImageActivity editor = openWithPath(writeSource("square.jpg", 800, 600));
        ImageView background = (ImageView) editor.findViewById(R.id.iv_square_background);
        View frame = editor.findViewById(R.id.rl_preView);
        View container = editor.findViewById(R.id.ll_preView);
        RecyclerView colours = (RecyclerView) editor.findViewById(R.id.rcy_color);

        editor.findViewById(R.id.iv_square).performClick();
        // The background is built asynchronously, so await polls until the ImageView holds a
        // bitmap.
        await(() -> shown(background) != null);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_color).getVisibility());
        // Square mode makes the frame's layout params equal in width and height.
        assertEquals(frame.getLayoutParams().width, frame.getLayoutParams().height);
        assertEquals(400, shown(background).getWidth()); // the blur: half the photo

        item(colours, 2).performClick(); // mosaic
        await(() -> shown(background) != null);
        // The mosaic background is as wide as the measured container.
        assertEquals(container.getMeasuredWidth(), shown(background).getWidth());

        item(colours, 4).performClick(); // "000000"
        // A plain colour leaves no bitmap and sets a ColorDrawable background instead.
        assertNull(shown(background));
        assertEquals(Color.BLACK, ((ColorDrawable) background.getBackground()).getColor());

        item(colours, 0).performClick(); // "square" turns it off
        // Layout is forced so getWidth and getHeight reflect the params restored after square
        // mode. 4h = 3w matches the 800 × 600 photo, e.g. 600 wide and 450 high.
        layout(editor);
        assertEquals(4 * frame.getHeight(), 3 * frame.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, editor.findViewById(R.id.iv_preview).getLayoutParams().width);
    }

    @Test
    public void typedTextWithEmojiGoesOnTheCanvasAndComesBackToEdit() {
        EditImageActivity editor = openFromCamera(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        EditText field = (EditText) editor.findViewById(R.id.ed_snap);
        ViewGroup words = (ViewGroup) editor.findViewById(R.id.rl_snap);
        editor.findViewById(R.id.iv_text).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        // The typed text and the chosen emoji are combined in the field before it is committed.
        field.append("Hi ");
        editor.findViewById(R.id.iv_emoji).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_emoji_templte).getVisibility());
        RecyclerView grid = (RecyclerView) editor.findViewById(R.id.emoji_recyclerview);
        // The holder is created and bound directly at position 4 instead of through layout, so the
        // click reaches the adapter's listener for that item.
        RecyclerView.ViewHolder emoji = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(emoji, 4);
        emoji.itemView.performClick();
        // iv_right commits the text: the field hides, and one word view is added to rl_snap, a
        // ViewGroup holding the text first and its remove control second.
        editor.findViewById(R.id.iv_right).performClick();

        assertEquals(View.GONE, field.getVisibility());
        assertEquals(1, words.getChildCount());
        TextView word = (TextView) ((ViewGroup) words.getChildAt(0)).getChildAt(0);
        // The emoji is kept in the text as its bracketed token, with exactly one EmojiSpan over
        // it.
        assertEquals("Hi [hawk_4_hawk]", word.getText().toString());
        assertEquals(1, ((Spanned) word.getText()).getSpans(0, word.length(), EmojiSpan.class).length);

        // Tapping the word takes it off the canvas and puts its text back in the field for
        // editing.
        word.performClick();
        assertEquals(0, words.getChildCount());
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("Hi [hawk_4_hawk]", field.getText().toString());
        // IME done commits the text the same way iv_right does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, words.getChildCount());
        ((ViewGroup) words.getChildAt(0)).getChildAt(1).performClick(); // its remove control
        assertEquals(0, words.getChildCount());
    }

    @Test
    public void stickerTabsAddStickersThatMoveAndComeOff() throws Exception {
        EditImageActivity editor = openWithPath(writeSource("sticker.jpg", 800, 600));
        SnapBitmapView layer = (SnapBitmapView) editor.findViewById(R.id.rl_snapBitmap);
        editor.findViewById(R.id.iv_sticker).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_sticker).getVisibility());
        // Layout lets the sticker pages' grids create their item holders.
        layout(editor);
        // Item 0 of StickerFragment2's grid adds a sticker and makes the layer visible.
        item(stickerGrid(editor, StickerFragment2.class), 0).performClick();
        assertEquals(View.VISIBLE, layer.getVisibility());
        ((TabLayout) editor.findViewById(R.id.tab_sticker)).getTabAt(1).select();
        layout(editor);
        // After tab 1 is selected, StickerFragment's item 3 is tapped through the iv_helloween
        // image inside it.
        item(stickerGrid(editor, StickerFragment.class), 3).findViewById(R.id.iv_helloween).performClick();
        // The layer's private stickers list is read by reflection, and index 1 is the sticker
        // added second.
        List<StickerView> stickers = field(layer, "stickers");
        assertEquals(2, stickers.size());

        StickerView top = stickers.get(1);
        // The bitmap's centre, mapped through the sticker's matrix, gives its position on the
        // layer; a drag starting there must shift it by exactly (10, 20).
        float[] centre = map(top, 0.5f, 0.5f);
        touch(layer, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        touch(layer, MotionEvent.ACTION_MOVE, centre[0] + 10, centre[1] + 20);
        touch(layer, MotionEvent.ACTION_UP, centre[0] + 10, centre[1] + 20);
        float[] moved = map(top, 0.5f, 0.5f);
        assertEquals(centre[0] + 10, moved[0], 0.01);
        assertEquals(centre[1] + 20, moved[1], 0.01);

        // (1, 0) maps the bitmap's top-right corner onto the layer. A tap there removes that
        // sticker and leaves the first one.
        float[] corner = map(top, 1, 0);
        touch(layer, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(layer, MotionEvent.ACTION_UP, corner[0], corner[1]);
        assertEquals(1, stickers.size());
        assertFalse(stickers.contains(top));
    }

    @Test
    public void rotateReturnsTheBitmapTurnedNinetyDegrees() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        EditImageActivity editor = openFromCamera(photo);
        // A 400 × 300 bitmap turned right comes back 300 × 400, and the editor shows that very
        // object.
        Bitmap turned = rotate(editor, R.id.iv_rotate_right);
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertSame(turned, shown((ImageView) editor.findViewById(R.id.iv_preview)));
        layout(editor);
        View frame = editor.findViewById(R.id.rl_preView);
        // 3h = 4w within 4 px means the frame now follows the portrait shape, e.g. 300 wide and
        // 400 high.
        assertEquals(3 * frame.getHeight(), 4 * frame.getWidth(), 4);
    }

    @Test
    public void rotateConfirmedWithoutTurnOrWithAFlipRecyclesNoBitmapStillInUse() throws Exception {
        // Decoded from its path, then handed back unturned, also after a filter: still on screen.
        EditImageActivity editor = openWithPath(writeSource("still.jpg", 400, 300));
        ImageView preview = (ImageView) editor.findViewById(R.id.iv_preview);
        // Button 0 confirms without turning, so the bitmap handed back is the preview's own and
        // must not be recycled.
        assertSame(shown(preview), rotate(editor, 0));
        assertFalse(shown(preview).isRecycled());
        editor.findViewById(R.id.iv_filter).performClick();
        FilterRecyclerView strip = (FilterRecyclerView) editor.findViewById(R.id.rcy_filter_selector);
        // A filter render first puts a new bitmap in the preview, and an unturned confirm must
        // still hand back that bitmap unrecycled.
        rendered(preview, () -> item(strip, 2).performClick());
        assertSame(shown(preview), rotate(editor, 0));
        assertFalse(shown(preview).isRecycled());

        // From the camera, flipped upside down only: the preview's bitmap is still the caller's.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A vertical flip keeps the 400 px width, and the caller's bitmap passed through
        // cachedBitmap stays unrecycled.
        Bitmap flipped = rotate(openFromCamera(photo), R.id.tv_filp_vertical);
        assertEquals(400, flipped.getWidth());
        assertFalse(photo.isRecycled());
    }

    @Test
    public void cropReturnsASquareWithOneToOneAndSixteenByNineWithThat() throws Exception {
        EditImageActivity editor = openWithPath(writeSource("crop.jpg", 800, 600));
        Bitmap square = crop(editor, R.id.tv_crop11);
        assertEquals(square.getWidth(), square.getHeight());
        // One to one gives a square smaller than 600, the photo's shorter side.
        assertTrue(square.getWidth() < 600);

        Bitmap wide = crop(editor, R.id.tv_crop169);
        // The second crop starts from the editor as the first crop left it, so it must come out
        // 16:9 within 0.03 and narrower than the square.
        assertEquals(16f / 9f, (float) wide.getWidth() / wide.getHeight(), 0.03f);
        assertTrue(wide.getWidth() < square.getWidth());
    }

    @Test
    public void scrawlReturnsTheSourceSizeAndClearEmptiesTheStrokes() throws Exception {
        EditImageActivity editor = openFromCamera(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        editor.findViewById(R.id.iv_scrawl).performClick();
        // iv_scrawl starts GraffitiActivity for result, and that activity is built from the
        // started intent.
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        GraffitiActivity graffiti = Robolectric.buildActivity(GraffitiActivity.class, open).setup().get();
        View pad = graffiti.findViewById(R.id.gv_fraffiti);
        // The pad's private strokes list is read by reflection, and stroke() adds one entry to it
        // each time.
        List<?> strokes = field(pad, "strokes");

        item((RecyclerView) graffiti.findViewById(R.id.rcy_color), 2).performClick(); // "000000"
        assertEquals(Color.BLACK, ((ColorDrawable) graffiti.findViewById(R.id.iv_choosed_color).getBackground()).getColor());
        // Size 5 must show its selected icon.
        graffiti.findViewById(R.id.iv_size5).performClick();
        assertEquals(R.drawable.icon_storke4_selected,
                shadowOf(((ImageView) graffiti.findViewById(R.id.iv_size5)).getDrawable()).getCreatedFromResId());
        stroke(pad);
        stroke(pad);
        assertEquals(2, strokes.size());
        // Clear empties the strokes list.
        graffiti.findViewById(R.id.iv_clear).performClick();
        assertEquals(0, strokes.size());

        stroke(pad);
        // iv_right1 finishes with RESULT_OK and leaves a bitmap of the source size, 400 × 300, in
        // cachedBitmap.
        graffiti.findViewById(R.id.iv_right1).performClick();
        assertTrue(graffiti.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(graffiti).getResultCode());
        assertEquals(400, CameraUtils.cachedBitmap.getWidth());
        assertEquals(300, CameraUtils.cachedBitmap.getHeight());
    }

    @Test
    public void saveWritesTheFramedJpegNextToTheOriginalAndUnsavedBackAsks() throws Exception {
        String original = writeSource("album/save.jpg", 800, 600); // not the storage folder itself
        EditImageActivity editor = openWithPath(original);
        editor.findViewById(R.id.iv_square).performClick();
        // Square mode is on, with its background drawn, before the back presses.
        await(() -> shown((ImageView) editor.findViewById(R.id.iv_square_background)) != null);

        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // closes the panel
        // The second back, with no panel open and nothing saved, shows the CommonDialog asking to
        // save.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog);
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.warn_to_save_title),
                ((TextView) dialog.findViewById(R.id.common_dialog_title)).getText().toString());
        // Negative dismisses the dialog and keeps the editor open.
        dialog.findViewById(R.id.common_dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        // iv_right1 saves in the background and then starts ShareActivity with the new file in
        // photoPath.
        editor.findViewById(R.id.iv_right1).performClick();
        Intent[] share = new Intent[1];
        await(() -> (share[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        File saved = new File(share[0].getStringExtra("photoPath"));
        // The file is saved beside the original in the album subfolder, under a different name.
        assertEquals(new File(original).getParent(), saved.getParent());
        assertNotEquals(new File(original).getName(), saved.getName());
        BitmapFactory.Options jpeg = bounds(saved);
        byte[] head = new byte[3];
        try (java.io.FileInputStream in = new java.io.FileInputStream(saved)) {
            assertEquals(3, in.read(head));
        }
        assertEquals("ffd8ff", String.format("%02x%02x%02x", head[0], head[1], head[2])); // a JPEG
        assertEquals(800, jpeg.outWidth);
        // 800 × 800 is the 800 × 600 photo framed square on its longer side.
        assertEquals(800, jpeg.outHeight);

        editor.findViewById(R.id.iv_back).performClick(); // saved: leaves without asking
        assertTrue(editor.isFinishing());
    }

    @Test
    public void missingImageCancelledToolAndFailedSaveLeaveThingsAsTheyWere() throws Exception {
        // With neither photoPath nor source set, the editor finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(EditImageActivity.class, new Intent(app, EditImageActivity.class))
                .setup().get().isFinishing());

        String path = writeSource("gone/photo.jpg", 400, 300);
        EditImageActivity editor = openWithPath(path);
        Bitmap photo = shown((ImageView) editor.findViewById(R.id.iv_preview));
        // iv_crop starts CropActivity for result, and back on that screen cancels it.
        editor.findViewById(R.id.iv_crop).performClick();
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, open).setup().get();
        crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // The cancel leaves the preview's photo in cachedBitmap, and after the canceled result the
        // preview still shows the same object.
        assertSame(photo, CameraUtils.cachedBitmap);
        shadowOf(editor).receiveResult(open, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(photo, shown((ImageView) editor.findViewById(R.id.iv_preview)));

        // Deleting the file and its folder makes the save fail.
        assertTrue(new File(path).delete() && new File(path).getParentFile().delete());
        View save = editor.findViewById(R.id.iv_right1);
        // This drains the crop screen's intent, so the later assertNull sees only what the failed
        // save starts.
        shadowOf(editor).getNextStartedActivity(); // the crop screen
        save.performClick();
        // The save button is disabled while saving, so its return to enabled marks the end of the
        // attempt.
        await(() -> save.isEnabled());
        // A failed save shows the save_failed toast and starts no activity.
        assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private String writeSource(String name, int width, int height) throws Exception {
        // name may include a subfolder, e.g. album/save.jpg, and writeJpeg is given the full path
        // under the storage folder.
        String path = CameraUtils.getStoragePath(app) + name;
        writeJpeg(new File(path), width, height);
        return path;
    }

    /** The gallery's way (AlbumPicActivity): only the path, no cached bitmap. */
    private EditImageActivity openWithPath(String path) {
        Intent intent = new Intent(app, EditImageActivity.class).putExtra("photoPath", path);
        // setup takes the activity through create, start and resume, so its views exist for the
        // test.
        return Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
    }

    /** The camera preview's way (PreviewActivity): the bitmap in CameraUtils.cachedBitmap. */
    private EditImageActivity openFromCamera(Bitmap bitmap) {
        // The bitmap is set before the activity is built, so the editor can find it when it opens.
        CameraUtils.cachedBitmap = bitmap;
        Intent intent = new Intent(app, EditImageActivity.class).putExtra("source", "camera");
        return Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
    }

    /** Opens the rotate screen from the editor, taps the button (0: none), confirms and hands back. */
    private Bitmap rotate(EditImageActivity editor, int button) {
        editor.findViewById(R.id.iv_rotate).performClick();
        // Pops the editor's request; its intent both builds the tool and is passed back to
        // receiveResult.
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RotatePicActivity.class.getName(), open.getComponent().getClassName());
        RotatePicActivity rotate = Robolectric.buildActivity(RotatePicActivity.class, open).setup().get();
        if (button != 0) {
            rotate.findViewById(button).performClick();
            // The tap gets 600 ms of main-looper time before the screen is confirmed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        rotate.findViewById(R.id.iv_certen).performClick();
        assertTrue(rotate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
        // The tool's result intent is handed to the editor as if the system returned it, and the
        // 300 ms idle that follows lets the editor apply it.
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(rotate).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The result of the round trip is read back from the static cachedBitmap.
        return CameraUtils.cachedBitmap;
    }

    /** Opens the crop screen from the editor, crops with the ratio and hands the result back. */
    private Bitmap crop(EditImageActivity editor, int ratio) {
        editor.findViewById(R.id.iv_crop).performClick();
        Intent open = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), open.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, open).setup().get();
        crop.findViewById(ratio).performClick();
        crop.findViewById(R.id.iv_right1).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(editor).receiveResult(open, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return CameraUtils.cachedBitmap;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int w = CameraUtils.getScreenSize(activity).x;
        int h = CameraUtils.getScreenSize(activity).y;
        // Measures the whole window at exactly the screen size and lays it out, so views report
        // sizes and RecyclerViews bind their visible items; the idle then runs whatever the layout
        // posted.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The laid-out item view at the adapter position. */
    private static View item(RecyclerView list, int position) {
        // Lays out the activity first, since holders exist only for laid-out items, and the assert
        // message names the missing position.
        layout((Activity) list.getContext());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no item " + position, holder);
        return holder.itemView;
    }

    private static RecyclerView stickerGrid(EditImageActivity editor, Class<? extends Fragment> page) {
        // Pages are looked up by class among the activity's fragments, and a page that is not
        // there fails with its class name.
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler_sticker);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** A user's drag on the seek bar that ends at progress. */
    private static void drag(SeekBar bar, int progress) {
        // Calling the listener's start and stop around setProgress means a listener that acts on
        // either callback runs as it would for a finger drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Runs the action and waits until the preview shows a new render. */
    private static void rendered(ImageView preview, Runnable action) throws Exception {
        Bitmap before = shown(preview);
        action.run();
        // Bitmaps are compared by identity, so the action must make the preview hold a different
        // Bitmap object.
        await(() -> shown(preview) != before);
    }

    private static void stroke(View pad) {
        // One stroke is a down, one move and an up at fixed points inside the pad.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 50);
        touch(pad, MotionEvent.ACTION_UP, 90, 70);
    }

    /** Where the point (fx, fy) of the sticker's bitmap lies on the layer. */
    private static float[] map(StickerView sticker, float fx, float fy) {
        // fx and fy are fractions of the bitmap's size, e.g. (0.5, 0.5) is the centre, and
        // mapPoints writes the layer coordinates back into p.
        float[] p = {fx * sticker.getBitmap().getWidth(), fy * sticker.getBitmap().getHeight()};
        new Matrix(sticker.getMatrix()).mapPoints(p);
        return p;
    }
}
