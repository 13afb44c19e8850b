package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's vignette filter: keeps where the vignette starts.
 */
public class GPUImageVignetteFilter extends GPUImageFilter {

    private float vignetteStart = 0.3f;

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    public float getVignetteStart() {
        return vignetteStart;
    }
}
