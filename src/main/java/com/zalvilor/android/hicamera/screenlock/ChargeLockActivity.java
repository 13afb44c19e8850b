/*
 * Shows the percent from EXTRA_PERCENT through the charge_level string, where a missing extra
 * shows 0, and closes on a tap anywhere on the root layout.
 */
package com.zalvilor.android.hicamera.screenlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvilor.android.hicamera.R;

/**
 * The charge lock screen that ChargeLockService opens when the screen goes off on the charger:
 * shown over the keyguard, with the charge level in percent and a charging label. A tap closes it.
 */
public class ChargeLockActivity extends Activity {

    /** The charge level in percent. */
    static final String EXTRA_PERCENT = "percent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window appear above the keyguard instead of behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_charge_lock);
        ((TextView) findViewById(R.id.tv_charge_level)).setText(getString(R.string.charge_level,
                getIntent().getIntExtra(EXTRA_PERCENT, 0)));
        findViewById(R.id.ll_charge_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
