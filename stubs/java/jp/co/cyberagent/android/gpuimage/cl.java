package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's size limit holder (obfuscated name cl): g is the largest picture side,
 * in pixels, that the app lets GPUImage handle (set by memory class).
 */
public class cl {

    public static int g;
}
