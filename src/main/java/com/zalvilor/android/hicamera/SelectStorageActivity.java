/*
 * Builds the folder choices in initData and shows them in a plain ListView. A tap saves the chosen
 * path under "storage_path" with PrefUtils and finishes with RESULT_OK. initData uses storageList,
 * which initViews sets, so initViews must run first.
 */
package com.zalvilor.android.hicamera;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.android.cameralib.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the folder photos are saved in: the DCIM camera folder of the primary storage,
 * and the app's own folder on each storage volume. The choice is stored for
 * CameraUtils.getStoragePath.
 */
public class SelectStorageActivity extends BaseActivity {

    private ListView storageList;
    /** The folders offered, each ending with "/". */
    private final List<String> folders = new ArrayList<>();

    @Override
    protected void initLayout() {
        super.initLayout();
        pageName = "SelectStorageActivity";
        setContentView(R.layout.activity_select_storage);
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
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
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The camera folder is offered only on the primary storage.
        folders.add(primary + "/DCIM/Camera/");
        // The primary storage, then every other volume the app has a files dir on. On other
        // volumes the app may write only under its own Android/data folder, so they offer only
        // the app's folder.
        List<String> storageRoots = new ArrayList<>();
        storageRoots.add(primary);
        // Entries for volumes that are not available are null and are skipped.
        for (File dir : ContextCompat.getExternalFilesDirs(this, null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // For example "/storage/sdcard1/Android/data/pkg/files" gives the root
            // "/storage/sdcard1". An index of -1 or 0 gives no usable root, so end > 0 is
            // required. The primary volume's files dir maps back to primary, which contains()
            // keeps out of the list.
            int end = path.indexOf("/Android/data/");
            if (end > 0 && !storageRoots.contains(path.substring(0, end))) {
                storageRoots.add(path.substring(0, end));
            }
        }
        // getAppStorageDir builds on storageRoot, so it is pointed at each root in turn.
        String currentRoot = AppHelper.storageRoot;
        for (String root : storageRoots) {
            AppHelper.storageRoot = root;
            folders.add(AppHelper.getAppStorageDir() + "/");
        }
        // Puts AppHelper.storageRoot back to its value on entry; otherwise it would keep the last
        // volume's root.
        AppHelper.storageRoot = currentRoot;

        storageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders));
        storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored path keeps its trailing "/". The result intent carries no data, so
                // the caller must read the choice from the preferences.
                PrefUtils.putString(SelectStorageActivity.this, "storage_path", folders.get(position));
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
