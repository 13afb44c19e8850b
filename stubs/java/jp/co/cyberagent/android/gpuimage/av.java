package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the named filter with an intensity from 0 to 1 (obfuscated name av): keeps its
 * name and intensity.
 */
public class av extends GPUImageFilter {

    private final String name;
    private float intensity = 1.0f;

    public av(String name) {
        this.name = name;
    }

    /** setIntensity. */
    public void a(float intensity) {
        this.intensity = intensity;
    }

    public String getName() {
        return name;
    }

    public float getIntensity() {
        return intensity;
    }
}
