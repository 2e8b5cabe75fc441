/*
 * Holds one update-check result. MMOTA fills it by converting the reply's data object with
 * JsonHepler.changeObject, then sets isFromUser itself. isUpdate decides whether anything is
 * prompted or downloaded, compel makes the dialog forced, and remark becomes the dialog's message.
 */
package com.xl.xlota.bean;

import java.io.File;

public class Update {

    private String platform;
    private int appType;
    /**
     * Only when this is true does MMOTA prompt or download; otherwise it shows at most the toast
     * saying the app is current.
     */
    private boolean isUpdate;
    private String sourceUrl;
    /**
     * Used as the dialog message; MMOTA substitutes fixed text when it is null or empty.
     */
    private String remark;
    private String versionCode;
    private String targetVersionCode;
    private long totalSize;
    private int updateModel;
    private long limitMinMomory;
    private long limitMinStorage;
    private int limitMinEnergy;
    private String limitPeriod;
    private String fileMd5;
    private long logId;
    private boolean reboot;

    private boolean compel; // 是否强制安装
    /**
     * MMOTA never sets this, so it stays null until setInstallFile is called.
     */
    private File installFile;

    /**
     * Copied from UpdateParams after parsing, and set to true when the dialog's update button is
     * pressed.
     */
    private boolean isFromUser ;

    public void setFromUser(boolean fromUser) {
        isFromUser = fromUser;
    }

    public boolean isFromUser() {
        return isFromUser;
    }

    public void setInstallFile(File installFile) {
        this.installFile = installFile;
    }

    public File getInstallFile() {
        return installFile;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getTargetVersionCode() {
        return targetVersionCode;
    }

    public void setTargetVersionCode(String targetVersionCode) {
        this.targetVersionCode = targetVersionCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getUpdateModel() {
        return updateModel;
    }

    public void setUpdateModel(int updateModel) {
        this.updateModel = updateModel;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public long getLimitMinMomory() {
        return limitMinMomory;
    }

    public void setLimitMinMomory(long limitMinMomory) {
        this.limitMinMomory = limitMinMomory;
    }

    public long getLimitMinStorage() {
        return limitMinStorage;
    }

    public void setLimitMinStorage(long limitMinStorage) {
        this.limitMinStorage = limitMinStorage;
    }

    public int getLimitMinEnergy() {
        return limitMinEnergy;
    }

    public void setLimitMinEnergy(int limitMinEnergy) {
        this.limitMinEnergy = limitMinEnergy;
    }

    public String getLimitPeriod() {
        return limitPeriod;
    }

    public void setLimitPeriod(String limitPeriod) {
        this.limitPeriod = limitPeriod;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    /**
     * When true, the dialog has no negative button and cannot be cancelled, and pressing the
     * update button keeps the dialog open.
     */
    public boolean isCompel() {
        return compel;
    }

    public void setCompel(boolean compel) {
        this.compel = compel;
    }
}
