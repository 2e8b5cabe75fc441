/*
 * Robolectric tests of the over-the-air update flow against a live update server: MMOTA.check, the
 * update dialog, download with a progress dialog, APK validation, the unknown-sources request, the
 * installer intent, silent and system installs, retries and the progress reports the server
 * receives. Most tests launch the app through AppTest, wait for the launch's own background offer,
 * then trigger a check from the settings menu and follow the dialogs and started activities.
 * Helpers read state from Robolectric shadows: the latest dialog, the queue of started activities,
 * the MMHttpClient log for the server's logId, and the server's message list for that id. The
 * shared callback collects failure messages so tests can wait on them.
 */
package com.xl.xlota;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.pili.pldroid.playerdemo.AppTest;
import com.xl.xlota.bean.IUpdateCallback;
import com.xl.xlota.bean.Update;
import com.xl.xlota.bean.UpdateParams;
import com.xl.xlota.task.DownloadUpdate;
import com.xl.xlota.task.InstallTask;
import com.xl.xlota.utils.JsonHepler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
    private Application app;
    private File updateDir;
    /**
     * Copy-on-write because failures arrive from update worker threads while waitFor polls from
     * the test thread.
     */
    private final List<String> failures = new CopyOnWriteArrayList<>();
    /**
     * Set by nextStarted to the intent it took off the queue, so assertions can inspect it
     * afterwards.
     */
    private Intent started;
    private final IUpdateCallback callback = new IUpdateCallback() {
        @Override
        public void onUpdateDownload(int action) {
        }

        @Override
        public void onFailure(String msg) {
            failures.add(msg);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The folder the tests treat as the download location; tests list or empty it to see what
        // was downloaded.
        updateDir = new File(app.getExternalFilesDir(null), "update");
    }

    /**
     * Runs an update check directly with the app's own app and lot codes but a chosen current
     * version, bypassing the menu.
     */
    private void check(String versionCode) {
        UpdateParams params = new UpdateParams();
        params.setAppCode(app.getString(com.xl.tvlive.R.string.appCode));
        params.setLot(app.getString(com.xl.tvlive.R.string.lotCode));
        params.setVersionCode(versionCode);
        MMOTA.check(app, params, callback);
    }

    /**
     * Changes the version the package manager reports for this app, which the update code compares
     * against.
     */
    private void installedVersion(int versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    /**
     * Opens the menu and clicks its check-update entry, the manual check path.
     */
    private void settingsCheck() {
        activity.showMenu(null);
        activity.findViewById(com.xl.tvlive.R.id.op_menu).findViewById(com.xl.tvlive.R.id.menu_id_check_update).performClick();
    }

    /** The update dialog now showing ("立即更新"), or null. */
    private static AlertDialog offer() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded to find only the offer
        // dialog.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private boolean nextStarted() {
        // Takes the next started activity off Robolectric's queue, so each true result consumes
        // exactly one start.
        return (started = shadowOf(app).getNextStartedActivity()) != null;
    }

    /** The logId the update server gave with its last offer. */
    private static long logId() throws Exception {
        String msg = null;
        // Keeps the last matching log line, so it is the most recent check's response.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MMHttpClient"))
            if (l.msg.contains("/app/upgrade/check,")) msg = l.msg;
        // The JSON starts at the first '{'; the id sits under data.logId.
        return new JSONObject(msg.substring(msg.indexOf('{'))).getJSONObject("data").getLong("logId");
    }

    /** The messages the update server received for the log id, without their time. */
    private List<String> reports(long id) throws Exception {
        URL url = new URL(app.getString(R.string.mustmax_ota_host) + "/app/upgrade/msgs");
        JSONArray all = new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
        List<String> msgs = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            // Each message carries a time before its first tab; only the text after that tab is
            // kept.
            if (r.getLong("id") == id) msgs.add(r.getString("msg").substring(r.getString("msg").indexOf('\t') + 1));
        }
        return msgs;
    }

    /** Update from the settings check: offered, downloaded with progress, validated, unknown sources asked for, installer started, steps reported. */
    @Test
    public void settingsCheckOffersDownloadsAndInstalls() throws Exception {
        launch();
        waitFor(() -> offer() != null, 30000);
        AlertDialog background = offer();
        // Empties the download folder so the manual check must download again and show progress up
        // to 100.
        for (File f : updateDir.listFiles()) assertTrue(f.delete());

        settingsCheck();
        waitFor(() -> offer() != null && offer() != background, 20000);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Installs are not yet allowed, so the first started activity is the unknown-sources
        // settings screen for this package.
        waitFor(this::nextStarted, 20000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());

        // Once installs are allowed the flow continues by itself and starts the installer with a
        // content URI from the update provider.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        waitFor(this::nextStarted, 20000);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.xl.tvlive.ota.provider/ota_external/update/com.xl.tvlive-36.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        long id = logId();
        // Waits until the server holds both reports for this offer: download started and download
        // finished.
        waitFor(() -> reports(id).size() == 2, 20000);
        assertEquals(Arrays.asList("开始下载安装包", "安装包下载完成,等待安装"), reports(id));
    }

    /** Update: pressing "立即更新" again starts over; the first press's install is dropped, so the installer opens once. */
    @Test
    public void aSecondPressReplacesTheFirstInstall() throws Exception {
        launch();
        waitFor(() -> offer() != null, 30000);
        AlertDialog background = offer();
        settingsCheck();
        waitFor(() -> offer() != null && offer() != background, 20000);
        Button update = offer().getButton(DialogInterface.BUTTON_POSITIVE);
        update.performClick();
        waitFor(this::nextStarted, 20000);
        // The second press restarts the flow; it shows the unknown-sources screen again.
        update.performClick();
        waitFor(this::nextStarted, 20000);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        waitFor(this::nextStarted, 20000);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Real time passes so any install left over from the first press would have started; none
        // does.
        Thread.sleep(1500);
        assertFalse(nextStarted());
    }

    /** Update: the launch's background check downloads without a dialog, then asks before installing; releasing twice closes that dialog. */
    @Test
    public void backgroundCheckDownloadsWithoutADialog() throws Exception {
        launch();
        waitFor(() -> offer() != null, 30000);
        // The background check has already downloaded the APK, without ever showing a progress
        // dialog or starting an activity.
        assertArrayEquals(new String[]{"com.xl.tvlive-36.apk"}, updateDir.list());
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);
        assertNull(shadowOf(app).getNextStartedActivity());
        MMOTA.release();
        // A second release must do no harm; after the looper runs, the offer dialog is gone.
        MMOTA.release();
        idle(0);
        assertNull(offer());
    }

    /** Update: a download that fails with no progress dialog, as in the background, reports the failure. */
    @Test
    public void aFailedDownloadWithoutADialogIsReported() throws Exception {
        Update update = new Update();
        // An empty source URL makes the download fail at once with that message, reported through
        // the callback.
        update.setSourceUrl("");
        new DownloadUpdate(app, update, callback).start();
        waitFor(() -> failures.contains("Download url is empty!"), 20000);
    }

    /** Update: a silent install runs inside its window when the window crosses midnight ("22:00-06:00" at 23:00). */
    @Test
    public void aSilentInstallRunsInAWindowAcrossMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The raw offset is chosen so local time now is 23:00: at 15:00 UTC it is 23h - 15h = +8h;
        // at 23:30 UTC it is -0.5h. Either way 23:00 falls inside 22:00-06:00.
        TimeZone.setDefault(new SimpleTimeZone((int) (23 * 3600000L - System.currentTimeMillis() % 86400000L), "23:00"));
        try {
            File apk = new File(updateDir, "update.apk");
            updateDir.mkdirs();
            apk.createNewFile();
            Update update = new Update();
            update.setLimitPeriod("22:00-06:00");
            update.setInstallFile(apk);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            new InstallTask(app, update).start();
            waitFor(this::nextStarted, 5000);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
        } finally {
            // Restores the zone so later tests see the normal time.
            TimeZone.setDefault(zone);
        }
    }

    /** JsonHepler.changeObject to String gives an object's JSON text. */
    @Test
    public void changeObjectToStringGivesJsonText() {
        assertEquals("{\"a\":1}", JsonHepler.changeObject(Collections.singletonMap("a", 1), String.class));
    }

    /** Update: "已是最新版本" when the installed version is the newest. */
    @Test
    public void settingsCheckSaysLatestWhenNothingNewer() throws Exception {
        // Equal to the server's newest version (the downloaded file is version 36), so nothing
        // newer is offered.
        installedVersion(36);
        launch();
        // Waits for the launch to finish playing, so the toast checked below comes from the manual
        // check.
        waitFor(() -> activity.getCurProgramChild() != null, 20000);
        settingsCheck();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertNull(offer());
    }

    /** Update validation: an APK not newer than the installed app is rejected, deleted and reported. */
    @Test
    public void anApkNotNewerIsRejected() throws Exception {
        installedVersion(36);
        // Claiming version 35 brings an offer, but the downloaded APK is not newer than the
        // installed 36, so validation fails.
        check("35");
        waitFor(() -> failures.contains("安装包校验失败,不匹配的更新文件"), 20000);
        // The rejected file is deleted, the failure reported to the server, and no installer
        // starts.
        assertEquals(0, updateDir.list().length);
        long id = logId();
        waitFor(() -> reports(id).contains("安装包校验失败,不匹配的更新文件"), 20000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Update: a failed check is retried 30 s later. */
    @Test
    public void aFailedCheckIsRetried() throws Exception {
        // A non-numeric version makes the check fail; the retry then fails the same way, giving a
        // second failure.
        check("not-a-number");
        waitFor(() -> failures.size() == 1, 20000);
        // At 29 s no retry has run yet; two more seconds pass the 30 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, failures.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> failures.size() == 2, 20000);
    }

    /** Update for a system app: installed through a package installer session, no installer screen. */
    @Test
    public void aSystemAppInstallsThroughAnInstallerSession() throws Exception {
        // Uid 1000 is Android's system uid, so the update is committed through one installer
        // session rather than the installer screen.
        ShadowProcess.setUid(1000);
        check("35");
        PackageManager pm = app.getPackageManager();
        waitFor(() -> pm.getPackageInstaller().getAllSessions().size() == 1, 20000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
