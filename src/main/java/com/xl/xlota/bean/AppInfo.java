/*
 * An immutable holder for the running app's package name, created by SystemUtils.loadAppInfo.
 */
package com.xl.xlota.bean;

/**
 * 说明：当前应用信息
 */
public class AppInfo {

    private String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
