/*
 * Every call asks the platform again, and nothing is cached. The two battery methods share one
 * helper that reads the sticky battery broadcast without keeping a receiver registered.
 */
package com.xl.xlota.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.xl.xlota.bean.AppInfo;

/**
 * 说明：设备状态，供安装环境检测使用。存储和内存以字节计，电量以百分比计。
 */
public class SystemUtils {

    public static AppInfo loadAppInfo(Context context) {
        return new AppInfo(context.getPackageName());
    }

    /** 数据分区(/data，安装包安装到这里)剩余空间，字节 */
    public static long getAvailableBlocksLong() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Free blocks times block size, e.g. 1000 blocks of 4096 bytes give 4096000. Only blocks
        // that apps may use are counted.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /** 剩余内存，字节 */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    private static Intent batteryStatus(Context context) {
        // With a null receiver, this returns the current sticky ACTION_BATTERY_CHANGED intent, or
        // null. Nothing stays registered, so no unregister is needed.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** 正在充电或已充满 */
    public static boolean isCharging(Context context) {
        Intent battery = batteryStatus(context);
        // The -1 used for a missing intent or extra matches neither status, so an unknown state
        // counts as not charging.
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** 剩余电量，0-100；读不到电池信息时为100(无电池的设备不受电量限制) */
    public static int getBatteryPercent(Context context) {
        Intent battery = batteryStatus(context);
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to a percent with integer division, e.g. level 3 on scale 5 gives 60
        // and 199 on 200 gives 99. A scale of zero or less would divide badly, so it takes the 100
        // fallback.
        return level < 0 || scale <= 0 ? 100 : level * 100 / scale;
    }
}
