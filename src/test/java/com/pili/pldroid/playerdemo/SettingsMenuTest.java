/*
 * Exercises the settings menu that BACK opens over the player, after launchPastGuide has launched
 * the app and closed the first-run guide with one BACK press. item opens the menu when needed and
 * clicks an entry; choose then clicks the radio button with the given label in the option group
 * shown in ll_menu_content. Effects are checked through saved config values, the player view,
 * dialogs, started intents and a count of successful sync requests read from the log.
 */
package com.pili.pldroid.playerdemo;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pili.pldroid.playerdemo.media.IjkVideoView;
import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest extends AppTest {

    /**
     * Sends only ACTION_DOWN with no matching ACTION_UP, so the activity has to react to the
     * key-down alone.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the menu with BACK when it is closed and picks the item. */
    private void item(int id) {
        // Sends BACK only when op_menu is not visible, so a menu that is already open is used as
        // it is.
        if (activity.findViewById(R.id.op_menu).getVisibility() != View.VISIBLE) back();
        activity.findViewById(R.id.op_menu).findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int id, String choice) {
        item(id);
        // The first child of ll_menu_content is taken as the group of radio buttons the item has
        // just shown.
        ViewGroup group = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.op_menu).findViewById(R.id.ll_menu_content)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++)
            if (((RadioButton) group.getChildAt(i)).getText().equals(choice)) group.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long syncs() {
        // Counts logged successes of the sync endpoint under AppContext.API_URL. The tests compare
        // the count before and after an action rather than against a fixed number.
        return logged("Request onSuccess for " + AppContext.API_URL + "/api/device/program/syn");
    }

    private void launchPastGuide() throws Exception {
        launch();
        // On the first run the guide appears once the first channel is set. The BACK that follows
        // must close it, leaving the next BACK to open the menu.
        waitFor(() -> activity.getCurProgramChild() != null
                && activity.findViewById(R.id.guide).getVisibility() == View.VISIBLE, 20000);
        back();
        assertEquals(View.GONE, activity.findViewById(R.id.guide).getVisibility());
    }

    /** Settings menu: BACK opens it; refresh data, device info, guide and exit each do their work. */
    @Test
    public void backOpensTheMenuWhoseItemsAct() throws Exception {
        launchPastGuide();
        back();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.op_menu).getVisibility());

        // Waits for both the startup sync and the area info. The count taken next then already
        // includes the startup sync, and the device info has an area to print.
        waitFor(() -> syncs() > 0 && AppContext.getAreaInfo() != null, 20000);
        long before = syncs();
        item(R.id.menu_id_refresh_data);
        assertEquals(View.GONE, activity.findViewById(R.id.op_menu).getVisibility());
        waitFor(() -> syncs() > before, 20000);

        item(R.id.menu_id_device_info);
        String info = dialogMessage();
        // Passing info as the assertion message shows the whole dialog text when the check fails.
        assertTrue(info, info.contains("地区:广东省") && info.contains("运营商:电信"));
        ShadowDialog.getLatestDialog().dismiss();

        item(R.id.menu_id_guide);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide).getVisibility());
        back();

        // Only the confirmation dialog's text is checked; the dialog is left unanswered.
        item(R.id.menu_id_exit);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("是否退出系统?", dialogMessage());
    }

    /** Settings menu options: screen scale, decoder and net speed are saved and applied to the player. */
    @Test
    public void optionsAreSavedAndApplied() throws Exception {
        launchPastGuide();
        IjkVideoView video = activity.findViewById(R.id.video_view);
        waitFor(video::isPlaying, 20000);

        choose(R.id.menu_id_screen_scale, "4:3");
        // "4:3" is stored as 1 under "bili". The default 2 passed here makes the check fail if
        // nothing was saved.
        assertEquals(1, AppContext.config.getInt("bili", 2));
        View render = (View) video.getmRenderView();
        // The render view's width-to-height ratio must be within 0.02 of 4/3; for example, 720x540
        // gives exactly 1.333.
        assertEquals(4f / 3, (float) render.getWidth() / render.getHeight(), 0.02f);

        choose(R.id.menu_id_decode, "系统解码");
        // "系统解码" is stored as 2 and switches the player to type 1. The loading overlay shows while
        // the player reopens, and playback must resume.
        assertEquals(2, AppContext.config.getInt("pre_key_decode", 0));
        assertEquals(1, video.getPlayerType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_loading).getVisibility());
        waitFor(video::isPlaying, 20000);

        assertEquals(View.GONE, activity.findViewById(R.id.tv_speed).getVisibility());
        choose(R.id.menu_id_show_netspeed, "打开");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_speed).getVisibility());
        // Turning it on saves 0. The default 1 passed here makes the check fail if nothing was
        // saved.
        assertEquals(0, AppContext.config.getInt("netspeed", 1));
    }

    /** Auto refresh: after choosing 15, the data is synced every 15 minutes. */
    @Test
    public void autoRefreshSyncsEveryChosenInterval() throws Exception {
        launchPastGuide();
        // A pending message 101 on the handler returned by handler() is taken as the scheduled
        // refresh.
        Handler handler = handler();
        waitFor(() -> syncs() > 0 && handler.hasMessages(101), 20000);
        long first = syncs();
        choose(R.id.menu_id_auto_refresh, "15");
        assertEquals(15, AppContext.config.getInt("key_reload", 0));
        for (int n = 0; n < 2; n++) {
            // Each round first idles 10 seconds short of 15 minutes and expects no new sync. It
            // then idles 20 seconds more to cross the mark and expects exactly one more sync, with
            // a new 101 queued. Two rounds check that the refresh schedules itself again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).minusSeconds(10));
            waitFor(() -> handler.hasMessages(101), 20000);
            assertEquals(first + n, syncs());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            long want = first + n + 1;
            waitFor(() -> syncs() == want && handler.hasMessages(101), 20000);
        }
    }

    /** Clear cache: the cached channels and share codes and the settings go, and the app restarts. */
    @Test
    public void clearCacheDeletesTheCacheAndRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launchPastGuide();
        // Adding a share code leads to the shareData file, and LiveData holds the cached channels,
        // so both files exist before the clear.
        activity.addShareCode("1234");
        waitFor(() -> app.getFileStreamPath("shareData").exists() && app.getFileStreamPath("LiveData").exists(), 20000);

        item(R.id.menu_id_clear_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getFileStreamPath("LiveData").exists());
        assertFalse(app.getFileStreamPath("shareData").exists());
        // With default false, this passes whether the key was removed or set to false; either way
        // the guide counts as unused again.
        assertFalse(AppContext.config.getBoolean("key_use_guide", false));
        // The restart shows up as a started IjkVideoViewActivity plus a killed own process.
        // Robolectric's shadows record both without performing them.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(IjkVideoViewActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
