/*
 * Installs an APK file in four steps: create a full-install session, stream the file into it, sync
 * it, then commit with a broadcast PendingIntent for the result. Any exception along the way is
 * logged and the session is abandoned. The finally block then closes the session whether or not
 * the commit happened.
 */
package com.xl.xlota.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 说明：安卓P及以后系统应用的静默安装，经平台 PackageInstaller 会话写入并提交安装包
 */
@TargetApi(Build.VERSION_CODES.P)
public class PackageManagerCompatP {

    public static void install(Context context, String apkFilePath) {
        File apkFile = new File(apkFilePath);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Giving the size up front lets the installer check for space before any data arrives.
        params.setSize(apkFile.length());
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length())) {
                // A 64 KiB copy buffer. The last read may fill less of it, so only length bytes
                // are written each time.
                byte[] buffer = new byte[64 * 1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                // fsync runs before the stream closes and the session commits, so the bytes are on
                // disk when the installer reads them.
                session.fsync(out);
            }
            // 安装结果由系统发往该广播；本模块不监听，提交后安装在系统中进行
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context.getPackageName() + ".OTA_INSTALL_RESULT").setPackage(context.getPackageName()), 0);
            // The sessionId is also the PendingIntent request code, so installs of different
            // sessions get separate intents and do not replace one another.
            session.commit(pendingIntent.getIntentSender());
            Log.d("MM_OTA", "Install session committed: " + sessionId);
        } catch (Exception e) {
            e.printStackTrace();
            if (session != null) {
                // Abandoning discards the partly written session, so its staged data does not stay
                // behind.
                session.abandon();
            }
        } finally {
            if (session != null) {
                // Close runs after a commit or an abandon as well; it releases this process's
                // handle on the session.
                session.close();
            }
        }
    }
}
