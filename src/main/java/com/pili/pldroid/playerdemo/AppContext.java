package com.pili.pldroid.playerdemo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pili.pldroid.playerdemo.iphelper.AreaInfo;
import com.qw.soul.permission.SoulPermission;
import com.selmenia.library.toolkit.UIKit;
import com.xl.tvlive.R;
import com.xl.xlota.utils.PreferenceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the settings store, the shared Gson, the background executor and the
 * API host, which is read from the api_url string resource.
 */
public class AppContext extends Application {
    public static Context mContext;
    public static PreferenceHelper config;
    public static String API_URL;
    private static Gson gson;
    private static Handler mainHandler;
    private static ExecutorService taskExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        config = new PreferenceHelper(mContext, "config");
        API_URL = getString(R.string.api_url);
        UIKit.init(mContext);
        SoulPermission.init(this);
    }

    public static Gson getGson() {
        if (gson == null) gson = new Gson();
        return gson;
    }

    /**
     * The area saved by the IP lookup, or null before one has succeeded.
     */
    public static AreaInfo getAreaInfo() {
        String info = config.getString("deviceinfo");
        return TextUtils.isEmpty(info) ? null : getGson().fromJson(info, AreaInfo.class);
    }

    public static void runOnUIThread(Runnable runnable) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static ExecutorService getTaskExecutor() {
        if (taskExecutor == null) taskExecutor = Executors.newCachedThreadPool();
        return taskExecutor;
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
