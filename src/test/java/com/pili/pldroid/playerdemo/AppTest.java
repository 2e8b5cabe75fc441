package com.pili.pldroid.playerdemo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.xl.xlota.MMOTA;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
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

    /** The host's media player plays every stream as live (no duration), rendering after 100 ms. */
    protected static ShadowMediaPlayer.MediaInfo live() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.scheduleInfoAtOffset(100, 3, 0);
        info.scheduleInfoAtOffset(24 * 3600 * 1000, 702, 0);
        return info;
    }

    protected void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        grantAll();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(IjkVideoViewActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The app's work still under way (update checks, replies) ends here, not in the next test. */
    @After
    public void finishApp() {
        if (activity != null) activity.finish();
        MMOTA.release();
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
