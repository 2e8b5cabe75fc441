/*
 * Builds folders under one fixed directory in external storage and creates them when needed.
 * getRootFile creates the root on every call, getDir appends a child path and creates that folder
 * too, while getDataDir only returns its path without creating it. delFile and isSdOk check that
 * storage is mounted.
 */
package com.pili.pldroid.playerdemo.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    public static final String DATA_NAME = "DATA";

    /**
     * The name is taken relative to the storage root; directories and missing files are left
     * alone, and the result of delete is discarded.
     */
    public static void delFile(String fileName) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
            if(file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    public static boolean isSdOk() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static File getRootFile() {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "XLLive");

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * 获取DATA文件夹
     */
    public static File getDataDir() {
        return new File(getRootFile().getPath() + "/Data/");
    }

    /**
     * 获取capImages文件夹
     */
    public static File getCapImageDir() {
        return getDir("/capImages/");
    }

    /**
     * 获取Logs文件夹
     */
    public static File getLogDir() {
        return getDir("/Logs/");
    }

    /**
     * 获取LogsUnitPlay文件夹
     */
    public static File getUnitPlayLogDir() {
        return getDir("/LogsUnitPlay/");
    }

    /**
     * 获取crash文件夹
     */
    public static File getCrashLogDir() {
        return getDir("/CrashLogs/");
    }

    /**
     * The mkdirs result is not checked, so the returned File may name a folder that could not be
     * made.
     */
    private static File getDir(String childPath) {
        File file = new File(getRootFile().getPath() + childPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

}
