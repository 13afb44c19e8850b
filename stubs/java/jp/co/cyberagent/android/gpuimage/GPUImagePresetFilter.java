package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the named filter with an intensity from 0 to 1: keeps its
 * name and intensity.
 */
public class GPUImagePresetFilter extends GPUImageFilter {

    private final String name;
    private float intensity = 1.0f;

    public GPUImagePresetFilter(String name) {
        this.name = name;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public String getName() {
        return name;
    }

    public float getIntensity() {
        return intensity;
    }
}
