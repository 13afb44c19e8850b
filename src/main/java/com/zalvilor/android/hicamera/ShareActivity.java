/*
 * Shows a saved photo with a grid of apps to share it to, a row of recently used share targets,
 * and follow links. The photo comes from the photoPath extra. The bitmap in
 * CameraUtils.cachedBitmap is shown if it is still alive; otherwise the photo is read from that
 * path once read permission is granted. showPreview then sizes the preview and fills both the grid
 * and the recent row. The grid, the recent row and the follow links share one clickLocked flag, so
 * any tap on them blocks the others for one second. The back key and the left title button leave
 * through finishAndRecycle, which frees the bitmap after the activity finishes.
 */
package com.zalvilor.android.hicamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.ChannelAdapter;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PackeInfoBean;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.MyGridView;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private MyGridView shareGrid = null;
    /**
     * Share targets from ShareHelper, read by position in both the grid click handler and the
     * recent row, so both depend on the same order.
     */
    private List<PackeInfoBean> shareApps = null;
    private Context context = null;
    private LinearLayout recentLayout = null;
    private Bitmap bitmap = null;
    private ImageView previewView = null;
    private String photoPath = "";
    private Uri photoUri = null;
    /**
     * The recent-row loop visits indices 0 to maxChannels, which is four slots here, and reads
     * each with getChildAt. The recent layout is expected to hold that many slot containers.
     */
    private final int maxChannels = 3;
    /**
     * Set from the needRecycle extra. When true, finishAndRecycle recycles a live bitmap whatever
     * the source or exit path.
     */
    private boolean needRecycle = false;
    /**
     * Caller tag from the source extra. The value camera picks the camera icon for the right
     * button and keeps the bitmap unrecycled on a back exit.
     */
    private String source = "";
    private boolean shareFlag = false;
    private TextView pathView;
    /**
     * Debounce flag set by a tap and cleared by a Handler one second later; taps that arrive in
     * between are ignored.
     */
    private boolean clickLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the base onCreate, so it is already set in any override that call leads
        // into.
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "ShareActivity";
        setContentView(R.layout.activity_share);
        // The window gets no background drawable, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        pathView = (TextView) findViewById(R.id.iv_path);
        shareGrid = (MyGridView) findViewById(R.id.grid_share);
        recentLayout = (LinearLayout) findViewById(R.id.ll_used);
        previewView = (ImageView) findViewById(R.id.iv_preview);
    }

    @Override
    protected void initData() {
        super.initData();
        // These three extras set the screen's mode. photoPath is also shown as text and turned
        // into the file Uri handed to every share target.
        source = getIntent().getStringExtra("source");
        needRecycle = getIntent().getBooleanExtra("needRecycle", false);
        photoPath = getIntent().getStringExtra("photoPath");
        pathView.setText(photoPath);
        photoUri = Uri.fromFile(new File(photoPath));
        // Reuses the bitmap left in the shared CameraUtils field by the launching screen, so a
        // fresh save needs no second decode.
        bitmap = CameraUtils.cachedBitmap;
        TitleBar titleBar = getToolbarHelper();
        titleBar.setTitle(getResources().getString(R.string.share));
        titleBar.setLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAndRecycle(true);
            }
        }, R.drawable.icon_goback);

        // Both branches return the launching intent as an OK result; only the icon differs. With
        // fromBack false, finishAndRecycle recycles a live bitmap in every case.
        if ("camera".equals(source)) {
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK, getIntent());
                    finishAndRecycle(false);
                }
            }, R.drawable.selector_share_camera);
        } else {
            titleBar.setRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK, getIntent());
                    finishAndRecycle(false);
                }
            }, R.drawable.icon_gallery);
        }

        // A missing or recycled cached bitmap is read from photoPath after read permission,
        // request code 3, is granted. With no path there is nothing to show, and the screen
        // closes.
        if (bitmap == null || bitmap.isRecycled()) {
            if (!TextUtils.isEmpty(photoPath)) {
                requestPermissionsIfNeeded(this, 3, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, "permission_sdcard_is_first_request", context.getString(R.string.request_permission_title), context.getString(R.string.request_gallery_permission));
            } else {
                finish();
            }
        } else {
            showPreview();
        }

        findViewById(R.id.tv_follow_facebook).setOnClickListener(this);
        findViewById(R.id.tv_follow_ins).setOnClickListener(this);
        findViewById(R.id.iv_banner).setOnClickListener(this);
    }

    private void loadPhoto() {
        // The decode limit is half the memory-tier size, so this preview copy is smaller than the
        // one the square editor loads for the same tier.
        int maxSize = CameraUtils.getScaledSizeForLevel(this, HiApplication.memoryTier) / 2;
        bitmap = CameraUtils.loadSampledBitmap(context, photoPath, maxSize);
        if (bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(this, getResources().getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
        }
        showPreview();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        loadPhoto();
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        Toast.makeText(this, getString(R.string.read_failed), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Fits the bitmap into a 175dp box with its aspect kept, then builds the share grid and the
     * recent row. With no live bitmap it does nothing, so the grid gets no adapter.
     */
    private void showPreview() {
        if (bitmap != null && !bitmap.isRecycled()) {
            previewView.setImageBitmap(bitmap);

            int previewWidth = CameraUtils.dpToPx(this, 175.0F);
            int previewHeight = 0;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Landscape keeps the 175dp width, while portrait and square keep a 175dp height. At 2
            // px per dp the box is 350: a 4000x3000 photo gives 350x262, a 3000x4000 photo
            // 262x350, and a square one 350x350. Integer division truncates.
            if (bitmapWidth > bitmapHeight) {
                previewHeight = previewWidth * bitmapHeight / bitmapWidth;
            } else {
                previewHeight = previewWidth;
                previewWidth = previewHeight * bitmapWidth / bitmapHeight;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(previewWidth, previewHeight);
            previewView.setLayoutParams(layoutParams);

            shareApps = ShareHelper.getShareTargets(this);
            showRecentChannels();

            shareGrid.setAdapter(new ChannelAdapter(this, shareApps));
            shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    if (!clickLocked) {
                        clickLocked = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickLocked = false;
                            }
                        }, 1000);

                        // A per-app share count kept as a string under the package name key,
                        // starting from "0". It is bumped before sharing, and the stored value
                        // must parse as an integer or parseInt throws.
                        int curr = Integer.parseInt(PrefUtils.getString(context, shareApps.get(index).packageName, "0"));
                        curr = curr + 1;
                        PrefUtils.putString(context, shareApps.get(index).packageName, curr + "");

                        ShareHelper.shareImage((Activity) context, shareApps.get(index).packageName, "", "", photoUri);
                        // An empty package name is reported under the channel name more; any other
                        // under its package name.
                        if (TextUtils.isEmpty(shareApps.get(index).packageName)) {
                            reportShareChannel("more");
                        } else {
                            reportShareChannel(shareApps.get(index).packageName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes at once and clears Glide's memory cache; the bitmap is let go 200 ms later, after
     * the preview view drops it. With needRecycle a live bitmap is recycled. A back exit from the
     * camera source only drops this reference and leaves the bitmap alive for other holders. Any
     * other exit recycles it.
     */
    private void finishAndRecycle(boolean fromBack) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previewView != null) {
                    previewView.setImageDrawable(null);
                }
                if (needRecycle && bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                } else if ("camera".equals(source) && fromBack) {
                    bitmap = null;
                } else if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }, 200);
        Glide.get(context).clearMemory();
        finish();
    }

    /**
     * Sends one share_channel event with the channel name, through MobclickAgent as a map and
     * through the base class's analytics object as a Bundle.
     */
    private void reportShareChannel(String channelName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("channelName", channelName);
        Bundle bundle = new Bundle();
        bundle.putString("channelName", channelName);
        MobclickAgent.onEvent(context, "share_channel", map);
        analytics.logEvent("share_channel", bundle);
    }

    /**
     * Fills recent slots in list order: slot i shows entry i while its useCount is above zero, and
     * the first zero ends the loop. So only a leading run of used entries appears, at most four.
     * The row itself is made visible only if entry 0 has been used. Each slot holds an icon at
     * child 0 and a label at child 1; a missing app icon leaves the slot's default image.
     */
    private void showRecentChannels() {
        int shareCount = shareApps.size();
        if (shareCount > 0) {
            if (shareApps.get(0).useCount > 0) {
                recentLayout.setVisibility(View.VISIBLE);
            }
            for (int index = 0; index < maxChannels + 1; index++) {
                if (index < shareCount) {
                    final PackeInfoBean info = shareApps.get(index);
                    if (info.useCount > 0) {
                        ViewGroup container = (ViewGroup) recentLayout.getChildAt(index);
                        container.setVisibility(View.VISIBLE);
                        Drawable iconDrawable = CameraUtils.getAppIcon(context, info.packageName);
                        if (iconDrawable != null) {
                            ImageView icon = (ImageView) container.getChildAt(0);
                            icon.setImageDrawable(iconDrawable);
                        }
                        TextView label = (TextView) container.getChildAt(1);
                        label.setText(info.appName);
                        container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!clickLocked) {
                                    clickLocked = true;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            clickLocked = false;
                                        }
                                    }, 1000);

                                    // Shares the same file Uri as the grid does, but does not bump
                                    // the stored count.
                                    ShareHelper.shareImage((Activity) context, info.packageName, "", "", photoUri);
                                    reportShareChannel(info.packageName);
                                }
                            }
                        });
                    } else {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the left title button; other keys go to the base
        // class.
        boolean handled = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishAndRecycle(true);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (!clickLocked) {
            clickLocked = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 1000);

            switch (view.getId()) {
                case R.id.tv_follow_facebook:
                    openFacebook();
                    break;

                case R.id.tv_follow_ins:
                    openInstagram();
                    break;

                case R.id.iv_banner:
                    // Opens the banner link in whatever app handles web URLs.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/events/100000000000001/")));
                    break;

            }
        }
    }

    private void openFacebook() {
        HashMap<String, String> map = new HashMap<>();
        Bundle bundle = new Bundle();
        String url = "https://www.facebook.com/ExamplePhotoApp/";
        map.put("channelName", "facebook");
        bundle.putString("channelName", "facebook");
        MobclickAgent.onEvent(context, "like_alice", map);
        analytics.logEvent("like_alice", bundle);

        // When the app is installed, the page opens through its own link scheme wrapping the web
        // address; otherwise the web address opens in a browser.
        if (ShareHelper.isPackageInstalled(this, "com.facebook.katana")) {
            Intent in = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://facewebmodal/f?href=" + url));
            in.setPackage("com.facebook.katana");
            startActivity(in);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }
    }

    private void openInstagram() {
        HashMap<String, String> map = new HashMap<>();
        Bundle bundle = new Bundle();
        String url = "http://instagram.com/_u/examplephotoapp";
        map.put("channelName", "instagram");
        bundle.putString("channelName", "instagram");
        MobclickAgent.onEvent(context, "like_alice", map);
        analytics.logEvent("like_alice", bundle);

        // The same address is used both ways; setPackage only pins it to the app when that app is
        // installed.
        if (ShareHelper.isPackageInstalled(this, "com.instagram.android")) {
            Intent in = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            in.setPackage("com.instagram.android");
            startActivity(in);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }
    }

}
