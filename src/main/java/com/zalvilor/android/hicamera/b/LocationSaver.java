package com.zalvilor.android.hicamera.b;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.zalvilor.android.cameralib.utils.PrefUtils;

/**
 * Stores each received fix in preferences as degree/minute/second strings, overwriting the
 * previous one. Null locations are ignored.
 */
public class LocationSaver implements BDLocationListener{

    private Context context;

    public LocationSaver(Context context) {
        this.context = context;
    }


    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if(bdLocation!=null){
            PrefUtils.putString(context,"location_latitude",formatDms(bdLocation.getLatitude()));
            PrefUtils.putString(context,"location_longitude",formatDms(bdLocation.getLongitude()));
        }
    }

    // Formats a coordinate as "deg/1,min/1,sec/1"
    public String formatDms(double coordinate){
        // Degrees are truncated toward zero and keep their sign. Minutes and seconds are truncated
        // and made positive. For example, 12.75 gives "12/1,45/1,0/1", and -12.75 gives
        // "-12/1,45/1,0/1"; -0.5 gives "-0/1,30/1,0/1".
        String degrees = (coordinate < 0 ? "-" : "") + Math.abs((int) coordinate);
        double min= (coordinate %1)*60d;
        double minuteFraction = min %1d;
        String minutes = String.valueOf((int)min<0?(int)min *-1:(int)min);
        double secondsNumber = minuteFraction *60d ;
        String seconds = String.valueOf((int)secondsNumber<0?(int)secondsNumber *-1:(int)secondsNumber);
        return degrees+"/"+"1"+","+minutes+"/"+"1"+","+seconds+"/"+"1";
    }
}
