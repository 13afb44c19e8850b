/*
 * Holds the folder list given by setFolders and the current selection, and every setter redraws
 * the whole list. Each bind writes a row's name, photo count, cover and highlight. A tap passes
 * the view and the row's current position to the OnFolderClickListener.
 */
package com.zalvilor.android.gallery;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.hicamera.R;

import java.util.ArrayList;

/**
 * Adapter of the gallery's folder popup: one row per folder with its cover, name and photo count.
 * The selected folder's row is highlighted.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    /**
     * The storage root. Photos lying directly in it form a folder titled "../" instead of by name.
     */
    public static final String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Only selectedPath decides the highlight; nothing in this class reads selectedName.
     */
    public String selectedName;
    public String selectedPath;

    private final OnFolderClickListener listener;
    private final Activity activity;
    private ArrayList<FolderItem> folders = new ArrayList<>();

    public FolderAdapter(OnFolderClickListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
        notifyDataSetChanged();
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
        notifyDataSetChanged();
    }

    public void setFolders(ArrayList<FolderItem> folders) {
        // The list is kept as given, not copied, so the caller's later changes to it appear after
        // the next refresh.
        this.folders = folders;
        notifyDataSetChanged();
    }

    public FolderItem getFolder(int position) {
        return folders.get(position);
    }

    /**
     * @return the index of the first folder with this name, or -1.
     */
    public int indexOfName(String name) {
        for (int i = 0; i < folders.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null name matches the first folder
            // whose name is null.
            if (TextUtils.equals(folders.get(i).name, name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_folder, parent, false);
        return new FolderHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderHolder holder, int position) {
        FolderItem folder = folders.get(position);
        if (parentPath.equals(folder.path)) {
            holder.nameView.setText("../");
        } else {
            holder.nameView.setText(folder.name);
        }
        // The count is the size of the folder's photo list, which must not be null.
        holder.countView.setText(String.valueOf(folder.photos.size()));
        if (folder.cover != null) {
            // The cover is decoded again on every bind, because this adapter keeps no bitmap
            // cache. A folder without a cover clears the image, so a recycled row doesn't keep the
            // previous folder's cover.
            holder.coverView.setImageBitmap(CameraUtils.loadSampledBitmap(activity, folder.cover.path, 200));
        } else {
            holder.coverView.setImageDrawable(null);
        }
        // With a null selectedPath no row is highlighted. Selected rows are light grey and the
        // rest white; both colours are set so that a recycled row loses an old highlight.
        boolean selected = folder.path.equals(selectedPath);
        holder.itemView.setBackgroundColor(selected ? 0xFFE0E0E0 : 0xFFFFFFFF);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays right after rows move without being rebound.
                listener.onFolderClick(view, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Views of one folder row.
     */
    static class FolderHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView countView;

        FolderHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_folder_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_folder_name);
            countView = (TextView) itemView.findViewById(R.id.tv_folder_count);
        }
    }

    public interface OnFolderClickListener {
        void onFolderClick(View view, int position);
    }
}
