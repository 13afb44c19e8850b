package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's client options. The setters have the SDK's obfuscated
 * names, as the caller uses them. The stand-in client acts only on the scan span; the other
 * settings are not kept.
 */
public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    /** Milliseconds between fixes; below 1000 the client fixes only when asked. */
    int scanSpan = 0;

    /** setLocationMode. */
    public void a(LocationMode mode) {
    }

    /** setScanSpan. */
    public void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void b(boolean on) {
    }

    public void i(boolean on) {
    }

    public void j(boolean on) {
    }

    public void k(boolean on) {
    }
}
