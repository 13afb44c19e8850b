package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's base filter, the filter that leaves the picture as it is. Nothing is
 * compiled or drawn.
 */
public class GPUImageFilter {
}
