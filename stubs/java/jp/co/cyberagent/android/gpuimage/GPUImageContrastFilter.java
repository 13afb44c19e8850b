package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's contrast filter: keeps its contrast.
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    /**
     * Starts at 1.0, where GPUImage's no-argument contrast filter starts at 1.2.
     */
    private float contrast = 1.0f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public float getContrast() {
        return contrast;
    }
}
