/*
 * Stand-in for SoulPermission's listener (com.qw.soul.permission.callbcak): the result of a
 * check-and-request, with all permissions when all are granted, else the refused ones.
 */
package com.qw.soul.permission.callbcak;

import com.qw.soul.permission.bean.Permission;

public interface CheckRequestPermissionsListener {
    void onAllPermissionOk(Permission[] allPermissions);

    void onPermissionDenied(Permission[] refusedPermissions);
}
