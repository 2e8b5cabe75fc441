package com.pili.pldroid.playerdemo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device identity for the server: the serial number (read once the phone-state permission is
 * granted, then kept) and the terminal number.
 */
public class AppUtils {
    private static String serialNo;

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNo(Context context) {
        if (serialNo == null) {
            String serial = Build.SERIAL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            serialNo = serial;
        }
        return serialNo;
    }

    /**
     * The device id the telephony service reports, or "" when it gives none.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getTernimalNum(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = manager.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * True when the system language is Chinese.
     */
    public static boolean isCN(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
