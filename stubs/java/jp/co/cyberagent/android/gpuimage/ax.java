package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for a filter built from a fragment shader over the plain vertex shader (obfuscated
 * name ax).
 */
public class ax extends GPUImageFilter {

    public ax(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }
}
