/*
 * Keeps the shown photos, an optional list of collected photos and a set of selected photos, and
 * redraws each cell from them on every bind. Thumbnails are decoded during binding on a cache miss
 * and then kept in an LRU cache keyed by path. A long press in normal mode switches to
 * multi-select and reports it through onModeChanged(false); setNormalMode(true) switches back and
 * drops the selection. deleteSelected changes the files, the list and AppHelper.collectedPaths
 * together.
 */
package com.zalvilor.android.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.hicamera.AppHelper;
import com.zalvilor.android.hicamera.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter of the gallery's three-column photo grid. In normal mode a tap opens the photo; a long
 * press enters multi-select, where taps toggle the selection. Collected photos carry a marker.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {

    /**
     * The size passed to CameraUtils.loadSampledBitmap for every thumbnail, the same 200 that
     * FolderAdapter uses for covers.
     */
    private static final int THUMB_SIZE = 200;

    private final OnPhotoClickListener listener;
    private final Activity activity;
    /**
     * The list given to setPhotos, not a copy, so deleteSelected also removes photos from the
     * caller's list.
     */
    private List<GalleryImage> photos = new ArrayList<>();
    /**
     * Null means no photo shows the collected marker.
     */
    private List<GalleryImage> collectedPhotos = null;
    /**
     * Matches by path through GalleryImage.equals, so a photo stays selected when it is looked up
     * through another object with the same path.
     */
    private final Set<GalleryImage> selectedPhotos = new HashSet<>();
    private boolean normalMode = true;
    /** Thumbnails by path, up to an eighth of the heap counted in bytes. */
    private final LruCache<String, Bitmap> thumbCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // For example a 256 MB heap gives a 32 MB budget, and a 200 x 150 ARGB_8888
                    // thumbnail counts 200 * 150 * 4 = 120,000 bytes against it.
                    return value.getByteCount();
                }
            };

    public PhotoGridAdapter(OnPhotoClickListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    public void setPhotos(List<GalleryImage> photos) {
        this.photos = photos == null ? new ArrayList<GalleryImage>() : photos;
        // Selections from the old list may not exist in the new one, so they are dropped.
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    public List<GalleryImage> getPhotos() {
        return photos;
    }

    public void setCollectedPhotos(ArrayList<GalleryImage> collectedPhotos) {
        this.collectedPhotos = collectedPhotos;
        notifyDataSetChanged();
    }

    public void setNormalMode(boolean normalMode) {
        this.normalMode = normalMode;
        // Leaving multi-select drops the selection, while entering it keeps whatever is selected;
        // no mode callback is sent from here.
        if (normalMode) {
            selectedPhotos.clear();
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Photos with the same path collapse into one entry in the set.
        selectedPhotos.addAll(photos);
        notifyDataSetChanged();
    }

    public void unselectAll() {
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPhotos.size();
    }

    /**
     * Deletes the selected files and removes them from the list and the collection.
     */
    public void deleteSelected() {
        // The loop removes from other collections, never from the set it walks, so the iteration
        // is undisturbed; the set is cleared only afterwards.
        for (GalleryImage photo : selectedPhotos) {
            CameraUtils.deleteImageByPath(activity, photo.path);
            // Removes the first list entry with the same path.
            photos.remove(photo);
            // Dropping the cached thumbnail keeps a later file at the same path from showing the
            // deleted image.
            thumbCache.remove(photo.path);
            if (AppHelper.collectedPaths != null) {
                AppHelper.collectedPaths.remove(photo.path);
            }
        }
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    public void clearCache() {
        thumbCache.evictAll();
    }

    public void release() {
        thumbCache.evictAll();
        // A fresh list, so the caller's list is no longer held or changed.
        photos = new ArrayList<>();
        collectedPhotos = null;
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_photo_grid, parent, false);
        // Square cells, three to a row.
        int side = activity.getResources().getDisplayMetrics().widthPixels / 3;
        // A 1080-pixel-wide screen gives 360 x 360 cells; integer division drops any remainder, so
        // 1081 also gives 360.
        view.setLayoutParams(new RecyclerView.LayoutParams(side, side));
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position) {
        GalleryImage photo = photos.get(position);
        Bitmap thumb = thumbCache.get(photo.path);
        if (thumb == null) {
            // A failed decode is not cached, so the next bind of this photo tries again, and
            // setImageBitmap(null) clears what a recycled cell showed.
            thumb = CameraUtils.loadSampledBitmap(activity, photo.path, THUMB_SIZE);
            if (thumb != null) {
                thumbCache.put(photo.path, thumb);
            }
        }
        holder.photoView.setImageBitmap(thumb);

        if (normalMode) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(View.VISIBLE);
            // Each cell's check box reflects whether its photo is in selectedPhotos.
            holder.checkView.setImageResource(selectedPhotos.contains(photo)
                    ? android.R.drawable.checkbox_on_background
                    : android.R.drawable.checkbox_off_background);
        }
        // contains compares by path, so the collected list may hold objects other than the ones in
        // photos.
        boolean collected = collectedPhotos != null && collectedPhotos.contains(photo);
        holder.collectedView.setVisibility(collected ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION is returned while the cell is being removed or before the next
                // layout, and the tap is ignored then.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (!normalMode) {
                    // The selection changes before the listener runs, so the listener sees the
                    // updated getSelectedCount(). The listener is called in both modes.
                    toggle(pos);
                }
                listener.onPhotoClick(view, pos);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (!normalMode || pos == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed in multi-select.
                    return false;
                }
                // The pressed photo is the first one selected.
                normalMode = false;
                selectedPhotos.add(photos.get(pos));
                // All cells are rebound so that each one shows its check box, and then the
                // listener is told that normal mode has ended.
                notifyDataSetChanged();
                listener.onModeChanged(false);
                return true;
            }
        });
    }

    private void toggle(int position) {
        GalleryImage photo = photos.get(position);
        // Set.remove returns false when the photo was absent, so a single lookup both unselects
        // the photo and decides whether to select it.
        if (!selectedPhotos.remove(photo)) {
            selectedPhotos.add(photo);
        }
        // Only this cell is rebound.
        notifyItemChanged(position);
    }

    /**
     * Views of one grid cell.
     */
    static class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ImageView checkView;
        ImageView collectedView;

        PhotoHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.iv_grid_photo);
            checkView = (ImageView) itemView.findViewById(R.id.iv_grid_check);
            collectedView = (ImageView) itemView.findViewById(R.id.iv_grid_collected);
        }
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(View view, int position);

        void onModeChanged(boolean isNormalMode);
    }
}
