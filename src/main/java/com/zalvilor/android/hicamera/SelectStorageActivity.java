package com.zalvilor.android.hicamera;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the folder photos are saved in: for each storage root of the device, its
 * DCIM camera folder and the app's own folder. The choice is stored for CameraUtils.getStoragePath.
 */
public class SelectStorageActivity extends BaseActivity {

    private ListView storageList;
    /** The folders offered, each ending with "/". */
    private final List<String> folders = new ArrayList<>();
    /** The storage root of each offered folder. */
    private final List<String> roots = new ArrayList<>();

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "SelectStorageActivity";
        setContentView(R.layout.activity_select_storage);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setImageResource(R.drawable.icon_goback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.path);
        storageList = (ListView) findViewById(R.id.lv_storage);
    }

    @Override
    protected void initData() {
        super.initData();
        // The primary storage first, then every volume the app has a files dir on.
        List<String> storageRoots = new ArrayList<>();
        storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : ContextCompat.getExternalFilesDirs(this, null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            if (end > 0 && !storageRoots.contains(path.substring(0, end))) {
                storageRoots.add(path.substring(0, end));
            }
        }
        // getAppStorageDir builds on storageRoot, so it is pointed at each root in turn.
        String currentRoot = AppHelper.storageRoot;
        for (String root : storageRoots) {
            AppHelper.storageRoot = root;
            folders.add(root + "/DCIM/Camera/");
            roots.add(root);
            folders.add(AppHelper.getAppStorageDir() + "/");
            roots.add(root);
        }
        AppHelper.storageRoot = currentRoot;

        storageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders));
        storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String folder = folders.get(position);
                AppHelper.storageRoot = roots.get(position);
                PrefUtils.putString(SelectStorageActivity.this, "storage_path", folder);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
