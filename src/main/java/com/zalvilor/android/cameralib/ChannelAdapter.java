/*
 * Feeds the share grid from the caller's list, held by reference, so the count and cells reflect
 * that list as it is when the grid asks. Changes to it need notifyDataSetChanged from outside.
 * Cells are reused through convertView, and every bind sets both icon and name, so a reused cell
 * keeps nothing of its previous target.
 */
package com.zalvilor.android.cameralib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PackeInfoBean;

import java.util.List;

/**
 * Adapter of the share grid: one cell per share target with its icon and name. The icon is
 * iconRes when set, otherwise the installed app's own icon.
 */
public class ChannelAdapter extends BaseAdapter {

    private Activity activity;
    private List<PackeInfoBean> channels;
    private LayoutInflater inflater;

    public ChannelAdapter(Activity activity, List<PackeInfoBean> channels) {
        this.activity = activity;
        this.channels = channels;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_channel, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_channel_icon);
        TextView name = (TextView) convertView.findViewById(R.id.tv_channel_name);
        PackeInfoBean channel = channels.get(position);
        // An iconRes of 0 means no bundled icon, and the installed package's icon is looked up
        // instead, on the UI thread at every bind.
        if (channel.iconRes != 0) {
            icon.setImageResource(channel.iconRes);
        } else {
            icon.setImageDrawable(CameraUtils.getAppIcon(activity, channel.packageName));
        }
        name.setText(channel.appName);
        return convertView;
    }
}
