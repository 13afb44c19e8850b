/*
 * Shows each photo of the shared gallery list as one page of a swipeable pager and acts on
 * whichever photo is current: it can toggle the photo's collected state, open the editor or share
 * screen, show its EXIF details, or delete it. The page index, the photo object and its path sit
 * in fields that onPageSelected updates and every action reads, so all buttons work on the photo
 * last swiped to. The pager is filled, and the delete, share and edit buttons are wired, only once
 * read-storage permission is granted. Deletion likewise waits for write permission. Leaving goes
 * through finishWithResult, which closes at once and frees image memory half a second later.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.bumptech.glide.Glide;
import com.zalvilor.android.cameralib.ExifUtils;
import com.zalvilor.android.cameralib.MediaScanNotifier;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.CommonDialog;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.TitleBar;
import com.zalvilor.android.gallery.GalleryImage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AlbumPicActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for both the editor and the share screen; onActivityResult closes this screen
	 * on a RESULT_OK with data from either.
	 */
	private static final int REQUEST_EDIT = 12;

	/**
	 * Assigned only after super.onCreate returns, so it is still null while the base class runs
	 * initLayout, initViews and initData.
	 */
	private Context context = null;
	/**
	 * Path of the photo on screen, read by every action (collect, edit, share, info, delete,
	 * wallpaper); initViews and onPageSelected keep it in step with currentPhoto.
	 */
	private String photoPath = null;

	private PhotoPagerAdapter adapter = null;

	private GalleryImage currentPhoto = null;

	private ViewPager viewPager = null;
	private ImageView collectView = null;
	private List<GalleryImage> photoList = null;
	/**
	 * Pager index of the current photo, first taken from the "position" intent extra and then
	 * updated on each page change.
	 */
	private int position  = 0;
	/**
	 * Mirrors whether photoPath is in AppHelper.collectedPaths; onResume and onPageSelected resync
	 * it and the collect button flips it.
	 */
	private boolean collected = false;
	private ActivityHandler handler = null;


	/**
	 * msg.what codes sent from the wallpaper worker thread to ActivityHandler.
	 */
	private static final int MSG_WALLPAPER_FAILED = 0;
	private static final int MSG_WALLPAPER_SUCCEEDED = 100;

	/**
	 * Request codes passed through requestPermissionsIfNeeded; onPermissionGranted and
	 * onPermissionDenied switch on them.
	 */
	private static final int REQUEST_READ_STORAGE_PERMISSION = 11;
	private static final int REQUEST_DELETE_STORAGE_PERMISSION = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	protected void initLayout() {
		super.initLayout();
	    pageName = "AlbumPicActivity";
		setContentView(R.layout.activity_album_pic);
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Share and edit are disabled before another screen is launched, so they are enabled again
		// on return. The collect icon is resynced from AppHelper.collectedPaths in case that set
		// changed while this screen was hidden.
		setShareAndEditEnabled(true);
		if (AppHelper.collectedPaths != null
				&& AppHelper.collectedPaths.contains(photoPath)) {

			collectView.setImageResource(R.drawable.icon_collected);
			collected = true;
		} else {

			collectView.setImageResource(R.drawable.icon_uncollected);
			collected = false;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();

		// getToolbarHelper looks up the toolbar view, which works here because initLayout has
		// already set the content view.
		TitleBar titleBar = getToolbarHelper();
		titleBar.setup();
		titleBar.setBackgroundColorRes(R.color.recyclerview_background);

		position = getIntent().getIntExtra("position", 0);
		// The list is the one held by AppHelper, not a copy, so the deletion in
		// onPermissionGranted removes from it directly.
		photoList = AppHelper.allPhotos;
		collectView = (ImageView) findViewById(R.id.iv_collect);
		viewPager = (ViewPager) findViewById(R.id.vp_preview);

		ImageView photoInfo = (ImageView)findViewById(R.id.iv_right1);
		photoInfo.setVisibility(View.VISIBLE);
		photoInfo.setImageResource(R.drawable.icon_photo_info);
		photoInfo.setOnClickListener(this);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keep the index, the photo object and its path in step with the new page, then
				// resync the collect icon for that photo.
				AlbumPicActivity.this.position = position;
				currentPhoto = photoList.get(AlbumPicActivity.this.position);
				photoPath = currentPhoto.path;
				if (AppHelper.collectedPaths != null
						&& AppHelper.collectedPaths.contains(photoPath)) {

					collectView.setImageResource(R.drawable.icon_collected);
					collected = true;
				} else {

					collectView.setImageResource(R.drawable.icon_uncollected);
					collected = false;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// With no photo list, nothing is loaded and no buttons are wired. Otherwise the pager is
		// set up in the read-permission callback, which runs synchronously inside this call when
		// the permission is already held.
		if (photoList != null) {
			currentPhoto = photoList.get(position);
			photoPath = currentPhoto.path;
			collectView.setOnClickListener(this);
			requestPermissionsIfNeeded(this,
					REQUEST_READ_STORAGE_PERMISSION,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					"permission_sdcard_is_first_request",
					getString(R.string.request_permission_title),
					getString(R.string.request_gallery_permission));

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_edit:
			// Edit-tap counter kept in preferences. Outside the listed languages, taps at counts 0
			// to 5 open the editor and the tap at count 6 shows the rate dialog instead. The
			// counter stops at 7, and from then on every tap opens the editor.
			float clickEditCount = PrefUtils.getFloat(this, "clickEdit", 0f);
			// For fr, th, pt and in the editor opens directly, the counter is not updated and the
			// rate dialog never appears.
			switch (CameraUtils.language) {
				case "fr":
				case "th":
				case "pt":
				case "in": {
					// Disabling share and edit keeps a second tap from launching another screen
					// before this one returns; onResume re-enables them.
					setShareAndEditEnabled(false);
					MobclickAgent.onEvent(this, "btn_edit");
					analytics.logEvent("btn_edit", null);
					Intent intent = new Intent(context, EditImageActivity.class);
					intent.putExtra("photoPath", photoPath);
					CameraUtils.cachedBitmap = null;
					// Half a second after the editor is launched, Glide's memory cache is cleared
					// and a GC is requested to release bitmaps held for the pager.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Glide.get(AlbumPicActivity.this).clearMemory();
							System.gc();
						}
					}, 500);
					startActivityForResult(intent, REQUEST_EDIT);
					break;
				}

				default:
					if (clickEditCount == 6){
						showRateDialog();
					}else {
						setShareAndEditEnabled(false);
						MobclickAgent.onEvent(this, "btn_edit");
						analytics.logEvent("btn_edit", null);
						Intent intent = new Intent(context, EditImageActivity.class);
						intent.putExtra("photoPath", photoPath);
						CameraUtils.cachedBitmap = null;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Glide.get(AlbumPicActivity.this).clearMemory();
								System.gc();
							}
						}, 500);
						startActivityForResult(intent, REQUEST_EDIT);
					}

					// Worked case: a stored 6 becomes 7 after the rate dialog, and 7 fails this
					// test, so the dialog is shown only once.
					if (clickEditCount<=6)
						PrefUtils.putFloat(this, "clickEdit", clickEditCount+1);
					break;
			}
			break;
		case R.id.iv_share:
			setShareAndEditEnabled(false);
			Intent shareIntent = new Intent(context, ShareActivity.class);
			shareIntent.putExtra("photoPath", photoPath);
			CameraUtils.cachedBitmap = null;
			// The share screen reuses REQUEST_EDIT, so an OK result with data from it closes this
			// screen just as the editor's does.
			startActivityForResult(shareIntent, REQUEST_EDIT);
			break;
		case R.id.iv_delete:
			showDeleteDialog();
			break;
		case R.id.iv_collect:
			// Flip the icon, the flag and the membership of photoPath in the shared collected set;
			// the toast and analytics events fire only when adding.
			if (collected) {
				collectView.setImageResource(R.drawable.icon_uncollected);
				collected = false;
				if (AppHelper.collectedPaths != null
						&& AppHelper.collectedPaths.contains(photoPath)) {
					AppHelper.collectedPaths.remove(photoPath);

				}

			} else {
				collected = true;
				collectView.setImageResource(R.drawable.icon_collected);
				if (AppHelper.collectedPaths != null)
					AppHelper.collectedPaths.add(photoPath);

				Toast.makeText(
						this,
						getResources().getString(R.string.sucess_collect),
						Toast.LENGTH_SHORT).show();

				MobclickAgent.onEvent(this,"gallery_btn_pic_storage_pvw");
				analytics.logEvent("gallery_btn_pic_storage_pvw",null);

			}
			break;
		case R.id.iv_right1:
			showPhotoInfo();
			MobclickAgent.onEvent(this,"album_photo_info");
			analytics.logEvent("album_photo_info",null);
			break;

		default:
			break;
		}
	}

	/**
	 * Shown on the tap where the stored edit count is 6. Declining leads to the feedback prompt,
	 * and accepting opens RateDialog.
	 */
	private  void showRateDialog(){
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setTitleText(getString(R.string.dialog_first_rate_title));
		dialog.setMessageText(getString(R.string.dialog_first_rate_content));
		dialog.setNegativeButton(getString(R.string.dialog_first_rate_cancel), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				showFeedbackDialog();
			}
		});
		dialog.setPositiveButton(getString(R.string.dialog_first_rate_confirm), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				RateDialog rateDialog = new RateDialog(context);
				rateDialog.showRateDialog(context,"camera");
			}
		});
		dialog.show();
	}

	/**
	 * Cancel stores "Y" under "hasShow" in preferences; confirm opens the feedback screen through
	 * FeedbackAPI.
	 */
	private void showFeedbackDialog() {
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setTitleText(getString(R.string.dialog_feedback_title));
		dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PrefUtils.putString(context,"hasShow","Y");
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				FeedbackAPI.openFeedbackActivity(context);
			}
		});
		dialog.show();
	}

	/**
	 * Runs on the looper of the thread that created ActivityHandler. It hides the progress shown
	 * by setAsWallpaper and reports the outcome carried in msg.what.
	 */
	private void handleWallpaperResult(Message msg) {
		this.hideProgress();

		switch (msg.what) {
			case MSG_WALLPAPER_FAILED:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_pic_wall_paper_fail), Toast.LENGTH_SHORT).show();
				break;
			case MSG_WALLPAPER_SUCCEEDED:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_pic_wall_paper_sucess), Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * The handler is created here, on the calling thread, so worker messages return to that
	 * thread. Decoding the file and setting the wallpaper, sized to the default display, run on a
	 * new thread while the progress HUD shows; an IOException reports failure.
	 */
	private void setAsWallpaper() {
		handler = new ActivityHandler(this);
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					WallpaperManager wpm = WallpaperManager.getInstance(AlbumPicActivity.this);
					wpm.suggestDesiredDimensions(getWindowManager().getDefaultDisplay().getWidth(),
							getWindowManager().getDefaultDisplay().getHeight());
					Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
					wpm.setBitmap(bitmap);
					bitmap.recycle();
					handler.sendEmptyMessage(MSG_WALLPAPER_SUCCEEDED);
				} catch (IOException e) {
					handler.sendEmptyMessage(MSG_WALLPAPER_FAILED);
				}
			}
		}).start();
		showProgress();
	}


	/**
	 * Builds the dialog from the EXIF map of photoPath. If reading that map throws IOException, a
	 * toast is shown and the dialog is never displayed.
	 */
	private void showPhotoInfo() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		final View view = View.inflate(this, R.layout.layout_photo_info, null);
		view.findViewById(R.id.tv_photo_info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(view);

		Display display = getWindowManager().getDefaultDisplay();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog width is 80% of the display, e.g. 1080 px gives 864 px.
		lp.width = (int)(display.getWidth() * 0.8);
		window.setAttributes(lp);

		try {
			Map<String,String> exifInfo = ExifUtils.getExifInfo(photoPath);
			try {
				// The EXIF date "yyyy:MM:dd HH:mm:ss" is rewritten with slashes, and its space
				// becomes a line break so date and time sit on two lines. An unparsable date
				// leaves the field empty.
				Date date = AppHelper.parseDate(exifInfo.get("modified_time"),"yyyy:MM:dd HH:mm:ss");
				String time = AppHelper.formatDate(date,"yyyy/MM/dd HH:mm:ss");
				((TextView) view.findViewById(R.id.tv_modified_time)).setText(time.replace(" ","\n"));
			} catch (ParseException e) {
				((TextView) view.findViewById(R.id.tv_modified_time)).setText("");
			}

			// A coordinate of "0.0" is treated as no location and leaves the layout's default
			// text.
			if (!"0.0".equals(exifInfo.get("location_latitude"))){
				((TextView)view.findViewById(R.id.tv_location_latitude)).setText(exifInfo.get("location_latitude"));
			}

			if (!"0.0".equals(exifInfo.get("location_longitude"))){
				((TextView)view.findViewById(R.id.tv_location_longitude)).setText(exifInfo.get("location_longitude"));
			}

			((TextView)view.findViewById(R.id.tv_width)).setText(exifInfo.get("width"));
			((TextView)view.findViewById(R.id.tv_height)).setText(exifInfo.get("height"));

			((TextView)view.findViewById(R.id.tv_maker)).setText(exifInfo.get("maker"));
			((TextView)view.findViewById(R.id.tv_model)).setText(exifInfo.get("model"));

			String flash = exifInfo.get("flash");
			// Any non-empty flash value other than "0" shows as flash on; empty or "0" shows flash
			// off.
			if (!TextUtils.isEmpty(flash) && !"0".equals(flash)) {
				((TextView)view.findViewById(R.id.tv_falsh)).setText(getResources().getString(R.string.flash_open));
			}else {
				((TextView)view.findViewById(R.id.tv_falsh)).setText(getResources().getString(R.string.flash_close));
			}
			String focalLength = exifInfo.get("focal_length");
			// A rational "num/den" is shown as the quotient with at most one decimal. For example,
			// "4730/1000" gives 4.73, then "4.7mm", and "50/1" gives "50.0mm". Values without "/"
			// get "mm" appended as they are.
			if (!TextUtils.isEmpty(focalLength) && focalLength.contains("/")){
				String[] rational = focalLength.split("/");
				focalLength = String.valueOf(Float.parseFloat(rational[0]) / Float.parseFloat(rational[1]));
				if (focalLength.length()>3){
					((TextView)view.findViewById(R.id.tv_focal_length)).setText(focalLength.substring(0,focalLength.indexOf(".") + 2) + "mm");
				}else {
					((TextView)view.findViewById(R.id.tv_focal_length)).setText(focalLength + "mm");
				}

			}else if (!TextUtils.isEmpty(focalLength)){
				((TextView)view.findViewById(R.id.tv_focal_length)).setText(focalLength + "mm");
			}

			String whiteBalance = exifInfo.get("white_balance");
			// A white balance of "0" or empty shows as auto, anything else as manual.
			if (!TextUtils.isEmpty(whiteBalance) && !"0".equals(whiteBalance)){
				((TextView)view.findViewById(R.id.tv_white_balance)).setText(getResources().getString(R.string.white_balance_manual));
			}else {
				((TextView)view.findViewById(R.id.tv_white_balance)).setText(getResources().getString(R.string.white_balance_auto));
			}

			((TextView)view.findViewById(R.id.tv_aperture)).setText(exifInfo.get("aperture"));


			String exposure = exifInfo.get("exposure_time");
			// Decimal seconds under one become a reciprocal rounded to int, e.g. "0.25" gives
			// "1/4". Other values, such as "2.0" or "0", are shown unchanged.
			if (!TextUtils.isEmpty(exposure) && exposure.contains(".")
					&& Float.parseFloat(exposure) > 0 && Float.parseFloat(exposure) < 1){
				int exposureNum = Math.round(1/Float.parseFloat(exposure));
				((TextView)view.findViewById(R.id.tv_exposure)).setText("1/" + exposureNum);
			}else {
				((TextView)view.findViewById(R.id.tv_exposure)).setText(exposure);
			}

			((TextView)view.findViewById(R.id.tv_iso)).setText(exifInfo.get("iso"));
			((TextView)view.findViewById(R.id.tv_path)).setText(photoPath);
			dialog.show();

		} catch (IOException e) {
			Toast.makeText(this, getResources().getString(R.string.get_photo_info_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Confirming does not delete yet. It requests write-storage permission, and the deletion runs
	 * in onPermissionGranted. This request shares its first-request preference key with the read
	 * request made in initViews.
	 */
	private void showDeleteDialog() {
		final CommonDialog dialog = new CommonDialog(this, false);
		dialog.setTitleText(getResources().getString(R.string.warn_to_delete_title), "#757575");
		dialog.setMessageText(getResources().getString(R.string.warn_to_delete_content),
				"#757575");
		dialog.setExtraViewVisibility(View.GONE);
		dialog.setNegativeButton(getResources().getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
		dialog.setPositiveButton(getResources().getString(R.string.delete),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						requestPermissionsIfNeeded(AlbumPicActivity.this,
								REQUEST_DELETE_STORAGE_PERMISSION,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								"permission_sdcard_is_first_request",
								getString(R.string.request_permission_title),
								getString(R.string.request_gallery_delete_permission));
					}
				});
		dialog.show();
	}

	/**
	 * From KitKat on, MediaScanNotifier gets the single path; older versions broadcast
	 * ACTION_MEDIA_MOUNTED for the whole external storage root instead.
	 */
	private void notifyMediaScan(String picPath) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new MediaScanNotifier(AlbumPicActivity.this, picPath);
		} else {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}

	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		switch (requestCode) {
			case REQUEST_READ_STORAGE_PERMISSION:
				// With read permission granted, fill the pager, jump to the requested index
				// without animation, and only then wire delete, share and edit.
				adapter = new PhotoPagerAdapter(AlbumPicActivity.this, photoList);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(position, false);
				adapter.notifyDataSetChanged();
				findViewById(R.id.iv_delete).setOnClickListener(this);
				findViewById(R.id.iv_share).setOnClickListener(this);
				findViewById(R.id.iv_edit).setOnClickListener(this);
				break;
			case REQUEST_DELETE_STORAGE_PERMISSION:
				// The file is deleted, rescanned and dropped from the shared list and collected
				// set only if it still exists. Result 6 carrying the path is sent and the screen
				// closes either way.
				File file = new File(photoPath);
				if (file.exists()) {
					CameraUtils.deleteImageByPath(this, photoPath);
					notifyMediaScan(photoPath);
					AppHelper.allPhotos.remove(currentPhoto);
					if (AppHelper.collectedPaths != null
							&& AppHelper.collectedPaths.contains(photoPath)) {
						AppHelper.collectedPaths.remove(photoPath);
					}
					adapter.setPhotos(AppHelper.allPhotos);
				}
				Intent intent = new Intent(AlbumPicActivity.this,PhotoPickActivity.class);
				intent.putExtra("delete_photopath",photoPath);
				MobclickAgent.onEvent(this,"gallery_btn_delete");
				analytics.logEvent("gallery_btn_delete",null);
				setResult(6,intent);
				finishWithResult();
				break;
		}
	}

	private void setShareAndEditEnabled(boolean enabled) {
		findViewById(R.id.iv_share).setEnabled(enabled);
		findViewById(R.id.iv_edit).setEnabled(enabled);
	}

	@Override
	protected void onPermissionDenied(int requestCode) {
		switch (requestCode) {
			case REQUEST_READ_STORAGE_PERMISSION:
				// Without read access the pager cannot be filled, so the screen closes; a denied
				// delete leaves the screen open.
				Toast.makeText(AlbumPicActivity.this, getString(R.string.read_failed), Toast.LENGTH_LONG).show();
				finish();
				break;
			case REQUEST_DELETE_STORAGE_PERMISSION:
				Toast.makeText(AlbumPicActivity.this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result clears the shared cached bitmap. A RESULT_OK with null data changes
		// nothing and stays on this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_EDIT:
					if (data != null) {
						finishWithResult();
					}
					break;
			}
		} else {
			CameraUtils.cachedBitmap = null;
		}
	}

	/**
	 * Finishes immediately, then 500 ms later drops the photo list reference, empties the adapter
	 * and clears Glide's memory cache. It is used for back, for editor or share completion, and
	 * after deletion.
	 */
	private void finishWithResult() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				photoList = null;
				if (adapter != null) {
					adapter.setPhotos(null);
				}
				Glide.get(AlbumPicActivity.this).clearMemory();
				System.gc();
			}
		}, 500);
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed so that closing always goes through finishWithResult.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finishWithResult();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Holds the activity through a SoftReference, so a pending message does not keep it strongly
	 * reachable; once the reference is cleared, messages are dropped.
	 */
	static class ActivityHandler extends Handler {

		private final SoftReference<AlbumPicActivity> ref;

		ActivityHandler(AlbumPicActivity albumPicActivity) {
			ref = new SoftReference<>(albumPicActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			AlbumPicActivity activity = ref.get();
			if (activity != null) {
				activity.handleWallpaperResult(msg);
			}
		}
	}
}
