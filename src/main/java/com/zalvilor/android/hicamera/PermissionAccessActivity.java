/*
 * Explains which permissions are still denied and offers the system settings page for this app.
 * The caller passes the requested permission names in the "Permissions" string-list extra.
 * initData checks them and picks one of three screens: camera and storage both missing, camera
 * missing, or location missing. The location screen has its own colours and a back button. Exit
 * either closes only this screen (location case) or every activity registered with HiApplication.
 * Confirm opens the settings page and finishes. The back key is swallowed, so one of the two
 * buttons must be used.
 */
package com.zalvilor.android.hicamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PermissionAccessActivity extends BaseActivity implements View.OnClickListener {

    private TextView confirmButton;
    private TextView exitButton;

    private TextView contentText;

    private List<String> permissions = null;

    private ImageView permissionImage;

    private View background = null;

    private boolean locationMissing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "PermissionAccessActivity";
        setContentView(R.layout.activity_permission_access);
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        exitButton = (TextView) findViewById(R.id.tv_exit);

        contentText = (TextView) findViewById(R.id.tv_content);

        permissionImage = (ImageView) findViewById(R.id.tv_img);
        background = findViewById(R.id.rl_bg);

    }

    @Override
    protected void initData() {
        super.initData();
        confirmButton.getPaint().setFakeBoldText(true);
        exitButton.getPaint().setFakeBoldText(true);
        permissions = new ArrayList<>();
        // This replaces the empty list created above; the caller must supply the extra, because
        // getStringArrayListExtra returns null when it is absent.
        permissions = getIntent().getStringArrayListExtra("Permissions");
        confirmButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        boolean cameraPermissionMissing = false;
        boolean storagePermissionMissing = false;

        if (permissions.contains(Manifest.permission.CAMERA)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                cameraPermissionMissing = true;
            }
        }
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                storagePermissionMissing = true;
            }
        }
        // Location counts as missing only where the location screen shows, i.e. with the camera
        // granted or not requested.
        if (!cameraPermissionMissing && permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationMissing = true;
            }
        }
        // With only storage missing, no branch matches and the layout's default image and text
        // stay.
        if (storagePermissionMissing && cameraPermissionMissing) {
            permissionImage.setImageResource(R.drawable.image_permission_both);
        } else if (cameraPermissionMissing) {
            permissionImage.setImageResource(R.drawable.image_permission_camera);
        } else if (locationMissing) {
            background.setBackgroundColor(getResources().getColor(R.color.permission_location_bg));
            contentText.setText(getResources().getString(R.string.grant_access_content_location));
            exitButton.setText(getResources().getString(R.string.back));
            permissionImage.setImageResource(R.drawable.image_permission_location);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_exit:
                // On the location screen Exit only returns to the caller; otherwise it ends the
                // whole app through HiApplication's activity list.
                if (locationMissing) {
                    finish();
                } else {
                    HiApplication application = (HiApplication) getApplication();
                    application.finishAllActivities();
                }
                break;
            case R.id.tv_confirm:
                // Opens the app-details settings page for this package, where permissions can be
                // granted; this screen finishes so it is gone when the user returns.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Back is consumed and does nothing, leaving the two buttons as the only way out.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
