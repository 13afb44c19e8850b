package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's size limit: maxPictureSide is the largest picture side, in pixels,
 * that the app lets GPUImage handle (set by memory class).
 */
public class GPUImageConfig {

    public static int maxPictureSide;
}
