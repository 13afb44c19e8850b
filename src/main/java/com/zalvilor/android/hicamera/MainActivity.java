/*
 * Shows the activity_main layout through BaseActivity's initLayout hook; its click handler reads
 * the view's id and does nothing else.
 */
package com.zalvilor.android.hicamera;

import android.view.View;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    private View rootView;

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
