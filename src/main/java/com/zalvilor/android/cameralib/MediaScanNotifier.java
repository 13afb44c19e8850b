/*
 * Sends one path to MediaScannerConnection.scanFile with no MIME type and no completion listener,
 * passing the application context so the request holds no Activity.
 */
package com.zalvilor.android.cameralib;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to scan one file, so the gallery picks up a new or deleted picture.
 * The work is started by the constructor; callers drop the object.
 */
public class MediaScanNotifier {

    public MediaScanNotifier(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
