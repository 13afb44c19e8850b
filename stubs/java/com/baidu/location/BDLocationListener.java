package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener: receives each fix the client hands out.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
