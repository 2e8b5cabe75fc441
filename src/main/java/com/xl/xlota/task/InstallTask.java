/*
 * Installs the package held in update.getInstallFile() on its own thread. run waits briefly, then,
 * for installs not started by the user, repeats the period, storage, memory and battery checks
 * every ten minutes until they pass, the file disappears or release is called. It then installs at
 * once or after the update dialog is confirmed. Apps running as the system or root uid install
 * through PackageManagerCompatP or a pm install shell command; others open the system installer,
 * first polling for the unknown-sources permission on Android O and later. release stops both
 * waiting loops and closes the shell.
 */
package com.xl.xlota.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.xl.xlota.MMOTA;
import com.xl.xlota.bean.Update;
import com.xl.xlota.utils.PackageManagerCompatP;
import com.xl.xlota.utils.SystemUtils;
import com.xl.xlota.utils.roots.RootTools;
import com.xl.xlota.utils.roots.rootshell.execution.Command;
import com.xl.xlota.utils.roots.rootshell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 说明：安装包安装任务
 */
public class InstallTask extends Thread {
    private Context context;
    private Update update;
    /**
     * Cleared by release from another thread, hence volatile; it ends the requirement loop and
     * blocks the install step that follows it.
     */
    private volatile boolean isInstall = true;
    /**
     * Keeps the permission-polling thread running; set when polling starts and cleared once
     * permission is granted or by release.
     */
    private volatile boolean checkkUnknownSource;
    /**
     * Created at most once, so repeated calls to excuteUnRoot never start a second polling thread.
     */
    private Runnable checkkUnknownAppSource;
    /**
     * Opened lazily on the first shell install, reused by later calls, and closed by release.
     */
    private Shell shell;

    public InstallTask(Context context, Update update) {
        this.context = context;
        this.update = update;
    }

