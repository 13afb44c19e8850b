/*
 * Shows the device's MediaStore images in a three-column grid grouped by parent folder, with a
 * folder popup, a collected-pictures view and a multi-select delete mode. initData fills the
 * shared AppHelper.collectedPaths list from preferences and starts the all-photos loader.
 * handleCursor groups the rows into folderList and shows the folder whose path is in
 * folderAdapter.selectedPath, adding an empty placeholder folder when none matches. Tapping a
 * photo publishes the grid's list through AppHelper.allPhotos and opens AlbumPicActivity; its
 * result either queues one deleted path or reloads the media. The flags isNormalMode,
 * isAllSelected and isCollectionMode decide what the toolbar buttons, the back key and loader
 * results do.
 */
package com.zalvilor.android.hicamera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.gallery.FolderAdapter;
import com.zalvilor.android.gallery.FolderItem;
import com.zalvilor.android.gallery.GalleryImage;
import com.zalvilor.android.gallery.PhotoGridAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册选择界面.
 */
public class PhotoPickActivity extends BaseActivity implements View.OnClickListener {

    /***
     * 请求相册预览
     */
    private static final int REQUEST_ALBUM = 1;
    /**
     * 加载所有图片.
     */
    private static final int LOADER_ALL_PHOTOS = 0;

    /***
     * 加载指定文件夹.
     */
    private static final int LOADER_FOLDER = 1;

    // 返回
    private ImageView backButton;
    /***
     * 顶部标题.
     */
    private TextView titleView;

    /***
     * 多选/列表查看/全选按钮.
     */
    private ImageView multiSelectButton;
    /***
     * 删除按钮.
     */
    private ImageView deleteButton;
    /***
     * 收藏按钮.
     */
    private ImageView collectButton;

    /***
     * 照片列表.
     */
    private RecyclerView photoRecycler;

    /**
     * Grid adapter built in initViews; photo taps and mode switches come back through
     * photoClickListener.
     */
    private PhotoGridAdapter photoAdapter;
    /**
     * Folder list adapter that holds the selected folder name and path handleCursor matches
     * against; it is attached to a fresh RecyclerView each time the popup opens.
     */
    private FolderAdapter folderAdapter;
    /**
     * Created on the first showFolderPopup call and reused after that; only its content view is
     * replaced.
     */
    private PopupWindow folderPopup;

    /****
     * 是否为正常浏览模式（与多选模式相对应）.
     */
    private boolean isNormalMode = true;
    /***
     * 是否为多选全选模式.
     */
    private boolean isAllSelected = false;

    /***
     * 加载时是否匹配到当前文件夹.
     */
    private boolean hasFolderMatch = false;

    /***
     * 是否为显示收藏模式.
     */
    private boolean isCollectionMode = false;

    /***
     * 当前文件夹的位置（即多个文件夹中当前选择的是哪个文件夹）.
     */
    private int currentFolderIndex = 0;

    /***
     * 当前文件夹路径（初始为Camera文件夹）.
     */
    private String currentFolderPath;

    /***
     * 当前文件夹的名称.
     */
    private String currentFolderName;

    /***
     * 当前删除的相片路径.
     */
    private String deletedPhotoPath = null;
    /****
     * 加载进度有关标志.
     */
    private boolean isLoading = false;

    /**
     * Rebuilt by handleCursor from each cursor it receives, one entry per distinct parent
     * directory, then handed to folderAdapter; exitPicker empties it after finishing.
     */
    private ArrayList<FolderItem> folderList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        pageName = "PhotoPickActivity";
        setContentView(R.layout.activity_photo_pick);
        // With the window background removed, only the layout is drawn behind the grid, not an
        // extra full-screen fill.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setImageResource(R.drawable.icon_goback);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);

        multiSelectButton = (ImageView) findViewById(R.id.iv_right1);
        multiSelectButton.setVisibility(View.VISIBLE);
        multiSelectButton.setImageResource(R.drawable.icon_gallery_list);
        multiSelectButton.setOnClickListener(this);

        // Delete stays hidden until multi-select begins, and the list button also serves as the
        // select-all toggle in that mode.
        deleteButton = (ImageView) findViewById(R.id.iv_right2);
        deleteButton.setImageResource(R.drawable.icon_photo_del);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(this);

