package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the beauty (skin smoothing) filter (obfuscated name f): keeps its level.
 */
public class f extends GPUImageFilter {

    private int level = 0;

    /** setBeautyLevel. */
    public void a(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
