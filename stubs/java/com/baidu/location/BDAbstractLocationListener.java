/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location): receives each location the
 * stand-in LocationClient delivers, on the main thread.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
