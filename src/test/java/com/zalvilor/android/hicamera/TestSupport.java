/*
 * Waits for background work while letting main-thread work run, drives views with touches, and
 * reads what a test checks: private fields, the filters inside a filter group, the bitmap an
 * ImageView shows and the size of an image file. It also writes plain JPEGs for tests that load
 * pictures from disk. The helpers keep no state, so they can be called in any order. Only await
 * blocks, and it is the only one that lets posted main-thread work run. Both chain overloads
 * expect a GPUImageFilterGroup and throw ClassCastException for any other filter.
 */
package com.zalvilor.android.hicamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.FilterRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

import static org.robolectric.Shadows.shadowOf;

/** The small helpers the test classes share. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Polls `done`, running the main looper's due tasks (its clock stays put) and giving the worker
     * threads 20 ms between polls, for about 5 s; fails with "timed out" if it never holds.
     */
    static void await(Callable<Boolean> done) throws Exception {
        // 250 polls with a 20 ms sleep give the limit of about 5 s; a slow done check makes it
        // longer.
        for (int i = 0; i < 250; i++) {
            if (done.call()) {
                return;
            }
            // Runs work the workers posted to the main thread, such as result callbacks, which
            // would otherwise stay queued while this thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last check after the final sleep, so a condition that became true during it still
        // passes.
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Dispatches a one-finger touch event of the action at (x, y) to the view. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime; a gesture needs one call per
        // action (down, move, up), in order.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The value of the owner's private field `name` (declared in the owner's own class). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException; the cast to T is unchecked, so a wrong type
        // fails where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The filters of a filter group, in order. */
    static List<GPUImageFilter> chain(GPUImageFilter group) {
        return ((GPUImageFilterGroup) group).getFilters();
    }

    /** The filters of the strip's current filter group, in order. */
    static List<GPUImageFilter> chain(FilterRecyclerView strip) {
        return chain(strip.getFilters());
    }

    /** The bitmap the view shows, or null if it shows no bitmap. */
    static Bitmap shown(ImageView view) {
        // Also null when there is no drawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Writes a blank width x height JPEG (quality 90) to file, creating its folder; returns file. */
    static File writeJpeg(File file, int width, int height) throws IOException {
        // getParentFile is null for a bare file name, so file needs a parent folder; mkdirs
        // returning false for an existing folder is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The image file's size (outWidth, outHeight) as BitmapFactory reads it, without decoding pixels. */
    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns null and only fills in the size fields,
        // so no pixel memory is allocated.
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }
}
