package com.baidu.location;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu location SDK's client options: keeps its settings. The boolean
 * setters keep the SDK's obfuscated names, as the caller uses them.
 */
public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    public LocationMode locationMode = LocationMode.Hight_Accuracy;
    /** Milliseconds between fixes; below 1000 the client fixes only when asked. */
    public int scanSpan = 0;
    /** The boolean switches, by the letter of the setter that set them. */
    public final Map<String, Boolean> switches = new HashMap<>();

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void b(boolean on) {
        switches.put("b", on);
    }

    public void i(boolean on) {
        switches.put("i", on);
    }

    public void j(boolean on) {
        switches.put("j", on);
    }

    public void k(boolean on) {
        switches.put("k", on);
    }
}
