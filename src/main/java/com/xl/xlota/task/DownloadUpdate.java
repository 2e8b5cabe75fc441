/*
 * Downloads an update package on a background thread and hands it to InstallTask once it checks
 * out. run picks a storage folder, clears other files from its update/ subfolder, and reuses an
 * already downloaded file if it validates. Otherwise it starts DownLoadService under the fixed
 * task id and passes progress to an optional ProgressDialog and to the IUpdateCallback. A file is
 * accepted only when it is this app's package with a higher versionCode. install and relese share
 * the installTask field, and relese also stops the download and clears context.
 */
package com.xl.xlota.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.xl.xlota.MMOTA;
import com.xl.xlota.bean.AppInfo;
import com.xl.xlota.bean.IUpdateCallback;
import com.xl.xlota.bean.Update;
import com.xl.xlota.download.DownLoadService;
import com.xl.xlota.utils.SystemUtils;

import java.io.File;

/**
 * 说明：下载文件
 */
public class DownloadUpdate extends Thread {
    private Update update;
    private AppInfo appInfo;
    private Context context;
    private InstallTask installTask;
    private IUpdateCallback iUpdateCallback;
    private ProgressDialog progressDialogDownload;
    private final int taskId = 9999;//固定任务id

    public DownloadUpdate(Context context, Update update, IUpdateCallback callback, boolean isShowProgress) {
        this.update = update;
        this.iUpdateCallback = callback;
        this.appInfo = SystemUtils.loadAppInfo(context);
        this.context = context;
        // The progress dialog exists only when the update was started by the user, progress was
        // asked for, and the context is an Activity that is not finishing; for every other case
        // progressDialogDownload stays null and every dialog step below is skipped.
        if (update.isFromUser() && isShowProgress && isUIActivity()) {
            progressDialogDownload = new ProgressDialog(context);
            progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogDownload.setCanceledOnTouchOutside(false);
            // A compulsory update cannot be cancelled with the back key, but any dismissal still
            // runs the listener below.
            progressDialogDownload.setCancelable(!update.isCompel());
            progressDialogDownload.setMax(100);
            progressDialogDownload.setMessage("正在下载更新,请稍后");
            progressDialogDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on every dismissal, including the ones done after a success or failure,
                    // so closing the dialog always asks the service to stop this task id.
                    DownLoadService.stop(taskId);
                }
            });
        }
    }

    public DownloadUpdate(Context context, Update update, IUpdateCallback callback) {
        this(context, update, callback, false);
    }

    /**
     * False for a null context, a non-Activity context such as an application context, or an
     * Activity that is finishing; the check is repeated on each progress event because the
     * Activity can finish during the download.
     */
    private boolean isUIActivity() {
        return context != null && context instanceof Activity && !((Activity) context).isFinishing();
    }

    @Override
    public void run() {
        super.run();
        if (update != null) {
            //获取真正的文件名字
            final String fileName = update.getSourceUrl().substring(update.getSourceUrl().lastIndexOf("/") + 1);
            //获取储存目录
            String targetPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ?
                    context.getExternalFilesDir(null).getPath() + "/" :
                    context.getFilesDir().getPath() + "/";

            //检测是不是有历史版本，并且删除
            String savePath = targetPath + "update/";//储存目录
            // Only files whose name differs from the one about to be fetched are deleted, so a
            // same-named file from an earlier run survives and can be reused below.
            File saveDir = new File(savePath);
            if (saveDir.exists() && saveDir.isDirectory()) {
                File[] files = saveDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.getName().equals(fileName)) {
                            file.delete();
                        }
                    }
                }
            }
            // A kept file that passes validation is installed with no network access; one that
            // fails is deleted and downloaded again.
            File distFile = new File(savePath + "/" + fileName);
            if (distFile.exists()) {
                if (validationFromApk(distFile)) {
                    update.setInstallFile(distFile);
                    install();
                    return;
                }
                distFile.delete();
            }
            // Background checks download silently; only a user-started update gets the toast,
            // posted to the UI thread because run executes on this worker thread.
            if (update.isFromUser()) {
                MMOTA.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "新版本后台下载中", Toast.LENGTH_LONG).show();
                    }
                });
            }
            Log.d("MM_OTA", "Start the download");
            MMOTA.report(context, "开始下载安装包", update.getLogId());
            //执行下载操作
            DownLoadService.toDownLoad(taskId, update.getSourceUrl(), targetPath + "temp/", savePath, new DownLoadService.DownloadCallback() {
                @Override
                public void onProgress(final int progress) {
                    Log.d("MM_OTA", appInfo.getPackageName() + " is downloaded " + progress);
                    // The dialog is shown lazily on the first progress event rather than in the
                    // constructor, and only while the Activity is still live.
                    if (isUIActivity() && progressDialogDownload != null) {
                        MMOTA.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressDialogDownload.isShowing()) {
                                    progressDialogDownload.show();
                                }
                                progressDialogDownload.setProgress(progress);
                            }
                        });
                    }
                    // The callback gets every progress value whether or not a dialog exists.
                    if (iUpdateCallback != null) {
                        iUpdateCallback.onUpdateDownload(progress);
                    }
                }

                @Override
                public void onFail(final String errmsg) {
                    // A failure is reported, the dialog is closed (which also triggers the stop in
                    // its dismiss listener), and the callback's onFailure gets the same message.
                    MMOTA.report(context, "安装包下载失败," + errmsg, update.getLogId());
                    if (progressDialogDownload != null) {
                        MMOTA.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialogDownload.isShowing()) {
                                    progressDialogDownload.dismiss();
                                }
                            }
                        });
                    }
                    if (iUpdateCallback != null) {
                        iUpdateCallback.onFailure(errmsg);
                    }
                }

                @Override
                public void onSucess(File distFile) {
                    // The dialog is closed before validation, so it disappears even when the file
                    // is then rejected.
                    if (progressDialogDownload != null) {
                        MMOTA.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialogDownload.isShowing()) {
                                    progressDialogDownload.dismiss();
                                }
                            }
                        });
                    }

                    Log.d("MM_OTA", "The download is complete!");
                    // Same check as for a kept file; a rejected download is deleted so the next
                    // run fetches it again, and the error goes to both the callback and the
                    // report.
                    if (validationFromApk(distFile)) {
                        update.setInstallFile(distFile);
                        install();
                    } else {
                        distFile.delete();
                        MMOTA.showErrMessage("安装包校验失败,不匹配的更新文件", iUpdateCallback);
                        MMOTA.report(context, "安装包校验失败,不匹配的更新文件", update.getLogId());
                    }
                }
            });
        }
    }

    /**
     * 下载完成后执行安装
     */
    private void install() {
        // Any earlier InstallTask is released first, stopping its waiting loops and shell, so only
        // the newest task goes on to install.
        if (installTask != null) {
            installTask.release();
        }
        MMOTA.report(context, "安装包下载完成,等待安装", update.getLogId());
        installTask = new InstallTask(context, update);
        installTask.start();
    }

    /**
     * True only when the archive can be parsed, its package name equals this app's, and its
     * versionCode is strictly higher; with a local versionCode of 5, an archive with 6 passes and
     * one with 5 fails. Any exception, such as a missing package, gives false.
     */
    private boolean validationFromApk(File distFile) {
        if (distFile == null || !distFile.exists()) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            int localVersionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            PackageInfo targetAppInfo = packageManager.getPackageArchiveInfo(distFile.getPath(), PackageManager.GET_ACTIVITIES);
            return targetAppInfo != null &&
                    targetAppInfo.packageName.equals(context.getPackageName()) &&
                    targetAppInfo.versionCode > localVersionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * release the resource
     */
    public void relese() {
        // The dismissal and nulling of the dialog are posted to the UI thread, while the stop and
        // install release run at once on the calling thread.
        if (progressDialogDownload != null) {
            MMOTA.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialogDownload.isShowing()) {
                        progressDialogDownload.dismiss();
                    }
                    progressDialogDownload = null;
                }
            });
        }
        DownLoadService.stop(taskId);
        if (installTask != null) {
            installTask.release();
        }
        context = null;
    }
}