    @Override
    public void run() {
        super.run();
        // Without an install file there is nothing to do and the thread ends at once.
        if (update == null || update.getInstallFile() == null) {
            return;
        }
        try {
            sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //静默安装需要验证安装环境
        while (isInstall) {
            // If the file is deleted while waiting, the task ends without installing.
            if (!update.getInstallFile().exists()) {
                return;
            }
            // User-started installs skip the requirement checks entirely.
            if (update.isFromUser() || CheckInstallRequirements()) {
                break;
            } else {
                Log.d("MM_OTA", "The installation environment will be checked at the next point");
                try {
                    // An interrupt only logs and the loop goes on; release takes effect only after
                    // the current sleep ends, which can be up to ten minutes.
                    sleep(10 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isInstall) {
            // The confirmation dialog is only for background installs with a live Activity;
            // user-started installs, or a non-Activity context, install immediately.
            boolean isShowDialog = !update.isFromUser() && context instanceof Activity && !((Activity) context).isFinishing();
            if (isShowDialog) {
                MMOTA.showUpdateDialog(context, update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (update.isCompel()) {
                            try {
                                // For a compulsory update, the dialog's mShowing field in its
                                // superclass is set to false by reflection so that the click does
                                // not close it and the user cannot dismiss a compulsory update.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        excuteInstall();
                    }
                }, null);
            } else {
                excuteInstall();
            }
        }
    }


    /**
     * 判断安装环境是否符合条件
     */
    private boolean CheckInstallRequirements() {
        // Each limit applies only when it is set (a non-empty period, or a value above zero), and
        // the first failing check returns false.
        if (!TextUtils.isEmpty(update.getLimitPeriod())) {
            String[] periods = update.getLimitPeriod().split("-");
            // Times compare as zero-padded HH:mm strings, so string order matches clock order,
            // with the start inclusive and the end exclusive: for 02:00-05:00, 04:59 passes and
            // 05:00 fails. A period that does not split into exactly two parts is ignored.
            String nowTime = new SimpleDateFormat("HH:mm").format(new Date());
            // A start after the end, e.g. "22:00-06:00", is a window across midnight.
            if (periods.length == 2 && (periods[0].compareTo(periods[1]) > 0
                    ? nowTime.compareTo(periods[0]) < 0 && nowTime.compareTo(periods[1]) >= 0
                    : nowTime.compareTo(periods[0]) < 0 || nowTime.compareTo(periods[1]) >= 0)) {
                Log.e("MM_OTA", "The current time is not in the specified upgrade period");
                return false;
            }
        }
        if (update.getLimitMinStorage() > 0 && SystemUtils.getAvailableBlocksLong() < update.getLimitMinStorage()) {
            Log.e("MM_OTA", "The remaining storage capacity of the device is lower than the minimum installation requirements");
            return false;
        }
        if (update.getLimitMinMomory() > 0 && SystemUtils.getAvailableMemory(context) < update.getLimitMinMomory()) {
            Log.e("MM_OTA", "The remaining memory of the device is lower than the minimum installation requirement");
            return false;
        }
        // Charging skips the battery check: with a limit of 30, a device at 20% passes on the
        // charger and fails off it.
        if (update.getLimitMinEnergy() > 0 && !SystemUtils.isCharging(context) && SystemUtils.getBatteryPercent(context) < update.getLimitMinEnergy()) {
            Log.e("MM_OTA", "The remaining battery capacity of the device is lower than the minimum installation requirement");
            return false;
        }
        return true;
    }

    /**
     * apk安装
     */
    private void excuteInstall() {

        // The reboot flag is saved before any install path runs. Only the system uid or uid 0
        // installs without user interaction; every other uid goes through the system installer
        // screen.
        final File apkFile = update.getInstallFile();
        MMOTA.getConfig(context).save("reboot",update.isReboot());
        //判断是否为系统用户
        if (android.os.Process.myUid() == android.os.Process.SYSTEM_UID || android.os.Process.myUid() == 0) {
            //安卓P之后情况特殊使用PM进行安装
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On P and later, privileged installs use only PackageManagerCompatP and never
                // reach the shell command.
                PackageManagerCompatP.install(context, apkFile.getPath());
                return;
            }
            try {
                // -r replaces the installed app; on N and later the command also names this
                // package as installer with -i and targets user 0.
                String cmd = "pm install -r ";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cmd = "pm install -i {0} --user 0 -r ".replace("{0}", context.getPackageName());
                }
                // The argument asks for a root shell only when root is available, and the shell is
                // kept for later calls.
                if (shell == null) {
                    shell = RootTools.getShell(RootTools.isRootAvailable());
                }
                //路径加引号，避免文件名被shell解析
                String quotedPath = "'" + apkFile.getPath().replace("'", "'\\''") + "'";
                // Output lines are collected as they arrive; on completion the APK is deleted only
                // if the output contains "success" in any case, so a failed install leaves the
                // file in place for a later attempt.
                Command command = new Command(android.os.Process.myUid(), new String[]{cmd + quotedPath}) {
                    StringBuffer result = new StringBuffer();

                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        super.commandCompleted(id, exitcode);
                        if (result.length() > 0 && result.toString().toLowerCase().contains("success")) {
                            Log.d("MM_OTA", "Successful installation!");
                            apkFile.delete();
                        }
                    }

                    @Override
                    public void commandOutput(int id, String line) {
                        super.commandOutput(id, line);
                        if (!TextUtils.isEmpty(line)) {
                            result.append(line);
                        }
                    }
                };
                shell.add(command);
            } catch (Exception e) {
                e.printStackTrace();
                //命令执行出错时提示错误信息
                MMOTA.showErrMessage("Install err:" + e.getMessage());
            }
        } else {
            //非系统用户安装跳转到安装页面
            excuteUnRoot(context);
        }
    }

    /**
     * 非系统用户安装
     */
    private void excuteUnRoot(Context context) {
        //判断是否给了权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            // The permission is missing, so the flag is set to keep the polling thread below
            // running until the user grants it.
            checkkUnknownSource = true;
            MMOTA.showErrMessage("Please set permission to allow installation from unknown sources");
            // The settings screen is opened only from an Activity context, because the intent
            // carries no new-task flag.
            if (context instanceof Activity) {
                try {
                    //拉起dialog界面设置权限
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Polls every 500 ms on a separate thread and launches the installer as soon as
            // permission appears, or exits when release clears the flag.
            if (checkkUnknownAppSource == null) {
                checkkUnknownAppSource = new Runnable() {
                    @Override
                    public void run() {
                        while (checkkUnknownSource) {
                            if (!context.getPackageManager().canRequestPackageInstalls()) {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                checkkUnknownSource = false;
                                installApk(context);
                                break;
                            }
                        }
                    }
                };
                new Thread(checkkUnknownAppSource).start();
            }
        } else {
            //执行安装
            installApk(context);
        }
    }

    /**
     * 拉起页面安装
     */
    private void installApk(Context context) {
        // Does nothing if the file is gone by now.
        File apkfile = update.getInstallFile();
        if (apkfile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N on a content URI is required; the authority is the package name plus
                // ".ota.provider" and must match a FileProvider declared under that name, and the
                // read grant lets the installer open the file.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ota.provider", apkfile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                // Before N a plain file URI is used; FLAG_ACTIVITY_NEW_TASK is set on both paths
                // so a non-Activity context can start the installer.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

    /**
     * Only flags are cleared and the shell closed; a sleeping thread notices the flags when it
     * next wakes.
     */
    public void release() {
        isInstall = false;
        checkkUnknownSource = false;
        if (shell != null && !shell.isClosed) {
            try {
                shell.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
