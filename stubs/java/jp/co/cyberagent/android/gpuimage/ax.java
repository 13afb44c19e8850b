package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for a filter built from a fragment shader over the plain vertex shader (obfuscated
 * name ax). The shader is not compiled.
 */
public class ax extends GPUImageFilter {

    public ax(String fragmentShader) {
    }
}
