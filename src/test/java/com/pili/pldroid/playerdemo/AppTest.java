package com.pili.pldroid.playerdemo;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.media.IjkVideoView;
import com.xl.tvlive.R;
import com.xl.xlota.MMOTA;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app as the launcher does, against the stand-in server on 127.0.0.1:18080.
 */
public abstract class AppTest {
    protected ActivityController<IjkVideoViewActivity> controller;
    protected IjkVideoViewActivity activity;

    protected void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A stream of the given duration (-1: live) that renders at the given offset and plays on for a day. */
    protected static ShadowMediaPlayer.MediaInfo media(int duration, int renderAt) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
        info.scheduleInfoAtOffset(renderAt, 3, 0);
        info.scheduleInfoAtOffset(24 * 3600 * 1000, 702, 0);
        return info;
    }

    /** The host's media player plays every stream as live (no duration), rendering after 100 ms. */
    protected static ShadowMediaPlayer.MediaInfo live() {
        return media(-1, 100);
    }

    /** The stand-in's stream of that file. */
    protected static DataSource stream(String file) {
        return DataSource.toDataSource(AppContext.API_URL + "/live/" + file);
    }

    protected void launch() {
        launch(null);
    }

    /** Launches with the given "apk" extra (null: none). */
    protected void launch(String apk) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        grantAll();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (apk != null) intent.putExtra("apk", apk);
        controller = Robolectric.buildActivity(IjkVideoViewActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * The app's work still under way (update checks, replies) ends here, not in the next test; so
     * do what outlives a test in this process: the file provider's roots (the next test's folders
     * are others) and the host's unknown-sources setting.
     */
    @After
    public void finishApp() {
        if (activity != null) activity.finish();
        MMOTA.release();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected IjkVideoView video() {
        return view(R.id.video_view);
    }

    /** A remote key pressed and released, then the main looper run. */
    protected void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many log lines (the app's own and MMHttpClient's) hold the text. */
    protected static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
    }

    /** The activity's handler, which queues the retries and the next sync (messages 100, 101). */
    protected Handler handler() {
        return ReflectionHelpers.getField(activity, "myHandler");
    }

    /** The message of the dialog shown last, or "" when it is not showing. */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Moves the main looper's clock on. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and real time, for the server's replies) until the condition holds. */
    protected void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
