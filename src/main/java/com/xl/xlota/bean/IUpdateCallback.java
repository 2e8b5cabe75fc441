/*
 * Receives failure messages and download progress as a percentage.
 */
package com.xl.xlota.bean;

public interface IUpdateCallback {

    void onFailure(String msg);

    /** 下载进度回调 */
    void onUpdateDownload(int percent);
}
