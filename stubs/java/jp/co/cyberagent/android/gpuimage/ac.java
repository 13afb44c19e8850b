package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's exposure filter (obfuscated name ac): keeps its exposure.
 */
public class ac extends GPUImageFilter {

    private float exposure = 0.0f;

    /** setExposure. */
    public void a(float exposure) {
        this.exposure = exposure;
    }

    public float getExposure() {
        return exposure;
    }
}
