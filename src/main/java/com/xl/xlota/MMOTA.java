/*
 * Runs a periodic over-the-air update check. check validates the request parameters, builds a JSON
 * body with a language code and the app's identifiers, and posts it to the configured host's check
 * endpoint. Each response reschedules the same check on a main-looper Handler: a parsed reply uses
 * the chosen delay, and a null reply or a failed request uses a fixed retry delay. When the reply
 * reports an update, the code either shows a confirmation dialog or starts a download directly.
 * The static fields hold the current pending check, dialog and download, and release clears all
 * three; report posts a timestamped message to a separate endpoint.
 */
package com.xl.xlota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xl.xlota.bean.IUpdateCallback;
import com.xl.xlota.bean.Update;
import com.xl.xlota.bean.UpdateParams;
import com.xl.xlota.task.CheckUpdateDelay;
import com.xl.xlota.task.DownloadUpdate;
import com.xl.xlota.utils.JsonHepler;
import com.xl.xlota.utils.PreferenceHelper;
import com.xl.xlota.utils.http.and.MMHttpCallbackAdapter;
import com.xl.xlota.utils.http.and.MMHttpClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MMOTA {
    /**
     * Also names the preference store in getConfig and is the log tag for every message.
     */
    public static final String tag = "MM_OTA";

    /**
     * Replaced with a new helper on every call with a non-null context; a null context returns the
     * last one built, or null if none has been built yet.
     */
    private static PreferenceHelper config;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it; it is used both for UI work and for scheduling repeated checks.
     */
    private static Handler mainHandler;
    /**
     * Repeats the last check with the same arguments; kept in a field so release can remove it
     * from the handler before a new one is scheduled.
     */
    private static Runnable checkUpdate;
    /**
     * Milliseconds (30 seconds) to wait before retrying after a failed request or a null reply.
     */
    private static final int RETRY_DELAY = 30000;
    /**
     * The current download; starting another download, or calling release, stops it through
     * relese.
     */
    private static DownloadUpdate downloadUpdate;
    /**
     * The dialog currently shown, if any; it is only read and replaced inside runnables posted to
     * the UI thread.
     */
    private static AlertDialog alertDialog;

    public static PreferenceHelper getConfig(Context context) {
        if (context != null) {
            config = new PreferenceHelper(context, tag);
        }
        return config;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                }
            };
        }
        return mainHandler;
    }

    public static void runOnUIThread(Runnable runnable) {
        // Posts rather than running directly, so even a call from the main thread runs the
        // runnable later, after the current message is handled.
        getMainHandler().post(runnable);
    }

    public static void showErrMessage(final String err) {
        showErrMessage(err, null);
    }

    public static void showErrMessage(final String err, IUpdateCallback callback) {
        // Null or empty messages are dropped: they are neither logged nor passed to the callback.
        if (!TextUtils.isEmpty(err)) {
            Log.e(tag, err);
            if (callback != null)
                callback.onFailure(err);
        }
    }

    public static void check(final Context context, final UpdateParams updateParams, final IUpdateCallback callback) {
        // A check with no toasts and the default delay.
        check(context, updateParams, callback, false, null);
    }

    public static void showUpdateDialog(final Context context, final Update update, DialogInterface.OnClickListener updateCallback, DialogInterface.OnClickListener cancel) {
        // Nothing is shown unless there is an update and the context is an Activity that is not
        // finishing; this is checked before posting, not when the runnable runs.
        if (update != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Only one update dialog is kept, so a dialog that is still showing is
                    // dismissed before the field is replaced.
                    if (alertDialog != null && alertDialog.isShowing())
                        alertDialog.dismiss();
                    alertDialog = new AlertDialog.Builder(context).setTitle("系统提示").setMessage(TextUtils.isEmpty(update.getRemark()) ? "检查到新版本,请更新" : update.getRemark())
                            .setPositiveButton("立即更新", updateCallback).create();
                    // The negative button is added only for optional updates, which leaves a
                    // forced update with the update button alone.
                    if (!update.isCompel()) { // 非强制安装
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "以后再说", cancel);
                    }
                    alertDialog.setCanceledOnTouchOutside(false);
                    // A forced dialog cannot be dismissed with Back, and no dialog is dismissed by
                    // a touch outside it.
                    alertDialog.setCancelable(!update.isCompel());
                    alertDialog.show();
                }
            });
        }
    }

    public static void check(final Context context, final UpdateParams updateParams, final IUpdateCallback callback, final boolean showTips, CheckUpdateDelay checkUpdateDelay) {
        // A null delay falls back to CheckUpdateDelay.HOUR; showTips decides whether a toast says
        // the app is already current.
        final CheckUpdateDelay finalCheckDelay = checkUpdateDelay == null ? CheckUpdateDelay.HOUR : checkUpdateDelay;
        // These failures return before release, so any check already scheduled stays scheduled and
        // no new one is added.
        if (context == null || updateParams == null || TextUtils.isEmpty(updateParams.getAppCode()) || TextUtils.isEmpty(updateParams.getLot())) {
            showErrMessage("context、appCode、lot为必填参数", callback);
            return;
        }
        JSONObject body = new JSONObject();
        JSONObject data ;
        try {
            // Country "CN" gives "cn"; every other country code, including an empty one, gives
            // "en".
            String lan = context.getResources().getConfiguration().locale.getCountry().equals("CN") ? "cn" : "en";
            body.put("lan", lan);
            data = new JSONObject();
            data.put("appCode", updateParams.getAppCode());
            data.put("versionCode", updateParams.getVersionCode());
            data.put("lot", updateParams.getLot());
            data.put("dcode", updateParams.getDcode());
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            showErrMessage(e.getMessage(), callback);
            return;
        }
        // Clears the previous dialog, pending check and download before the new check runnable is
        // stored.
        release();
        // The retry reuses the resolved delay, so a default chosen once stays in force for every
        // later round.
        checkUpdate = new Runnable() {
            @Override
            public void run() {
                MMOTA.check(context, updateParams, callback, showTips, finalCheckDelay);
            }
        };
        MMHttpClient.post(context, context.getString(R.string.mustmax_ota_host) + "/app/upgrade/check", body, new MMHttpCallbackAdapter() {

            @Override
            public void onSuccess(String reqUrl, JSONObject jsonObject) {
                if (jsonObject == null) {
                    // A null reply counts as a failure: the next check runs after 30 seconds
                    // instead of the regular interval.
                    getMainHandler().postDelayed(checkUpdate, RETRY_DELAY);
                    showErrMessage("未能检索到更新数据", callback);
                    return;
                }
                // Any non-null reply, even an error reply, schedules the next regular check after
                // finalCheckDelay.getDelay() milliseconds.
                getMainHandler().postDelayed(checkUpdate, finalCheckDelay.getDelay());
                // Both success equal to 1 and a non-null data object are required; anything else
                // goes to the else branch.
                if (jsonObject.optInt("success", 0) == 1 && jsonObject.optJSONObject("data") != null) {
                    Update update = JsonHepler.changeObject(jsonObject.optJSONObject("data").toString(), Update.class);
                    // The user-initiated flag comes from the request parameters, not from the
                    // server reply.
                    update.setFromUser(updateParams.isFromUser());
                    if (update.isUpdate()) {
                        if (update.isFromUser()) {
                            // If the context is not a live Activity, a user-initiated update falls
                            // through and downloads without asking.
                            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                                showUpdateDialog(context, update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        if (update.isCompel()) {
                                            // keep a forced-update dialog open after the button is pressed
                                            try {
                                                Field field = dialogInterface.getClass().getSuperclass()
                                                        .getDeclaredField("mShowing");
                                                field.setAccessible(true);
                                                field.set(dialogInterface, false);
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Marks the download as user-initiated, whatever the flag
                                        // held before it is handed to downloadUpdate.
                                        update.setFromUser(true);
                                        downloadUpdate(context, update, callback);
                                    }
                                }, null);
                                // The download is now left to the dialog button; declining starts
                                // nothing.
                                return;
                            }
                        }
                        // Reached by automatic checks, and by user checks without a live Activity:
                        // the download starts with no prompt.
                        downloadUpdate(context, update, callback);
                    } else if (showTips) {
                        lastVersion();
                    }
                } else {
                    if (showTips)
                        lastVersion();
                    // This message only goes to the log, because the callback is not passed here.
                    showErrMessage("暂无发现更新:" + jsonObject.optString("errMsg"));
                }
            }

            private void lastVersion() {
                Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String reqUrl, int errorCode, Exception e) {
                // Only the exception message reaches the callback; errorCode is not reported.
                showErrMessage("请求更新失败:" + e.getMessage(), callback);
                // 失败延时重试
                getMainHandler().postDelayed(checkUpdate, RETRY_DELAY);
            }
        });
    }

    /**
     * Kept in a field so release() can stop it. A download started before, e.g. by an earlier press
     * of the update button, is released first.
     */
    private static void downloadUpdate(Context context, Update update, IUpdateCallback callback) {
        // A null context or update starts nothing and leaves any current download running.
        if (context != null && update != null) {
            if (downloadUpdate != null) {
                downloadUpdate.relese();
            }
            downloadUpdate = new DownloadUpdate(context, update, callback, true);
            downloadUpdate.start();
        }
    }

    /** ota 消息上报 */
    public static void report(final Context context, String errMsg, long id) {
        // Returns silently for a null context, an empty message or an id below 1.
        if (context == null || TextUtils.isEmpty(errMsg) || id < 1)
            return;

        JSONObject body = new JSONObject();
        JSONObject data;
        try {
            String lan = context.getResources().getConfiguration().locale.getCountry().equals("CN") ? "cn" : "en";
            body.put("lan", lan);
            data = new JSONObject();
            data.put("id", id);
            // The message is prefixed with the local time in yyyy-MM-dd HH:mm:ss form and a tab.
            data.put("msg", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + errMsg);
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Report results are only logged: nothing is retried and nothing is returned to the
        // caller.
        MMHttpClient.post(context, context.getString(R.string.mustmax_ota_host) + "/app/upgrade/msg", body, new MMHttpCallbackAdapter() {

            @Override
            public void onSuccess(String reqUrl, JSONObject jsonObject) {
                if (jsonObject != null && jsonObject.optInt("success") == 1) {
                    Log.e(tag, "Update report message success");
                } else {
                    Log.e(tag, "Update report message err:" + (jsonObject != null ? jsonObject.optString("errMsg") : null));
                }
            }

            @Override
            public void onFailure(String reqUrl, int errorCode, Exception e) {
                Log.e(tag, "Update report message failure:" + e.getMessage());
            }
        });
    }

    /**
     * Dismissing the dialog is posted to the UI thread and so happens later, while the pending
     * check and the download are stopped at once on the calling thread.
     */
    public static void release() {
        if (alertDialog != null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the field may have changed between
                    // posting and running.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = null;
                }
            });
        }
        if (checkUpdate != null) {
            getMainHandler().removeCallbacks(checkUpdate);
            checkUpdate = null;
        }
        if (downloadUpdate != null) {
            downloadUpdate.relese();
            downloadUpdate = null;
        }
    }

}
