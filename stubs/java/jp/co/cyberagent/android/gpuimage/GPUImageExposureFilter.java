package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's exposure filter: keeps its exposure.
 */
public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure = 0.0f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public float getExposure() {
        return exposure;
    }
}
