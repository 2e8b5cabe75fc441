/*
 * Request parameters for MMOTA.check. appCode and lot must be non-empty or the check fails before
 * any request is made, while versionCode and dcode are sent as they are.
 */
package com.xl.xlota.bean;

import java.io.Serializable;

public class UpdateParams implements Serializable { // 请求更新参数

    private String appCode ;
    /** 安装版本号 */
    private String versionCode ;
    /** 批次号 */
    private String lot ;
    private String dcode ;
    /**
     * Never sent to the server; it is copied onto the parsed Update and makes MMOTA ask through a
     * dialog before downloading.
     */
    private boolean isFromUser ;

    public void setFromUser(boolean fromUser) {
        isFromUser = fromUser;
    }

    public boolean isFromUser() {
        return isFromUser;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getDcode() {
        return dcode;
    }

    public void setDcode(String dcode) {
        this.dcode = dcode;
    }
}
