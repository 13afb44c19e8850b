package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for a filter built from a fragment shader over the plain vertex shader. The shader
 * is not compiled.
 */
public class GPUImageShaderFilter extends GPUImageFilter {

    public GPUImageShaderFilter(String fragmentShader) {
    }
}
