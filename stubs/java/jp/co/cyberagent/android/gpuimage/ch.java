package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's vignette filter (obfuscated name ch). The stand-in renderer
 * copies pictures unchanged, so the vignette start is not kept.
 */
public class ch extends GPUImageFilter {

    /** setVignetteStart. */
    public void a(float vignetteStart) {
    }
}
