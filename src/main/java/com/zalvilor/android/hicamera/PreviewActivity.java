/*
 * Shows one saved photo, read from dirPath plus fileName, with a watermark overlay and buttons to
 * collect, share, edit, delete and view EXIF details. initViews reads the intent extras and asks
 * for read permission. onPermissionGranted then loads a sampled bitmap, wires the buttons and,
 * once layout has run, adds the overlay. The share, edit and exit paths call applyWatermark to
 * draw the overlay into the bitmap, then saveEditedImage writes the file and copyExifAndFinish
 * copies capture metadata into it. Deleting goes from a confirm dialog through a write-permission
 * request to the REQUEST_DELETE_CODE branch. The bitmap passes to other screens through
 * CameraUtils.cachedBitmap.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.zalvilor.android.cameralib.BitmapUtils;
import com.zalvilor.android.cameralib.ExifUtils;
import com.zalvilor.android.cameralib.MediaScanNotifier;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.Logger;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * Clicks on its own buttons arrive in onClick. The permission callbacks, toolbar helper, progress
 * hiding and the analytics field are inherited, since this class does not declare them.
 */
public class PreviewActivity extends BaseActivity implements OnClickListener {
    /**
     * Pixel size of the sampled bitmap, set in onPermissionGranted and passed to
     * CameraUtils.fitAspectLayout so the preview area keeps the photo's aspect ratio.
     */
    private int imageWidth;
    private int imageHeight;
    private LinearLayout previewLayout;
    private ImageView previewImage;

    /**
     * Shared by the share and edit screens, so onActivityResult treats a successful return from
     * either one the same way.
     */
    private static final int REQUEST_EDIT_CODE = 12;
    /**
     * Used as a permission request code, not an activity request code: onPermissionGranted deletes
     * under it and onPermissionDenied shows a failure toast.
     */
    private static final int REQUEST_DELETE_CODE = 22;

    /**
     * Final and set from a constant, so it is a compile-time constant and can serve as a case
     * label in onPermissionGranted; it marks the read-storage request made in initViews.
     */
    private final int permissionRequestCode = 3;


    /**
     * This activity, kept as a field so anonymous listeners and runnables can reach it;
     * confirmDelete casts it back to Activity for the permission request.
     */
    private Context context = null;

    /**
     * Message.what is 0 by default, so a message sent without a what value lands in the failure
     * branch of handleWallpaperResult.
     */
    private static final int WALLPAPER_FAIL = 0;
    private static final int WALLPAPER_SUCCESS = 100;

    /**
     * The photo being shown and edited. It starts as CameraUtils.cachedBitmap, is replaced by the
     * sampled file load after permission, gets the watermark drawn into it by applyWatermark, and
     * is recycled 200 ms after finishing on the exit paths.
     */
    private Bitmap bitmap = null;

    /**
     * Mirrors whether dirPath plus fileName is in the "collected_pics" list; onClick flips it and
     * the delete branch uses it to drop the entry.
     */
    private boolean collected = false;