        // The collect button starts with the uncollected icon and shows the collected icon only
        // while isCollectionMode is true.
        collectButton = (ImageView) findViewById(R.id.iv_collected);
        collectButton.setVisibility(View.VISIBLE);
        collectButton.setImageResource(R.drawable.icon_uncollected);
        collectButton.setOnClickListener(this);

        photoRecycler = (RecyclerView) findViewById(R.id.recycler_photoList);
        // Three columns, vertical scrolling, not reversed.
        GridLayoutManager recyLayoutManager = new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false);
        photoRecycler.setLayoutManager(recyLayoutManager);

        photoAdapter = new PhotoGridAdapter(photoClickListener, this);
        photoRecycler.setAdapter(photoAdapter);

        folderAdapter = new FolderAdapter(folderClickListener, this);

        // While isLoading is true this listener consumes every touch, so the grid cannot be
        // scrolled or tapped mid-load.
        photoRecycler.setOnTouchListener(touchBlocker);

        // 根据Camera路径获取默认的文件夹名称及路径
        currentFolderPath = CameraUtils.getStoragePath(this);
        // Keeps everything before the last slash: "/sdcard/DCIM/Camera/" becomes
        // "/sdcard/DCIM/Camera", and so does "/sdcard/DCIM/Camera/a.jpg". If the value has no
        // slash, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        currentFolderPath = currentFolderPath.substring(0, currentFolderPath.lastIndexOf("/"));

        // With "/sdcard/DCIM/Camera" this gives "Camera".
        currentFolderName = currentFolderPath.substring(currentFolderPath.lastIndexOf("/") + 1, currentFolderPath.length());

        // Seeding the adapter's selection here makes the first load open this folder.
        folderAdapter.setSelectedName(currentFolderName);
        folderAdapter.setSelectedPath(currentFolderPath);
    }

    @Override
    protected void initData() {
        super.initData();
        // The shared list is created only when missing; the stored paths are then appended to
        // whatever it already holds.
        if (AppHelper.collectedPaths == null) {
            AppHelper.collectedPaths = new CollectedPicPathArrayList<>();
        }
        AppHelper.collectedPaths.addAll(PrefUtils.getStringList(this, "collected_pics"));
        // restartLoader discards any loader under this id and runs a fresh query, whose rows
        // arrive in handleCursor.
        getSupportLoaderManager().restartLoader(LOADER_ALL_PHOTOS, null, mediaLoaderCallbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the collection on return, so collects or uncollects made in the viewer show up
        // in the grid.
        if (isCollectionMode) {
            showCollection();
        }
    }

    /***
     * 选择指定文件夹.
     *
     * @param position 文件夹位置.
     */
    private void selectFolder(int position) {
        // Picking a folder always leaves collection mode and resets the collect icon.
        if (isCollectionMode) {
            collectButton.setImageResource(R.drawable.icon_uncollected);
            isCollectionMode = false;
        }
        final FolderItem folderItem = folderAdapter.getFolder(position);
        folderAdapter.setSelectedName(folderItem.name);
        // A path deleted in the viewer is removed from this folder's list only if it is found
        // there; otherwise it stays pending and a later folder pick checks again. The lookup
        // compares a GalleryImage built from the path through equals.
        if (deletedPhotoPath != null) {
            if (folderItem.photos.contains(new GalleryImage(deletedPhotoPath))) {
                folderItem.photos.remove(new GalleryImage(deletedPhotoPath));
                deletedPhotoPath = null;
            }
        }
        photoAdapter.setPhotos(folderItem.photos);
        currentFolderName = folderItem.name;
        // The folder whose path equals FolderAdapter.parentPath gets the title "../" instead of
        // its name.
        if (FolderAdapter.parentPath.equals(folderItem.path)) {
            titleView.setText("../");
        } else {
            titleView.setText(folderItem.name);
        }
        // Only the folder at currentFolderPath shows the "no pictures" tip when empty. Other
        // folders always show the grid.
        if (currentFolderPath.equals(folderItem.path)) {
            if (folderItem.photos.size() == 0) {
                photoRecycler.setVisibility(View.GONE);
                TextView tipView = (TextView) findViewById(R.id.tv_tips);
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(String.format(getResources().getString(R.string.no_picture_tips), currentFolderName));
            } else {
                photoRecycler.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_tips).setVisibility(View.GONE);
            }
        } else {
            photoRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_tips).setVisibility(View.GONE);
        }
        // Each folder switch starts at the top of the grid.
        photoRecycler.scrollToPosition(0);
        // 友盟.
        MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_folder_item");
        // 新版Google统计.
        analytics.logEvent("gallery_btn_folder_item", null);
    }

    private void showFolderPopup(View parentView) {
        // A new content view is inflated on every call, and the shared folderAdapter moves to its
        // RecyclerView.
        View layoutView = getLayoutInflater().inflate(R.layout.recycler_photo_folder, null);
        RecyclerView folderRecycler = (RecyclerView) layoutView.findViewById(R.id.recycler_folder);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        folderRecycler.setLayoutManager(layoutManager);

        // When getItemCount() is above 4, the list height is fixed at 200 dp. Otherwise it wraps
        // its content.
        if (folderAdapter.getItemCount() > 4) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) folderRecycler.getLayoutParams();
            // For example, six folders give a 200 dp list that scrolls; four give a list as tall
            // as its rows.
            params.height = CameraUtils.dpToPx(this, 200.0F);
            folderRecycler.setLayoutParams(params);
        }
        folderRecycler.setAdapter(folderAdapter);

        if (folderPopup == null) {
            folderPopup = new PopupWindow(PhotoPickActivity.this);
            folderPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            folderPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Being focusable and outside-touchable with a non-null background lets a tap outside
            // the popup, or the back key, dismiss it.
            folderPopup.setFocusable(true);
            folderPopup.setOutsideTouchable(true);
            folderPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // A tap on the popup's root view that no list row handles also closes it.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                folderPopup.dismiss();
            }
        });

        folderPopup.setContentView(layoutView);

        // The drop-down opens under the tapped button, shifted 80 dp to the left.
        int offsetX = -CameraUtils.dpToPx(this, 80.0F);
        int offsetY = 0;
        folderPopup.showAsDropDown(parentView, offsetX, offsetY);
    }

    @Override
    public void onClick(View view) {
        // Each toolbar button's action depends on the current mode flags.
        switch (view.getId()) {
            case R.id.iv_back: // 返回
                exitPicker();
                break;
            case R.id.iv_collected:
                // Leaving collection mode returns to the folder at currentFolderIndex;
                // selectFolder would also clear isCollectionMode, which is already false here.
                if (isCollectionMode) {
                    isCollectionMode = false;
                    selectFolder(currentFolderIndex);
                    collectButton.setImageResource(R.drawable.icon_uncollected);
                } else {
                    // 友盟.
                    MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_pic_storage");
                    // 新版Google统计.
                    analytics.logEvent("gallery_btn_pic_storage", null);

                    isCollectionMode = true;
                    collectButton.setImageResource(R.drawable.icon_collected);
                    showCollection();
                }
                break;
            case R.id.iv_right1: // 列表管理与多选
                // In normal mode this button opens the folder list; in multi-select it toggles
                // between selecting every photo and none.
                if (isNormalMode) {
                    showFolderPopup(view);
                } else {
                    if (isAllSelected) { // 取消全选
                        isAllSelected = false;
                        multiSelectButton.setImageResource(R.drawable.icon_multi_select);
                        photoAdapter.unselectAll();
                        titleView.setText(getResources().getString(R.string.photo_select_count, 0));
                    } else { // 全选
                        isAllSelected = true;
                        multiSelectButton.setImageResource(R.drawable.icon_multi_select_all);
                        photoAdapter.selectAll();
                        titleView.setText(getResources().getString(
                                R.string.photo_select_count, photoAdapter.getSelectedCount()));
                        // 友盟.
                        MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_multiselect");
                        // 新版Google统计.
                        analytics.logEvent("gallery_btn_multiselect", null);
                    }
                }
                break;
            case R.id.iv_right2:    // 删除本地
                // 数据统计
                int count = photoAdapter.getSelectedCount();
                // Analytics receive the count as a string, in both a map and a Bundle, and only
                // when something is selected; the delete below runs even when nothing is selected.
                if (count > 0) {
                    Map<String, String> map = new HashMap<>();
                    map.put("del_count", count + "");
                    Bundle bundle = new Bundle();
                    bundle.putString("del_count", count + "");

                    MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_del", map);
                    analytics.logEvent("gallery_btn_del", bundle);
                }

                // Deleting clears select-all, so the next tap on the select button selects every
                // remaining photo.
                isAllSelected = false;
                photoAdapter.deleteSelected();

                // When getItemCount() returns 0 after deleting, the page leaves multi-select.
                // Otherwise the selection count restarts at 0.
                if (photoAdapter.getItemCount() == 0) {
                    titleView.setText(currentFolderName);
                    isNormalMode = true;
                    photoAdapter.setNormalMode(true);
                    deleteButton.setVisibility(View.GONE);
                    multiSelectButton.setImageResource(R.drawable.icon_gallery_list);
                } else {
                    titleView.setText(getResources().getString(R.string.photo_select_count, 0));
                }
                break;
            default:
                break;
        }
    }

    /***
     * 显示图片收藏界面.
     */
    private void showCollection() {
        // A null list, as exitPicker leaves it, is rebuilt from preferences before use.
        if (AppHelper.collectedPaths == null) {
            AppHelper.collectedPaths = new CollectedPicPathArrayList<>();
            AppHelper.collectedPaths.addAll(PrefUtils.getStringList(this, "collected_pics"));
        }
        if (AppHelper.collectedPaths.size() > 0) {
            ArrayList<GalleryImage> collectedImage = new ArrayList<>();
            for (int i = 0; i < AppHelper.collectedPaths.size(); i++) {
                collectedImage.add(new GalleryImage(AppHelper.collectedPaths.get(i)));
            }
            // The same list object is given to the adapter as its photos here and as its collected
            // set below.
            photoAdapter.setPhotos(collectedImage);
            titleView.setText(getResources().getString(R.string.title_collection));
            // An empty folder may have hidden the grid behind its tip.
            photoRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_tips).setVisibility(View.GONE);
            photoRecycler.scrollToPosition(0);
            // 友盟.
            MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_folder_item");
            // 新版Google统计.
            analytics.logEvent("gallery_btn_folder_item", null);

            photoAdapter.setCollectedPhotos(collectedImage);
        } else { // 显示无收藏的提示界面
            // With no collected paths, the grid is hidden behind an icon tip.
            showEmptyCollection();
        }
    }

    /***
     * 显示空收藏提示界面.
     */
    private void showEmptyCollection() {
        titleView.setText(getResources().getString(R.string.title_collection));
        photoAdapter.setCollectedPhotos(null);

        photoRecycler.setVisibility(View.GONE);
        TextView tipView = (TextView) findViewById(R.id.tv_tips);
        tipView.setVisibility(View.VISIBLE);
        // 设置图标
        Drawable drawable = getResources().getDrawable(R.drawable.icon_no_collected);
        // setCompoundDrawables draws nothing unless bounds are set, so they come from the
        // drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tipView.setCompoundDrawables(null, drawable, null, null);
        // 图标居中显示
        LinearLayout parentLayout = (LinearLayout) tipView.getParent();
        // Worked numbers: a 1000 px parent and a 200 px wide icon give top padding 500 - 200 = 300
        // and bottom padding (1000 - 200) / 2 = 400. Both use the icon width and the parent's
        // height at this moment.
        int topPadding = parentLayout.getHeight() / 2 - drawable.getMinimumWidth();
        int bottomPadding = (parentLayout.getHeight() - drawable.getMinimumWidth()) / 2;
        tipView.setPadding(0, topPadding, 0, bottomPadding);
        // With the text cleared, only the icon shows in the tip.
        tipView.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code decides the branch; 6 means the viewer deleted a photo.
        if (resultCode == 6) { // 相册预览有删除操作
            // AppHelper.allPhotos is the list published in onPhotoClick before the viewer opened.
            photoAdapter.setPhotos(AppHelper.allPhotos);

            // The empty tip appears only when currentFolderPath and the adapter's selected path
            // agree and the list is non-null and empty.
            if (currentFolderPath.equals(folderAdapter.selectedPath)) {
                if (AppHelper.allPhotos != null && AppHelper.allPhotos.size() == 0) {
                    photoRecycler.setVisibility(View.GONE);
                    TextView tipView = (TextView) findViewById(R.id.tv_tips);
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(String.format(getResources().getString(R.string.no_picture_tips),
                            currentFolderName));
                }
            }
            // Kept until selectFolder finds it in a folder's list and removes it.
            deletedPhotoPath = data.getStringExtra("delete_photopath");
        } else {
            photoAdapter.setPhotos(AppHelper.allPhotos);

            // For any other result, the loader reruns 500 ms later to pick up MediaStore changes;
            // handleCursor destroys the loader after each delivery, so nothing else would reload.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportLoaderManager().restartLoader(LOADER_ALL_PHOTOS, null, mediaLoaderCallbacks);
                }
            }, 500);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the default finish does not run; exitPicker decides whether to
        // leave multi-select or close.
        boolean consume = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitPicker();
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }
        return consume;
    }

    /***
     * 退出相册
     */
    private void exitPicker() {
        // 写入图片收藏路径
        if (AppHelper.collectedPaths != null) {
            // The collected paths are saved on every call, but the shared list is nulled only when
            // the picker finishes: the viewer adds to it and drops a collect while it is null.
            // showCollection rebuilds it from preferences when it finds null.
            PrefUtils.putStringList(this, "collected_pics", AppHelper.collectedPaths);
            if (isNormalMode) {
                AppHelper.collectedPaths = null;
            }
        }
        // In multi-select, back only returns to normal mode and the activity stays open.
        if (!isNormalMode) { // 返回正常模式
            isNormalMode = true;
            isAllSelected = false;

            photoAdapter.setNormalMode(true);

            titleView.setText(currentFolderName);
            deleteButton.setVisibility(View.GONE);
            multiSelectButton.setImageResource(R.drawable.icon_gallery_list);
        } else {
            // The adapter, folderList and Glide's memory cache are cleared 500 ms after the post,
            // while finish() is called right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 清空适配器
                    photoAdapter.setPhotos(null);
                    folderList.clear();
                    photoAdapter.release();
                    Glide.get(getApplicationContext()).clearMemory();
                }
            }, 500);
            finish();
        }
    }

    /***
     * 文件夹点击监听.
     */
    private FolderAdapter.OnFolderClickListener folderClickListener = new FolderAdapter.OnFolderClickListener() {
        @Override
        public void onFolderClick(View view, final int position) {
            // The popup closes and the folder switches 100 ms after the tap, posted through a
            // Handler on the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    folderPopup.dismiss();
                    // selectFolder runs while currentFolderPath and folderAdapter.selectedPath still
                    // hold the previous folder's path; they are updated only after it returns. Its
                    // "is this the Camera folder" check therefore compares against the old
                    // selection, so moving these lines changes which folder shows the empty tip.
                    selectFolder(position);
                    // The collect button uses currentFolderIndex to return from collection mode.
                    currentFolderIndex = position;
                    currentFolderName = folderAdapter.getFolder(position).name;
                    currentFolderPath = folderAdapter.getFolder(position).path;
                    folderAdapter.setSelectedPath(currentFolderPath);
                }
            }, 100);
        }
    };

    /***
     * 阻断RecyclerView加载过程中的触摸.
     */
    View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the event, so the RecyclerView gets no scroll or click while
            // loading.
            if (isLoading) {
                return true;
            }
            return false;
        }
    };

    /***
     * 数据源加载监听.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Columns by index: 0 is the file path, 1 the display name, 2 the modification date used
        // for sorting, 3 the size; handleCursor reads the first three.
        private final String[] columns = {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.SIZE
        };

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == LOADER_ALL_PHOTOS) { // 加载所有图片
                // All external images, newest modification first.
                return new CursorLoader(
                        PhotoPickActivity.this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, null, null,
                        columns[2] + " DESC");
            } else if (id == LOADER_FOLDER) { // 加载指定文件夹
                // Needs args with a "path" entry; the wildcards on both sides match any file path
                // that contains it, so "/a/b" also matches "/a/bc/x.jpg".
                return new CursorLoader(
                        PhotoPickActivity.this,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        columns[0] + " like ?",
                        new String[]{"%" + args.getString("path") + "%"},
                        columns[2] + " DESC");
            }
            // Any other id gets no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            this.handleCursor(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Nothing to do.
        }

        /***
         * 数据处理.
         * @param loader 加载器
         * @param data 数据游标
         */
        public void handleCursor(Loader<Cursor> loader, Cursor data) {

            // A null cursor changes nothing on screen, but the loader is still destroyed below.
            if (data != null) {// 处理数据源
                // Touches on the grid are blocked from here until a branch below clears isLoading,
                // as an empty result does at once.
                isLoading = true;
                // folderList is emptied before the rows are read, so each load rebuilds it from
                // scratch.
                folderList.clear();
                List<GalleryImage> photoList = new ArrayList<>();

                int count = data.getCount();
                if (count > 0) {
                    data.moveToFirst();
                    do {
                        // Columns are looked up by name on each row; a row with a null path is
                        // skipped entirely.
                        String path = data.getString(data.getColumnIndex(this.columns[0]));
                        String name = data.getString(data.getColumnIndex(this.columns[1]));
                        long dateTime = data.getLong(data.getColumnIndex(this.columns[2]));
                        if (path != null) {
                            GalleryImage photo = new GalleryImage(path, name, dateTime);
                            photoList.add(photo);
                            File file = new File(path);

                            // The parent directory is the folder key: "/sdcard/DCIM/Camera/a.jpg"
                            // gives name "Camera" and path "/sdcard/DCIM/Camera".
                            File parentFile = file.getParentFile();
                            FolderItem folderItem = new FolderItem();
                            folderItem.name = parentFile.getName();
                            folderItem.path = parentFile.getAbsolutePath();
                            folderItem.cover = photo;

                            // Membership uses FolderItem equals on a freshly built item. For a
                            // folder already present, that item and its cover are discarded, so
                            // with newest-first rows the cover stays the folder's newest photo and
                            // later photos append in date order. Each row scans folderList, so the
                            // cost grows with rows times folders.
                            if (!folderList.contains(folderItem)) {
                                List<GalleryImage> photos = new ArrayList<>();
                                photos.add(photo);
                                folderItem.photos = photos;
                                folderList.add(folderItem);
                            } else {
                                FolderItem item = folderList.get(folderList.indexOf(folderItem));
                                item.photos.add(photo);
                            }
                        }
                    } while (data.moveToNext());

                    // In collection mode only the folder list is refreshed; the grid keeps showing
                    // the collection.
                    if (isCollectionMode) { // 图片收藏模式，这里只关心文件夹列表的加载
                        isLoading = false;
                        titleView.setText(getResources().getString(R.string.title_collection));
                        folderAdapter.setFolders(folderList);
                        // Destroyed here as well, because this branch returns before the common
                        // destroy at the end.
                        getSupportLoaderManager().destroyLoader(LOADER_ALL_PHOTOS);
                        return;
                    }

                    // 处理文件夹列表和图片列表
                    for (FolderItem item : folderList) {
                        // The first folder whose path equals the adapter's selected path is shown,
                        // and its name becomes the title.
                        if (folderAdapter.selectedPath.equals(item.path)) {
                            currentFolderName = item.name;
                            titleView.setText(item.name);
                            photoAdapter.setPhotos(item.photos);
                            // 停止加载状态
                            isLoading = false;
                            hasFolderMatch = true;
                            // 匹配正常收藏
                            if (AppHelper.collectedPaths != null && AppHelper.collectedPaths.size() > 0) {
                                // Collected paths are rebuilt as GalleryImage objects so the
                                // adapter's collected set matches the shared list.
                                ArrayList<GalleryImage> cImages = new ArrayList<>();
                                for (int i = 0; i < AppHelper.collectedPaths.size(); i++) {
                                    cImages.add(new GalleryImage(AppHelper.collectedPaths.get(i)));
                                }
                                photoAdapter.setCollectedPhotos(cImages);
                            } else {  // 恢复非收藏图片
                                photoAdapter.setCollectedPhotos(null);
                            }
                            break;
                        }
                    }
                    // 处理文件夹列表匹配失败(即当前文件夹中没有图片)
                    if (!hasFolderMatch) {
                        // No folder matched, so the selected folder has no MediaStore images; the
                        // tip still uses the name held before this load.
                        photoRecycler.setVisibility(View.GONE);
                        TextView tipView = (TextView) findViewById(R.id.tv_tips);
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setText(String.format(getResources().getString(R.string.no_picture_tips), currentFolderName));
                        // 设置当前文件夹为新增的虚拟文件夹
                        currentFolderName = folderAdapter.selectedName;
                        titleView.setText(currentFolderName);
                        // 虚拟文件夹
                        FolderItem fakeFolder = new FolderItem();
                        // The placeholder has the selected name and path and an empty list, and it
                        // is inserted at index 0 so the folder popup still lists it, first.
                        fakeFolder.name = currentFolderName;
                        fakeFolder.path = folderAdapter.selectedPath;
                        fakeFolder.photos = new ArrayList<GalleryImage>();
                        photoAdapter.setPhotos(fakeFolder.photos);

                        // 停止加载状态
                        isLoading = false;
                        // 新增虚拟文件夹
                        folderList.add(0, fakeFolder);

                        // 匹配正常收藏
                        if (AppHelper.collectedPaths != null && AppHelper.collectedPaths.size() > 0) {
                            ArrayList<GalleryImage> cImages = new ArrayList<>();
                            for (int i = 0; i < AppHelper.collectedPaths.size(); i++) {
                                cImages.add(new GalleryImage(AppHelper.collectedPaths.get(i)));
                            }
                            photoAdapter.setCollectedPhotos(cImages);
                        } else {  // 恢复非收藏图片
                            photoAdapter.setCollectedPhotos(null);
                        }
                    }
                    // Reset after each load so the next cursor starts unmatched.
                    hasFolderMatch = false;
                    // 刷新文件夹列表
                    folderAdapter.setFolders(folderList);
                    // The index is found by folder name, not by path.
                    currentFolderIndex = folderAdapter.indexOfName(currentFolderName);
                } else {
                    // An empty cursor only ends the loading state; the grid, title and folder
                    // adapter keep their previous contents.
                    isLoading = false;
                }
            }
            // Destroying the loader after each delivery stops further MediaStore updates; reloads
            // happen only through restartLoader, as in initData and onActivityResult.
            getSupportLoaderManager().destroyLoader(LOADER_ALL_PHOTOS);
        }
    };

    /***
     * 图片点击监听器.
     */
    private PhotoGridAdapter.OnPhotoClickListener photoClickListener = new PhotoGridAdapter.OnPhotoClickListener() {
        @Override
        public void onPhotoClick(View view, int position) {
            if (isNormalMode) { // 预览
                // The viewer gets the list through the shared AppHelper.allPhotos field and the
                // tapped index through the "position" extra.
                AppHelper.allPhotos = photoAdapter.getPhotos();
                Intent albumIntent = new Intent(PhotoPickActivity.this, AlbumPicActivity.class);
                albumIntent.putExtra("position", position);
                // 200 ms after launch, the adapter cache is cleared, the adapter is reattached
                // (which rebinds every visible cell) and Glide's memory cache is emptied.
                startActivityForResult(albumIntent, REQUEST_ALBUM);
                // 延迟清除缓存
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.clearCache();
                        photoRecycler.setAdapter(photoAdapter);
                        Glide.get(getApplicationContext()).clearMemory();
                    }
                }, 200);

            } else {  // 多选切换
                // In multi-select, a tap only refreshes the selection count in the title.
                titleView.setText(getResources().getString(R.string.photo_select_count, photoAdapter.getSelectedCount()));
            }
        }

        @Override
        public void onModeChanged(boolean isNormalMode) { // 列表/多选切换
            // Whatever value arrives, the delete button and multi-select icon are shown, so this
            // path acts as entry into multi-select; the return to normal mode goes through
            // exitPicker and the delete branch.
            PhotoPickActivity.this.isNormalMode = isNormalMode;
            deleteButton.setVisibility(View.VISIBLE);
            multiSelectButton.setImageResource(R.drawable.icon_multi_select);
            titleView.setText(getResources().getString(R.string.photo_select_count, photoAdapter.getSelectedCount()));

            // 友盟.
            MobclickAgent.onEvent(PhotoPickActivity.this, "gallery_btn_lc_multiselect");
            // 新版Google统计.
            analytics.logEvent("gallery_btn_lc_multiselect", null);
        }
    };
}
