package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's saturation filter (obfuscated name bl). The stand-in renderer
 * copies pictures unchanged, so the saturation is not kept.
 */
public class bl extends GPUImageFilter {

    /** setSaturation. */
    public void a(float saturation) {
    }
}