    /**
     * Joined to fileName by plain string concatenation throughout, so it must end with a path
     * separator for the joined path to name the file.
     */
    private String dirPath;
    private String fileName;
    private FrameLayout previewContainer;
    /**
     * The overlay view, or null when none is on screen. applyWatermark only draws when it is
     * non-null and then clears it, so the mark is drawn into the bitmap at most once.
     */
    private ImageView watermarkView = null;
    /**
     * Set by the save callback; after that, saveEditedImage writes nothing more and only finishes
     * when asked to exit.
     */
    private boolean saveCompleted = false;
    /**
     * A second file name, resolved against the storage path, that the delete branch also removes;
     * read from the extra key spelled "orginFileName".
     */
    private String originFileName = null;
    /**
     * The iv_right2 view, looked up only in onPermissionGranted, so it stays null until read
     * permission is granted.
     */
    private ImageView removeMarkButton;
    /**
     * Set when the user accepts the removal dialog; the next onResume consumes it by hiding the
     * button and dropping the overlay.
     */
    private boolean watermarkRemoved = false;
    private boolean firstResume = true;
    /**
     * Makes exitPreview run only once, so a back press together with a toolbar tap or an activity
     * result cannot save or finish twice.
     */
    private boolean exiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "PreviewActivity";
        setContentView(R.layout.activity_preview);
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The key is spelled "orginFileName" and must match the extra the caller sets.
        originFileName = getIntent().getStringExtra("orginFileName");
        TitleBar titleBar = getToolbarHelper();
        titleBar.setLeftButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPreview(false);
            }
        }, R.drawable.icon_goback);
        titleBar.setBackgroundColorRes(R.color.recyclerview_background);
        // A first value only; once permission is granted, onPermissionGranted replaces it with a
        // fresh sampled load of the file.
        bitmap = CameraUtils.cachedBitmap;
        dirPath = getIntent().getStringExtra("dirName");
        fileName = getIntent().getStringExtra("fileName");

        // Both extras are needed to build the path. If either is missing or empty, the activity
        // finishes without asking for permission or loading anything.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(dirPath)) {
            // The photo is loaded only when the grant arrives in onPermissionGranted with
            // permissionRequestCode. onPermissionDenied has no case for this code, so after a
            // denial no photo is shown.
            requestPermissionsIfNeeded(this, permissionRequestCode,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                    , "permission_sdcard_is_first_request"
                    , context.getString(R.string.request_permission_title)
                    , context.getString(R.string.request_gallery_permission));
        } else {
            finish();
        }

    }

    /**
     * Shown from the edit button when the stored edit count is exactly 6. Declining leads to the
     * feedback dialog; accepting opens RateDialog with the "camera" source.
     */
    private void showRateDialog() {
        final CommonDialog dialog = new CommonDialog(PreviewActivity.this);
        dialog.setTitleText(getString(R.string.dialog_first_rate_title));
        dialog.setMessageText(getString(R.string.dialog_first_rate_content));
        dialog.setNegativeButton(getString(R.string.dialog_first_rate_cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showFeedbackDialog();


            }
        });
        dialog.setPositiveButton(getString(R.string.dialog_first_rate_confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                RateDialog rateDialog =
                        new RateDialog(PreviewActivity.this.context);
                rateDialog.showRateDialog(PreviewActivity.this.context, "camera");
            }
        });
        dialog.show();
    }

    /**
     * Cancelling stores "hasShow" as "Y" in preferences; confirming opens the feedback library's
     * activity. Either button dismisses the dialog first.
     */
    private void showFeedbackDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleText(getString(R.string.dialog_feedback_title));
        dialog.setNegativeButton(getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.putString(context, "hasShow", "Y");
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FeedbackAPI.openFeedbackActivity(PreviewActivity.this.context);
            }
        });

        dialog.show();
    }


    /**
     * Accepting sets "showWatermark" to "N" and "delete_watermark" to "Y", so later previews skip
     * the overlay, then opens the app's store page. The overlay now on screen is removed only when
     * onResume sees watermarkRemoved.
     */
    private void showRemoveWatermarkDialog() {
        MobclickAgent.onEvent(this, "remove_water_mark");
        analytics.logEvent("remove_water_mark", null);
        final CommonDialog dialog = new CommonDialog(this, false);
        dialog.setTitleText(getResources().getString(R.string.remove_the_watermark), "#757575");
        dialog.setMessageText(getResources().getString(R.string.remove_watermark_dialog_content), "#757575");
        dialog.setExtraViewVisibility(View.GONE);
        dialog.setNegativeButton(getResources().getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.dialog_second_rate_confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrefUtils.putString(context, "showWatermark", "N");
                PrefUtils.putString(context, "delete_watermark", "Y");
                watermarkRemoved = true;
                CameraUtils.openAppInStore(context, getPackageName());
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Share and edit are disabled before either one starts another activity; coming back
        // re-enables them.
        setShareEditEnabled(true);
        if (watermarkRemoved) {
            removeMarkButton.setVisibility(View.GONE);
            watermarkRemoved = false;
            if (watermarkView != null) {
                previewContainer.removeView(watermarkView);
                watermarkView = null;
            }
        }
        // The first resume is skipped because the overlay is created later, after permission is
        // granted and the layout is posted. On later resumes a missing overlay means it was baked
        // in or removed, so the remove button is hidden; until permission is granted there is no
        // button yet.
        if (!firstResume && watermarkView == null && removeMarkButton != null) {
            removeMarkButton.setVisibility(View.GONE);
        }
        firstResume = false;
    }

    /**
     * Looks both views up each call, so it needs the content view set by initLayout.
     */
    private void setShareEditEnabled(boolean isEnabled) {
        findViewById(R.id.iv_share).setEnabled(isEnabled);
        findViewById(R.id.iv_edit).setEnabled(isEnabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_collect:
                // Each tap flips the flag and the icon, then rewrites the stored list; only adding
                // shows a toast and logs an event.
                if (collected) {
                    collected = false;
                    ((ImageView) findViewById(R.id.iv_collect)).setImageResource(R.drawable.icon_uncollected);
                    removeFromCollection();
                } else {
                    MobclickAgent.onEvent(this, "btn_collected");
                    analytics.logEvent("btn_collected", null);
                    collected = true;
                    ((ImageView) findViewById(R.id.iv_collect)).setImageResource(R.drawable.icon_collected);
                    addToCollection();
                    Toast.makeText(PreviewActivity.this,
                            getResources().getString(R.string.sucess_collect), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_share:
                // Share flow: disable both buttons, draw the mark into the bitmap, save without
                // exiting, then hand the path and the cached bitmap to ShareActivity. The remove
                // button is hidden because the overlay no longer exists once it is drawn in.
                setShareEditEnabled(false);
                applyWatermark();
                saveEditedImage(false);
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("photoPath", dirPath + fileName);
                CameraUtils.cachedBitmap = bitmap;
                intent.putExtra("source", "camera");
                startActivityForResult(intent, REQUEST_EDIT_CODE);
                removeMarkButton.setVisibility(View.GONE);
                break;
            case R.id.iv_edit:
                // A per-install count of edit taps, stored as a float under "clickEdit".
                float clickCount = PrefUtils.getFloat(this, "clickEdit", 0.0f);
                // For these four language codes, edit opens directly; the count is neither read
                // for the dialog nor increased.
                switch (CameraUtils.language) {
                    case "fr":
                    case "in":
                    case "pt":
                    case "th": {
                        setShareEditEnabled(false);
                        applyWatermark();
                        saveEditedImage(false);
                        MobclickAgent.onEvent(context, "btn_edit");
                        analytics.logEvent("btn_edit", null);
                        Intent intent2 = new Intent(context, EditImageActivity.class);
                        intent2.putExtra("source", "camera");
                        CameraUtils.cachedBitmap = bitmap;
                        startActivityForResult(intent2, REQUEST_EDIT_CODE);
                        removeMarkButton.setVisibility(View.GONE);
                        break;
                    }
                    default:
                        // Only a stored count of exactly 6 shows the rate dialog instead of the
                        // editor. Trace: counts 0 to 5 open the editor and become 1 to 6; the
                        // seventh tap sees 6, shows the dialog and stores 7; from then on the
                        // editor opens every time.
                        if (clickCount == 6f) {
                            showRateDialog();

                        } else {
                            setShareEditEnabled(false);
                            applyWatermark();
                            saveEditedImage(false);
                            MobclickAgent.onEvent(context, "btn_edit");
                            analytics.logEvent("btn_edit", null);
                            Intent intent2 = new Intent(context, EditImageActivity.class);
                            intent2.putExtra("source", "camera");
                            CameraUtils.cachedBitmap = bitmap;
                            startActivityForResult(intent2, REQUEST_EDIT_CODE);
                            removeMarkButton.setVisibility(View.GONE);


                        }
                        // Stops counting at 7, so the value stays at 7 and the dialog cannot come
                        // back.
                        if (clickCount <= 6f) {
                            PrefUtils.putFloat(this, "clickEdit", clickCount + 1);
                        }
                        break;
                }
                break;
            case R.id.iv_delete:
                confirmDelete();
                break;
            case R.id.iv_right1:
                showPhotoInfoDialog();
                MobclickAgent.onEvent(this, "preview_photo_info");
                analytics.logEvent("preview_photo_info", null);
                break;
            case R.id.iv_right2:
                toggleWatermark();
                break;
        }
    }

    /**
     * Holds the activity weakly, so a queued message does not keep a finished activity in memory;
     * a message that arrives after it is collected is dropped.
     */
    static class PreviewHandler extends Handler {
        private final WeakReference<PreviewActivity> wActivity;

        PreviewHandler(PreviewActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewActivity activity = wActivity.get();
            if (activity != null) {
                activity.handleWallpaperResult(msg);
            }
        }
    }

    /**
     * Always hides the progress indicator; only the two known codes show a toast, and any other
     * code just hides progress.
     */
    private void handleWallpaperResult(Message msg) {
        hideProgress();
        switch (msg.what) {
            case WALLPAPER_FAIL:
                Toast.makeText(PreviewActivity.this,
                        getResources().getString(R.string.set_pic_wall_paper_fail), Toast.LENGTH_SHORT).show();
                break;
            case WALLPAPER_SUCCESS:
                Toast.makeText(PreviewActivity.this,
                        getResources().getString(R.string.set_pic_wall_paper_sucess), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a cancelable dialog that taps outside do not close, fills it from an EXIF map and
     * shows it. If reading the EXIF throws IOException, a toast appears and the dialog is not
     * shown.
     */
    private void showPhotoInfoDialog() {
        final Dialog dialog = new Dialog(PreviewActivity.this, R.style.Dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View view = View.inflate(PreviewActivity.this, R.layout.layout_photo_info, null);
        view.findViewById(R.id.tv_photo_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        Display display = getWindowManager().getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog takes 80 percent of the display width, cast down to int: a 1080 px wide
        // display gives 864 px.
        lp.width = (int) (display.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);
        try {
            Map<String, String> map;
            if (new File(dirPath + fileName).exists()) {
                map = ExifUtils.getExifInfo(dirPath + fileName);


            } else {
                // The saved file is missing; fall back to the temporary capture and the stored location
                map = ExifUtils.getExifInfo(dirPath + ".alice_tmp_picture.jpg");

                String latitude = PrefUtils.getString(context, "location_latitude", "");
                String longitude = PrefUtils.getString(context, "location_longitude", "");
                if (!"".equals(latitude) && !"".equals(longitude)) {
                    // Each coordinate gets its hemisphere from its sign, a leading minus giving S
                    // or W, and is stored with a leading space.
                    map.put("location_latitude", " " + ExifUtils.formatCoordinate(latitude, latitude.startsWith("-") ? "S" : "N"));
                    map.put("location_longitude", " " + ExifUtils.formatCoordinate(longitude, longitude.startsWith("-") ? "W" : "E"));
                }
            }
            try {
                // The time comes in EXIF colon form, is reparsed and written with slashes, and the
                // space becomes a newline so date and time sit on two lines. A parse failure
                // leaves the field blank.
                String exifTime = map.get("modified_time");
                Date date = AppHelper.parseDate(exifTime, "yyyy:MM:dd HH:mm:ss");
                exifTime = AppHelper.formatDate(date, "yyyy/MM/dd HH:mm:ss");
                ((TextView) view.findViewById(R.id.tv_modified_time)).setText(exifTime.replace(" ", "\n"));
            } catch (ParseException e) {
                ((TextView) view.findViewById(R.id.tv_modified_time)).setText("");
            }
            // A value of exactly "0.0" is taken as no location, and the view keeps its layout
            // text.
            if (!"0.0".equals(map.get("location_latitude"))) {
                ((TextView) view.findViewById(R.id.tv_location_latitude)).setText(map.get("location_latitude"));
            }
            if (!"0.0".equals(map.get("location_longitude"))) {
                ((TextView) view.findViewById(R.id.tv_location_longitude)).setText(map.get("location_longitude"));
            }
            ((TextView) view.findViewById(R.id.tv_width)).setText(map.get("width"));
            ((TextView) view.findViewById(R.id.tv_height)).setText(map.get("height"));
            ((TextView) view.findViewById(R.id.tv_maker)).setText(map.get("maker"));
            ((TextView) view.findViewById(R.id.tv_model)).setText(map.get("model"));
            String flash = map.get("flash");
            // Any flash value other than empty or "0" shows as on.
            if (!TextUtils.isEmpty(flash) && !"0".equals(flash)) {
                ((TextView) view.findViewById(R.id.tv_falsh)).setText(getResources().getString(R.string.flash_open));
            } else {
                ((TextView) view.findViewById(R.id.tv_falsh)).setText(getResources().getString(R.string.flash_close));
            }
            String focalLength = map.get("focal_length");
            // An EXIF focal length such as "4730/1000" is shown as the quotient with at most one
            // decimal: 4.73 becomes "4.7mm", and "50/1" gives 50.0, shown as "50.0mm".
            if (!TextUtils.isEmpty(focalLength) && focalLength.contains("/")) {
                String[] rational = focalLength.split("/");
                focalLength = String.valueOf(Float.parseFloat(rational[0]) / Float.parseFloat(rational[1]));
                if (focalLength.length() > 3) {
                    ((TextView) view.findViewById(R.id.tv_focal_length)).setText(focalLength.substring(0, focalLength.indexOf(".") + 2) + "mm");
                } else {
                    ((TextView) view.findViewById(R.id.tv_focal_length)).setText(focalLength + "mm");
                }
            } else if (!TextUtils.isEmpty(focalLength)) {
                ((TextView) view.findViewById(R.id.tv_focal_length)).setText(focalLength + "mm");
            }
            String whiteBalance = map.get("white_balance");
            // A white balance of "0" or empty shows as auto; any other value shows as manual.
            if (!TextUtils.isEmpty(whiteBalance) && !"0".equals(whiteBalance)) {
                ((TextView) view.findViewById(R.id.tv_white_balance)).setText(getResources().getString(R.string.white_balance_manual));
            } else {
                ((TextView) view.findViewById(R.id.tv_white_balance)).setText(getResources().getString(R.string.white_balance_auto));
            }
            ((TextView) view.findViewById(R.id.tv_aperture)).setText(map.get("aperture"));
            String exposureTime = map.get("exposure_time");
            // A decimal exposure under a second is shown as a reciprocal rounded to an int. For
            // example, "0.008" gives 1/125 and "0.03" gives 1/33. Other values, such as "2.0" or
            // "0", are shown as they are.
            if (!TextUtils.isEmpty(exposureTime) && exposureTime.contains(".")
                    && Float.parseFloat(exposureTime) > 0 && Float.parseFloat(exposureTime) < 1) {
                int time = Math.round(1.0f / Float.parseFloat(exposureTime));
                ((TextView) view.findViewById(R.id.tv_exposure)).setText("1/" + time);
            } else {
                ((TextView) view.findViewById(R.id.tv_exposure)).setText(exposureTime);
            }
            ((TextView) view.findViewById(R.id.tv_iso)).setText(map.get("iso"));
            ((TextView) view.findViewById(R.id.tv_path)).setText(dirPath + fileName);
            dialog.show();
        } catch (IOException e) {
            Toast.makeText(PreviewActivity.this, getResources().getString(R.string.get_photo_info_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored list, appends this path and writes the whole list back under
     * "collected_pics".
     */
    private void addToCollection() {
        CollectedPicPathArrayList collectedPics = new
                CollectedPicPathArrayList();
        collectedPics.addAll(PrefUtils.getStringList(this, "collected_pics"));
        collectedPics.add(dirPath + fileName);

        PrefUtils.putStringList(this, "collected_pics", collectedPics);
    }

    /**
     * Reads the stored list, removes this path if it is there and writes the list back, even when
     * nothing changed.
     */
    private void removeFromCollection() {
        CollectedPicPathArrayList collectedPics = new
                CollectedPicPathArrayList();
        collectedPics.addAll(PrefUtils.getStringList(this, "collected_pics"));
        if (collectedPics.contains(dirPath + fileName)) {
            collectedPics.remove(dirPath + fileName);
        }
        PrefUtils.putStringList(this, "collected_pics", collectedPics);
    }

    /**
     * The first call writes the bitmap through BitmapUtils to the storage path under fileName. The
     * callback marks the save done and copies EXIF, finishing when exit is true. Later calls skip
     * saving; with exit they only release the bitmap and finish.
     */
    public void saveEditedImage(final boolean exit) {
        if (!saveCompleted) {
            BitmapUtils.saveFilteredBitmap(bitmap, context,
                    CameraUtils.getStoragePath(getApplicationContext()), fileName, null, new BitmapUtils.SaveFilteredCallback() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            saveCompleted = true;
                            copyExifAndFinish(dirPath, fileName, exit);
                        }
                    });
        } else if (exit) {
            CameraUtils.cachedBitmap = null;
            // The image view is cleared before the bitmap is recycled, since drawing a recycled
            // bitmap throws; both happen 200 ms after finish is called.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (previewImage != null) {
                        previewImage.setImageBitmap(null);
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }

            }, 200);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Confirming only requests write permission. The deletion itself runs in onPermissionGranted
     * under REQUEST_DELETE_CODE, and a denial shows a delete-failed toast.
     */
    private void confirmDelete() {
        final CommonDialog dialog = new CommonDialog(this, false);
        dialog.setTitleText(getResources().getString(R.string.warn_to_delete_title), "#757575");
        dialog.setMessageText(getResources().getString(R.string.warn_to_delete_content), "#757575");
        dialog.setExtraViewVisibility(View.GONE);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.delete), new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestPermissionsIfNeeded((Activity) context, REQUEST_DELETE_CODE,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "permission_sdcard_is_first_request",
                        getString(R.string.request_permission_title), getString(R.string.request_gallery_delete_permission));

            }
        });
        dialog.show();
    }

    /**
     * From KitKat on, only the given file is rescanned through MediaScanNotifier; older versions
     * send a media-mounted broadcast for the whole external storage directory.
     */
    private void notifyMediaScanner(String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new MediaScanNotifier(this, filePath);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }


    @Override
    protected void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case permissionRequestCode:
                // The target size depends on the app's memory tier, so devices with less memory
                // load a smaller sample.
                int size = CameraUtils.getScaledSizeForLevel(context, HiApplication.memoryTier);
                bitmap = CameraUtils.loadSampledBitmap(context, dirPath + fileName, size);
                // If loading fails, the photo views and the collect, share, edit and delete
                // listeners are never wired. The info and remove-mark buttons below are still set
                // up.
                if (bitmap != null && !bitmap.isRecycled()) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    previewLayout = (LinearLayout) findViewById(R.id.ll_preView);
                    previewContainer = (FrameLayout) findViewById(R.id.rl_preView);
                    previewImage = (ImageView) findViewById(R.id.iv_preview);
                    findViewById(R.id.iv_delete).setOnClickListener(this);
                    findViewById(R.id.iv_share).setOnClickListener(this);
                    findViewById(R.id.iv_edit).setOnClickListener(this);
                    findViewById(R.id.iv_collect).setOnClickListener(this);
                    // A photo collected earlier opens as collected.
                    if (PrefUtils.getStringList(context, "collected_pics").contains(dirPath + fileName)) {
                        collected = true;
                        ((ImageView) findViewById(R.id.iv_collect)).setImageResource(R.drawable.icon_collected);
                    }
                    // Posting waits for layout, so the measured width and height passed to
                    // fitAspectLayout are real sizes and not zero.
                    previewLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            PreviewActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The returned width sizes the overlay: a square of a fifth of it
                                    // with a margin of a fiftieth. For example, 1500 gives a 300 px
                                    // mark inset 30 px.
                                    int previewWidth = CameraUtils.fitAspectLayout(previewLayout.getMeasuredWidth(),
                                            previewLayout.getMeasuredHeight(), previewLayout,
                                            previewContainer, imageWidth, imageHeight);
                                    // The overlay is only built while "showWatermark" is "Y"; the
                                    // asset named by the stored "watermark" id, "1" by default, is
                                    // added only if it decodes.
                                    if (PrefUtils.getString(context, "showWatermark", "Y").equals("Y")) {
                                        watermarkView = new ImageView(context);
                                        String watermarkId = PrefUtils.getString(context, "watermark", "1");
                                        Bitmap bitmap = CameraUtils.loadAssetBitmap(context, "watermark/", "watermark" + watermarkId);
                                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(previewWidth / 5, previewWidth / 5);
                                        p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                                        p.setMargins(0, 0, previewWidth / 50, previewWidth / 50);
                                        watermarkView.setLayoutParams(p);
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            watermarkView.setImageBitmap(bitmap);
                                            previewContainer.addView(watermarkView);
                                        }
                                        // Tapping the overlay opens the same toggle as the remove
                                        // button, but only while removal has not been granted.
                                        String deleteWatermark = PrefUtils.getString(context, "delete_watermark", "N");
                                        if ("N".equals(deleteWatermark)) {
                                            watermarkView.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    toggleWatermark();
                                                }
                                            });
                                        }
                                    }
                                }
                            });

                        }
                    });
                    previewImage.setImageBitmap(bitmap);
                }
                // Set up whether or not the bitmap loaded; hidden when either preference already
                // records that the watermark was removed.
                removeMarkButton = ((ImageView) findViewById(R.id.iv_right2));
                findViewById(R.id.iv_right1).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_right1)).setImageResource(R.drawable.icon_photo_info);
                if ("N".equals(PrefUtils.getString(context, "showWatermark", "Y"))
                        || "Y".equals(PrefUtils.getString(context, "delete_watermark", "N"))) {
                    removeMarkButton.setVisibility(View.GONE);
                } else {
                    removeMarkButton.setVisibility(View.VISIBLE);
                }
                removeMarkButton.setImageResource(R.drawable.icon_remove_mark);
                removeMarkButton.setOnClickListener(this);
                findViewById(R.id.iv_right1).setOnClickListener(this);
                break;
            // Deletes the optional original under the storage path, then the shown file, rescans
            // each path, drops the collection entry and returns RESULT_OK with the path.
            // exitPreview(true) then finishes without saving.
            case REQUEST_DELETE_CODE:
                MobclickAgent.onEvent(context, "gallery_btn_delete");
                analytics.logEvent("gallery_btn_delete", null);

                if (!TextUtils.isEmpty(originFileName)) {
                    CameraUtils.deleteImageByPath(this, CameraUtils.
                            getStoragePath(getApplicationContext()) + originFileName);
                    notifyMediaScanner(CameraUtils.getStoragePath(getApplicationContext()) + originFileName);
                }
                if (!TextUtils.isEmpty(dirPath + fileName)) {
                    CameraUtils.deleteImageByPath(this, dirPath + fileName);
                    notifyMediaScanner(dirPath + fileName);
                }
                if (collected) {
                    removeFromCollection();
                }
                Intent intent = new Intent();
                intent.putExtra("photoPath", dirPath + fileName);
                setResult(RESULT_OK, intent);
                exitPreview(true);
                break;
        }
    }

    /**
     * For the four language codes, the overlay is removed at once and both preferences are set.
     * Elsewhere, the removal dialog is shown until "delete_watermark" is "Y"; after that, the
     * overlay is removed and only "showWatermark" is cleared.
     */
    private void toggleWatermark() {
        switch (CameraUtils.language) {
            case "fr":
            case "in":
            case "pt":
            case "th":
                if (watermarkView != null) {
                    previewContainer.removeView(watermarkView);
                    watermarkView = null;
                    PrefUtils.putString(context, "showWatermark", "N");
                    PrefUtils.putString(context, "delete_watermark", "Y");

                }
                break;
            default:
                String deleteWatermark = PrefUtils.getString(context, "delete_watermark", "N");
                if ("N".equals(deleteWatermark)) {
                    showRemoveWatermarkDialog();
                } else {
                    if (watermarkView != null) {
                        previewContainer.removeView(watermarkView);
                        watermarkView = null;
                        PrefUtils.putString(context, "showWatermark", "N");

                    }
                }
                break;
        }

    }

    /**
     * Draws the mark only while the overlay is on screen and "showWatermark" is "Y"; otherwise the
     * bitmap is left as it is.
     */
    private void applyWatermark() {
        if (PrefUtils.getString(PreviewActivity.this,
                "showWatermark", "Y").equals("Y") && watermarkView != null) {
            String watermarkId = PrefUtils.getString(PreviewActivity.this, "watermark", "1");
            Bitmap watermarkBitmap = CameraUtils.loadAssetBitmap(PreviewActivity.this, "watermark/",
                    "watermark" + watermarkId);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (watermarkBitmap != null) {
                // Draw the watermark into the bottom-right corner of the photo
                watermarkBitmap = BitmapUtils.scaleToFit(watermarkBitmap, width / 5, width / 5, true);
                Canvas canvas = new Canvas(bitmap);
                android.graphics.Paint paint = new android.graphics.Paint();
                paint.setAntiAlias(true);
                canvas.drawBitmap(watermarkBitmap, width - width / 50 - width / 5, height - height / 50 - width / 5, paint);
                watermarkBitmap.recycle();
                // Dropping the overlay after drawing makes later calls on the share, edit and exit
                // paths draw nothing more.
                previewContainer.removeView(watermarkView);
                watermarkView = null;
            }
        }
    }

    /**
     * Copies capture metadata from the temporary picture into the saved file. GPS values come from
     * the stored strings; their leading minus sets the S or W ref and is dropped from the unsigned
     * value. Each camera tag is copied only when non-empty, so missing tags do not overwrite the
     * destination. An IOException is only logged.
     */
    private void copyExifAndFinish(String dirPath, String fileName, boolean exit) {
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            try {
                ExifInterface tmpExif = new ExifInterface(dirPath + ".alice_tmp_picture.jpg");
                ExifInterface dstExif = new ExifInterface(dirPath + fileName);
                String latitude = PrefUtils.getString(context, "location_latitude", "");
                String longitude = PrefUtils.getString(context, "location_longitude", "");
                // Example: a stored latitude "-33.86" writes "33.86" with ref S, and "151.2" for
                // longitude writes "151.2" with ref E. Both strings must be non-empty for either
                // to be written.
                if (!"".equals(latitude) && !"".equals(longitude)) {
                    dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude.replace("-", ""));
                    dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude.startsWith("-") ? "S" : "N");
                    dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude.replace("-", ""));
                    dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude.startsWith("-") ? "W" : "E");
                }

                if (tmpExif != null) {
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_DATETIME))) {
                        dstExif.setAttribute(ExifInterface.TAG_DATETIME,
                                tmpExif.getAttribute(ExifInterface.TAG_DATETIME));
                    }
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_F_NUMBER))) {
                        dstExif.setAttribute(ExifInterface.TAG_F_NUMBER,
                                tmpExif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    }
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))) {
                        dstExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
                                tmpExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                    }
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS))) {
                        dstExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS,
                                tmpExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
                    }
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_MODEL))) {
                        dstExif.setAttribute(ExifInterface.TAG_MODEL,
                                tmpExif.getAttribute(ExifInterface.TAG_MODEL));
                    }
                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_MAKE))) {
                        dstExif.setAttribute(ExifInterface.TAG_MAKE,
                                tmpExif.getAttribute(ExifInterface.TAG_MAKE));
                    }

                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH))) {
                        dstExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
                                tmpExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                    }

                    if (!TextUtils.isEmpty(tmpExif.getAttribute(ExifInterface.TAG_FLASH))) {
                        dstExif.setAttribute(ExifInterface.TAG_FLASH,
                                tmpExif.getAttribute(ExifInterface.TAG_FLASH));
                    }
                }

                // Writes the changed tags back into the saved file; this is reached only when the
                // file exists and no IOException was thrown.
                dstExif.saveAttributes();
            } catch (IOException ex) {
                Logger.logError(ex.getMessage());
            }
        }

        // Runs whether or not the EXIF copy succeeded, so exiting does not depend on the metadata.
        if (exit) {
            CameraUtils.cachedBitmap = null;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (previewImage != null) {
                        previewImage.setImageBitmap(null);
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }

            }, 200);
            finish();
        }

    }


    /**
     * Only a denied delete gets feedback; any other code is ignored.
     */
    @Override
    protected void onPermissionDenied(int requestCode) {
        switch (requestCode) {
            case REQUEST_DELETE_CODE:
                Toast.makeText(this, getString(R.string.delete_failed),
                        Toast.LENGTH_LONG).show();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return with data from either the share or the edit screen closes the
        // preview. Since the image was already saved before leaving, exitPreview only finishes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EDIT_CODE:
                    if (data != null) {

                        exitPreview(false);
                    }
                    break;
            }

        }
    }


    /**
     * Draws in any overlay still shown, then either finishes right away, as the delete branch
     * needs, or saves first and lets the save path finish.
     */
    private void exitPreview(boolean exit) {
        if (exiting) {
            return;
        }
        exiting = true;
        applyWatermark();
        if (exit) {
            CameraUtils.cachedBitmap = null;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (previewImage != null) {
                        previewImage.setImageBitmap(null);
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }

            }, 200);
            finish();
        } else {
            saveEditedImage(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and goes through exitPreview, so the photo is saved with its watermark
        // before the activity closes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitPreview(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
