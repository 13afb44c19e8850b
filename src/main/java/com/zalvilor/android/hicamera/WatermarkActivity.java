/*
 * Lets the user choose one of eight watermark images and switch watermark display on or off,
 * saving both choices to preferences. initLayout, initViews and initData override BaseActivity
 * hooks, and initData depends on the views that initViews has already found. initData reads the
 * stored "watermark" id (default "1") and the "showWatermark" flag (default "Y"), shows the
 * preview, and wires the switch and the grid so every change is written to preferences at once.
 * Leaving through the back arrow or the back key returns RESULT_OK with the selected id as a
 * string extra.
 */
package com.zalvilor.android.hicamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvilor.android.cameralib.WatermarkAdapter;
import com.zalvilor.android.cameralib.utils.CameraUtils;
import com.zalvilor.android.cameralib.utils.PrefUtils;
import com.zalvilor.android.cameralib.view.SlideSwitch;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class WatermarkActivity extends BaseActivity
{
    private RecyclerView watermarkList = null;
    private WatermarkAdapter watermarkAdapter = null;
    /**
     * Holds ids 1 through 8, so grid position p maps to id p + 1, and the asset that is loaded is
     * "watermark" followed by the id.
     */
    private int[] watermarkIds = null;//水印资源，图片名字以watermarkId命名

    private Context context = null;
    private ImageView watermarkImage = null;

    /**
     * Stores the 1-based id, not the 0-based grid position.
     */
    private int selectedWatermark = 0;
    private  String showWatermark = "Y";//是否显示水印"Y"/"N"

    private SlideSwitch watermarkSwitch = null;//控制水印显示

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners below can write preferences and load assets.
        context = this;
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "WatermarkActivity";
        setContentView(R.layout.activity_watermark);
        // Removes the window background, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);
        watermarkList = (RecyclerView) findViewById(R.id.recycler_watermark);
        watermarkSwitch = (SlideSwitch) findViewById(R.id.switch_watermark);
    }

    @Override
    protected void initData() {
        super.initData();
        // parseInt throws NumberFormatException if the stored text is not a number. The default
        // "1" selects the first watermark.
        this.selectedWatermark = Integer.parseInt(PrefUtils.getString(this, "watermark", "1"));
        this.showWatermark = PrefUtils.getString(this,"showWatermark", "Y");
        CameraUtils.loadImageFromAsset(this, "watermark/","watermark" + this.selectedWatermark,watermarkImage,"");
        // Only the exact string "Y" counts as on; any other stored value shows the switch off and
        // hides the preview.
        if("Y".equals(showWatermark))
        {
            this.watermarkSwitch.setState(true);
            this.watermarkImage.setVisibility(View.VISIBLE);
        }
        else
        {
            this.watermarkSwitch.setState(false);
            this.watermarkImage.setVisibility(View.GONE);
        }

        watermarkSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void onSwitchOn()
            {
                // Switching on updates the field, shows the preview, saves the flag and logs
                // SWITCH_STAMP to both services. Switching off saves the flag but logs nothing.
                showWatermark = "Y";
                watermarkImage.setVisibility(View.VISIBLE);
                PrefUtils.putString(context,"showWatermark",showWatermark);
                MobclickAgent.onEvent(WatermarkActivity.this, AnalyticsEvents.SWITCH_STAMP);
                analytics.logEvent(AnalyticsEvents.SWITCH_STAMP, null);

            }

            @Override
            public void onSwitchOff() {
                showWatermark = "N";
                watermarkImage.setVisibility(View.GONE);
                PrefUtils.putString(context,"showWatermark",showWatermark);
            }
        });

        // Exactly eight ids are offered to the adapter.
        this.watermarkIds = new int[8];
        for(int i = 0; i < watermarkIds.length; i ++)
        {
            watermarkIds[i] = i + 1;
        }

        watermarkAdapter = new WatermarkAdapter(this, watermarkIds);
        // The adapter takes a 0-based index, so a stored id of 3 highlights index 2.
        this.watermarkAdapter.setSelectedPosition(this.selectedWatermark -1);
        GridLayoutManager mgr = new GridLayoutManager(this, 3);
        watermarkList.setLayoutManager(mgr);
        watermarkList.setAdapter(watermarkAdapter);
        watermarkAdapter.setOnWatermarkClickListener(new WatermarkAdapter.OnWatermarkClickListener()
        {
            @Override
            public void onClick(int position)
            {
                // Saves the id, updates the highlight and the preview, then logs the 0-based
                // position rather than the id. For example, tapping the third cell saves "3" but
                // logs POSITION "2".
                PrefUtils.putString(context,"watermark",watermarkIds[position] + "");
                selectedWatermark = watermarkIds[position];
                watermarkAdapter.setSelectedPosition(position);
                // Rebinds every cell so the old highlight is cleared and the new one is drawn.
                watermarkAdapter.notifyDataSetChanged();
                CameraUtils.loadImageFromAsset(context, "watermark/","watermark" + selectedWatermark,watermarkImage,"");
                HashMap<String,String> param = new HashMap<>();
                Bundle bundle = new Bundle();
                param.put(AnalyticsEvents.POSITION,position + "");
                bundle.putString(AnalyticsEvents.POSITION,position + "");
                MobclickAgent.onEvent(WatermarkActivity.this, AnalyticsEvents.BTN_WATERMARK_ADD, param);
                analytics.logEvent(AnalyticsEvents.BTN_WATERMARK_ADD, bundle);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
    }

    /**
     * Puts the id as a string extra, for example "3", and returns RESULT_OK even if the selection
     * did not change during this visit.
     */
    private void finishWithSelection(){
        Intent intent = new Intent();
        intent.putExtra( "watermarkId",selectedWatermark + "");
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key by finishing with the result and returning true, so the default
        // back handling does not run as well.
        if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            finishWithSelection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
