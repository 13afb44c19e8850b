package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for the beauty (skin smoothing) filter: keeps its level.
 */
public class GPUImageBeautyFilter extends GPUImageFilter {

    private int level = 0;

    public void setBeautyLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
