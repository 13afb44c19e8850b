/*
 * Shows a five-column grid of 118 stickers and passes the tapped one to the hosting
 * EditImageActivity. onCreate fills the ids before any view exists. onActivityCreated wires the
 * RecyclerView once the inflated view is available, so getView() is not null there.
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

import com.zalvilor.android.cameralib.EmojiAdapter;

public class StickerFragment2 extends Fragment{

      private RecyclerView stickerList=null;
      private EmojiAdapter stickerAdapter=null;
      private int []stickerIds=null;

    public StickerFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids run from 1 to 118, so stickerIds[position] is always position + 1; EmojiAdapter
        // receives this same array.
        stickerIds=new int[118];
        for(int i=0;i<118;i++){
            stickerIds[i]=i+1;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecycler(getView());

    }

    private void setupRecycler(View view) {
        stickerList=(RecyclerView)view.findViewById(R.id.recycler_sticker);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(getContext(),5);
        stickerList.setLayoutManager(gridLayoutManager);

        stickerAdapter=new EmojiAdapter(getContext(),stickerIds);
        stickerList.setAdapter(stickerAdapter);
        stickerAdapter.setOnEmojiClickListener(new EmojiAdapter.OnEmojiClickListener() {
            // The host must be an EditImageActivity or the cast throws. Position 0 sends the
            // strings "0" and "1".
            @Override
            public void onClick(int position) {
                ((EditImageActivity)getActivity()).addEmojiSticker(""+position,""+stickerIds[position]);


            }
        });
    }
}
