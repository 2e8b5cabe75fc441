package com.pili.pldroid.playerdemo.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One location client for the app. startLocation(false) reports a single fix and stops;
 * startLocation(true) keeps reporting every SCAN_SPAN ms until stopLocation().
 */
public class BDLocationUtil {
    private static final int SCAN_SPAN = 60 * 1000;
    private static BDLocationUtil instance;
    private LocationClient locationClient;
    private LocCallback locCallback;
    private boolean isNeedAddress;
    private boolean isContinue;

    public interface LocCallback {
        void onLocStart();

        void onLocResult(BDLocation location);
    }

    private BDLocationUtil(Context context) {
        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (!isContinue) stopLocation();
                if (locCallback != null) locCallback.onLocResult(location);
            }
        });
    }

    /**
     * isNeedAddress asks for the address parts (country, province, city, district, street).
     */
    public static BDLocationUtil getInstance(Context context, LocCallback locCallback, boolean isNeedAddress) {
        if (instance == null) instance = new BDLocationUtil(context);
        instance.locCallback = locCallback;
        instance.isNeedAddress = isNeedAddress;
        return instance;
    }

    public void startLocation(boolean isContinue) {
        this.isContinue = isContinue;
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(isNeedAddress);
        option.setScanSpan(isContinue ? SCAN_SPAN : 0);
        locationClient.setLocOption(option);
        if (locCallback != null) locCallback.onLocStart();
        locationClient.start();
    }

    public void stopLocation() {
        locationClient.stop();
    }
}
