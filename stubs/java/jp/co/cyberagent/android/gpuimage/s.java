package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's contrast filter (obfuscated name s): keeps its contrast.
 */
public class s extends GPUImageFilter {

    private float contrast = 1.0f;

    /** setContrast. */
    public void a(float contrast) {
        this.contrast = contrast;
    }

    public float getContrast() {
        return contrast;
    }
}
