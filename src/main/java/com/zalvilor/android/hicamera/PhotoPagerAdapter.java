/*
 * Feeds a ViewPager with full-screen photo pages, one page per GalleryImage path. instantiateItem
 * takes a page view from a growing pool, clears it, and, if read-storage permission is granted,
 * loads the file through Glide at half of a size derived from the memory tier and the EXIF
 * rotation. Without that permission it asks the hosting BaseActivity to request it and adds the
 * empty page anyway. destroyItem only detaches a view, which lets obtainView hand it out again.
 * The context must be an Activity that is also a BaseActivity, because both casts depend on that.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.gallery.GalleryImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter
{
    private List<GalleryImage> photos = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private List<View> recycledViews = null;
    /**
     * Request code sent with the storage permission request, so the activity's result callback can
     * recognize this request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 11;

    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSizeKb = maxMemoryKb / 8;

    public PhotoPagerAdapter(Context context, List<GalleryImage> photos)
    {
        this.photos = photos;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.recycledViews = new ArrayList<>();
    }


    /**
     * A null list is replaced with an empty one so get(position) never runs on null.
     * notifyDataSetChanged then makes the pager rebuild its pages.
     */
    public void setPhotos(List<GalleryImage> photos) {
        if(photos == null) {
            this.photos = new ArrayList<>();

        }else {
            this.photos = photos;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a byte count: getByteCount on API 12 and later, otherwise rowBytes × height. For
     * example, a 100×50 ARGB_8888 bitmap gives 400 × 50 = 20000.
     */
    public long getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    @Override
    public int getCount()
    {
        // Reports 0 while photos is null, which can happen if the constructor was given null.
        return this.photos==null?0:this.photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Each page's key object is the page view itself, because instantiateItem returns the
        // view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View convertView = obtainView();
        PageImageHolder holder = (PageImageHolder) convertView.getTag();
        // A reused view drops its earlier photo, so a page that loads nothing shows none.
        Glide.clear(holder.image);

        // The permission check repeats every time a page is created, so a grant given later takes
        // effect on the next page built.
        if (ActivityCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The image bounds and a square box whose side depends on the memory tier go to
            // computeScaledSize, which supplies the target size used for loading.
            int[] imageSize = CameraUtils.getImageBounds(context, photos.get(position).path);  //原图尺寸
            int viewSide = CameraUtils.getScaledSizeForLevel(context, HiApplication.memoryTier);
            int[] viewSize = {viewSide, viewSide}; // viewer 尺寸
            int[] scaleSize = CameraUtils.computeScaledSize(imageSize, viewSize);

            int angle = CameraUtils.getExifRotation(photos.get(position).path);
            // At 90 or 270 degrees the width and height are swapped so the target box follows the
            // rotated image; for example, 800×600 becomes 600×800.
            if (angle == 90 || angle == 270) {
                int width = scaleSize[0];
                scaleSize[0] = scaleSize[1];
                scaleSize[1] = width;
            }

            //调整预览的分辨率,防止OOM
            if(scaleSize[0] / 2 != 0 && scaleSize[1] / 2 != 0)
            {
                // Loads at half of the scaled size with both memory and disk caching turned off.
                // The guard before this call skips it when either half rounds down to 0; for
                // example, a scaled side of 1 gives 1 / 2 = 0, and a toast is shown instead.
                Glide.with(context)
                        .load("file://" + photos.get(position).path)
                        .override(scaleSize[0] / 2, scaleSize[1] / 2)
                        .fitCenter()
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.image);
                // Empties Glide's memory cache after every page load, so bitmaps from earlier
                // pages are not kept there.
                Glide.get(context).clearMemory();
            }
            else
            {
                Toast.makeText(context, context.getResources().getString(R.string.read_failed), Toast.LENGTH_LONG).show();
            }



        } else {

            ((BaseActivity) context).requestPermissionsIfNeeded((Activity) context, REQUEST_STORAGE_PERMISSION
                    , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, AppHelper.PREF_SDCARD_PERMISSION_ASKED,
                    context.getString(R.string.request_permission_title), context.getString(R.string.request_gallery_permission));
        }

        // The page is attached whether or not a photo loaded, so the pager always has a view for
        // this position.
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View convertView = (View) object;
        // The view is only detached. It stays in recycledViews, and with no parent it is the next
        // candidate for obtainView.
        container.removeView(convertView);
    }

    /**
     * Returns the first pooled view that has no parent; otherwise it inflates a new page, tags it
     * with a PageImageHolder and adds it to the pool. The pool never shrinks, so its size equals
     * the most pages that were ever attached at the same time.
     */
    private View obtainView() {
        Iterator<View> it = this.recycledViews.iterator();
        while(it.hasNext()) {
            View next = it.next();
            if(null == next.getParent()) {
                return next;
            }

        }
        View convertView = null;
        if(null == convertView) {
            PageImageHolder holder = new PageImageHolder();
            convertView = inflater.inflate(R.layout.item_album_pic_pager, null);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_album_pic);
            convertView.setTag(holder);
            this.recycledViews.add(convertView);
        }
        return convertView;
    }

    /**
     * Stored as each page's tag so instantiateItem can reach the ImageView without calling
     * findViewById again.
     */
    class PageImageHolder
    {
        ImageView image;
    }
}
