/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which no registry
 * serves. It hands the work on to Android: the newest last-known fix of the enabled providers,
 * else (and for a scan span) LocationManager updates; the address parts come from Geocoder.
 * Listeners are called on the main thread.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.scanSpan == 0) manager.removeUpdates(this);
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        started = true;
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        if (last != null) deliver(last);
        // Any scanSpan above zero here keeps requesting updates at that interval, whereas the
        // Baidu SDK treats spans under 1000 ms as a single fix.
        if (last == null || option.scanSpan > 0) {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    private void deliver(final Location location) {
        final boolean needAddress = option.isNeedAddress;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation bd = new BDLocation();
                bd.latitude = location.getLatitude();
                bd.longitude = location.getLongitude();
                if (needAddress && Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(context).getFromLocation(bd.latitude, bd.longitude, 1);
                        if (list != null && !list.isEmpty()) {
                            Address address = list.get(0);
                            bd.country = address.getCountryName();
                            bd.province = address.getAdminArea();
                            bd.city = address.getLocality();
                            bd.district = address.getSubLocality();
                            bd.addrStr = address.getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        for (BDAbstractLocationListener listener : listeners) listener.onReceiveLocation(bd);
                    }
                });
            }
        }).start();
    }
}
