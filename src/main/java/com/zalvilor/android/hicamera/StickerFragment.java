/*
 * Shows a three-column grid of stickers from HelloweenAdapter and, when one is tapped, asks the
 * hosting EditImageActivity to add the sticker at that position. The grid is built in
 * onActivityCreated, after onCreateView has inflated the layout that getView() returns.
 */
package com.zalvilor.android.hicamera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.android.hicamera.a.HelloweenAdapter;

public class StickerFragment extends Fragment
{
    private RecyclerView stickerList = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
    }

    private void initViews(View view)
    {
        stickerList = (RecyclerView) view.findViewById(R.id.recycler_sticker);
        stickerList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        HelloweenAdapter adapter = new HelloweenAdapter();
        stickerList.setAdapter(adapter);
        // The position is passed as a decimal string for both arguments; for example, position 4
        // gives "4" and "4". The cast requires the host activity to be an EditImageActivity.
        adapter.setOnItemClickListener(new HelloweenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ((EditImageActivity)getActivity()).addHalloweenSticker(position + "", position +"");
            }
        });
    }


}
