/*
 * Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): whether the
 * address is looked up, and the update interval (0 = a single fix).
 */
package com.baidu.location;

public class LocationClientOption {
    boolean isNeedAddress;
    int scanSpan;

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
