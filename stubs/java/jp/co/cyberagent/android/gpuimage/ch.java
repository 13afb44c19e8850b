package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's vignette filter (obfuscated name ch): keeps where the vignette starts.
 */
public class ch extends GPUImageFilter {

    private float vignetteStart = 0.3f;

    /** setVignetteStart. */
    public void a(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    public float getVignetteStart() {
        return vignetteStart;
    }
}
