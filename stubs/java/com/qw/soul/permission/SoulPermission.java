/*
 * Stand-in for SoulPermission (com.qw.soul.permission), which no registry serves. Checks go to
 * the Android permission API; requests go through the current activity (tracked with
 * ActivityLifecycleCallbacks after init(Application)) by a headless support Fragment, whose
 * onRequestPermissionsResult calls the listener back with the real results.
 */
package com.qw.soul.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class SoulPermission {
    private static final int REQUEST_CODE = 0x5150;
    private static SoulPermission instance;
    private Context context;
    private Activity currentActivity;

    public static SoulPermission getInstance() {
        if (instance == null) instance = new SoulPermission();
        return instance;
    }

    /**
     * context and currentActivity are filled in only by this call, so checks and requests need it
     * to have run first; the library sets itself up through a ContentProvider when the app starts
     * and leaves init optional.
     */
    public static void init(Application application) {
        final SoulPermission soul = getInstance();
        soul.context = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                soul.currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                soul.currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (soul.currentActivity == activity) soul.currentActivity = null;
            }
        });
    }

    public Permission[] checkPermissions(String... permissions) {
        Permission[] result = new Permission[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = new Permission(permissions[i], ContextCompat.checkSelfPermission(context, permissions[i]));
        }
        return result;
    }

    public void checkAndRequestPermissions(Permissions permissions, CheckRequestPermissionsListener listener) {
        Permission[] checked = checkPermissions(permissions.getPermissionsString());
        List<String> missing = new ArrayList<>();
        for (Permission permission : checked) {
            if (!permission.isGranted()) missing.add(permission.permissionName);
        }
        if (missing.isEmpty()) {
            listener.onAllPermissionOk(checked);
            return;
        }
        // The request goes only through a FragmentActivity's support Fragment, whereas the library
        // also serves a plain Activity through a framework Fragment.
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.all = permissions.getPermissionsString();
        fragment.listener = listener;
        ((FragmentActivity) currentActivity).getSupportFragmentManager().beginTransaction()
                .add(fragment, RequestFragment.class.getName()).commitNowAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        String[] all;
        CheckRequestPermissionsListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // kept across configuration changes, so the listener is there for the result
            setRetainInstance(true);
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<Permission> refused = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(new Permission(names[i], grantResults[i]));
                }
            }
            if (refused.isEmpty() && names.length > 0) {
                listener.onAllPermissionOk(getInstance().checkPermissions(all));
            } else {
                listener.onPermissionDenied(refused.toArray(new Permission[0]));
            }
        }
    }
}
