/*
 * Stand-in for SoulPermission's Permission (com.qw.soul.permission.bean), which no registry
 * serves: a permission name with its grant result from the Android permission API.
 */
package com.qw.soul.permission.bean;

import android.content.pm.PackageManager;

public class Permission {
    public String permissionName;
    public int grantResult;

    public Permission(String permissionName, int grantResult) {
        this.permissionName = permissionName;
        this.grantResult = grantResult;
    }

    public boolean isGranted() {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }
}
