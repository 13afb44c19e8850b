package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's saturation filter (obfuscated name bl): keeps its saturation.
 */
public class bl extends GPUImageFilter {

    private float saturation = 1.0f;

    /** setSaturation. */
    public void a(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }
}
