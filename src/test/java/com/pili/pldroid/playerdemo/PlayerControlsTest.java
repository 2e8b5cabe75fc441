/*
 * Drives the player's controls with keys, touches and clicks, and checks the outcome through the
 * activity's getters, the config, the latest toast and view state. The touch helpers build
 * MotionEvents and dispatch them to the activity: tap is a down and up at one point, and slide is
 * a down and two moves with no up, so a test can check a box while the finger is still down. Its
 * tests cover the play-set menu, a PlayerView built on the content layout, the speed refusal for
 * decode type 2, toolbar seeking and hiding, the screen thirds, the volume and brightness slides,
 * and rotation and aspect.
 */
package com.pili.pldroid.playerdemo;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.media.ext.PlayerView;
import com.selmenia.library.toolkit.ScreenUtil;
import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends PlayingTest {
    /**
     * Down time and event time are both now, with meta state 0.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        // Moves the clock 400 ms before each tap, so taps in a row are spaced apart.
        idle(400);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void slide(float x, float fromY, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        touch(MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, x, toY);
    }

    /**
     * Takes the first toolbar view whose text contains the given text; it throws if none matches.
     */
    private View button(String text) {
        ArrayList<View> views = new ArrayList<>();
        view(R.id.rl_toolbar).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    /** The play-set menu switches the source, the speed and the play mode. */
    @Test
    public void playSetMenuSwitchesSourceSpeedAndPlayMode() throws Exception {
        start();
        List<DataSource> opened = new ArrayList<>();
        // Installed after start, so only the data sources opened by the switch are recorded; each
        // gets the live media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            opened.add(ds);
            return live();
        });
        // The left key shows the toolbar, which holds the menu items clicked next.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, view(R.id.rl_toolbar).getVisibility());
        view(6001).performClick();
        assertEquals(1, activity.getCurProgramChild().getScoure());
        // The switch opens exactly one stream, the channel's second source.
        assertEquals(Collections.singletonList(stream("cctv1-b.ts")), opened);

        view(R.id.menu_id_play_speed).performClick();
        // The item clicked here sets the speed to 1.5.
        view(12004).performClick();
        assertEquals(1.5f, activity.getPlaySpeed(), 0);
        assertEquals("已设置当前播放倍速为1.5X", ShadowToast.getTextOfLatestToast());

        view(R.id.menu_id_play_mode).performClick();
        // The item clicked here stores play_mode 1.
        view(7001).performClick();
        assertEquals(1, AppContext.config.getInt("play_mode", 0));
        assertEquals("单集循环", ShadowToast.getTextOfLatestToast());
    }

    /** A player built on a layout binds its controls from it and plays. */
    @Test
    public void aPlayerOnALayoutBindsItsControls() throws Exception {
        start();
        // The player binds its controls from the activity's content view, and play with index 1
        // shows and opens the CCTV-2 stream.
        PlayerView player = new PlayerView(activity, view(android.R.id.content));
        player.play(activity.getData().getNetcomList().get(0), 1);
        assertEquals("CCTV-2 财经", text(R.id.tv_program_name));
        waitFor(() -> played.contains(stream("cctv2.ts")) && video().isPlaying(), 5000);
    }

    /** The system player (decode type 2) refuses a speed change with its toast. */
    @Test
    public void speedIsRefusedOnTheSystemPlayer() throws Exception {
        // Saved before start, so the player is built with decode type 2 and leaves the speed at 1.
        AppContext.config.save("pre_key_decode", 2);
        start();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        view(R.id.menu_id_play_speed).performClick();
        view(12004).performClick();
        assertEquals(1f, activity.getPlaySpeed(), 0);
        assertEquals("当前播放器不支持此设置，请切换播放解码后重试", ShadowToast.getTextOfLatestToast());
    }

    /** The toolbar: the centre key pauses and plays, the d-pad seeks ±5 s, and it hides when idle. */
    @Test
    public void toolbarSeeksPlaysPausesAndHidesWhenIdle() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
        // Info 3 is MediaPlayer's video-rendering-start, sent 100 ms into a 600000 ms stream.
        info.scheduleInfoAtOffset(100, 3, 0);
        ShadowMediaPlayer.addMediaInfo(stream("cctv1.ts"), info);
        start();
        SeekBar bar = (SeekBar) view(R.id.sb_play);
        waitFor(() -> bar.getProgress() > 0, 5000);

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(video().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.ib_play).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video().isPlaying());

        // The first left press only shows the toolbar; the 100 ms idle lets the bar's progress
        // settle before it is read.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idle(100);
        int progress = bar.getProgress();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Seeks count from the bar's progress, for example 1200 goes to 6200 and back to 1200.
        assertEquals(progress + 5000, video().getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(progress, video().getCurrentPosition());
        // Without further keys the toolbar hides on its own within 10 s.
        waitFor(() -> view(R.id.rl_toolbar).getVisibility() == View.GONE, 10000);
    }

    /** Touch: the left third opens the program menu, the right the settings, the middle the
     * toolbar (the long press: CollectTest). */
    @Test
    public void touchOpensPanelsByThirds() throws Exception {
        start();
        // Taps land on the centres of the three thirds, for a width of 1080 at 180, 900 and 540,
        // at the video's mid height.
        int w = ScreenUtil.getRealScreenWidth(activity);
        float y = video().getHeight() / 2f;
        tap(w / 6f, y);
        assertEquals(View.VISIBLE, view(R.id.menu_programs).getVisibility());
        // Each panel is hidden directly, so the next tap starts with no panel open.
        view(R.id.menu_programs).setVisibility(View.GONE);
        tap(w * 5 / 6f, y);
        assertEquals(View.VISIBLE, view(R.id.op_menu).getVisibility());
        view(R.id.op_menu).setVisibility(View.GONE);
        tap(w / 2f, y);
        assertEquals(View.VISIBLE, view(R.id.rl_toolbar).getVisibility());
    }

    /** Sliding up on the right half raises the volume, on the left half the brightness; the boxes
     * show the values and hide after the finger lifts. */
    @Test
    public void slidesSetVolumeAndBrightness() throws Exception {
        start();
        int w = ScreenUtil.getRealScreenWidth(activity);
        int h = video().getHeight();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward slide across half the video height on the right quarter of the screen.
        slide(w * 3 / 4f, h * 3 / 4f, h / 4f);
        int after = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(after > before);
        assertEquals(View.VISIBLE, view(R.id.app_video_volume_box).getVisibility());
        // The box shows the volume as a share of the maximum by integer division, for example 7 of
        // 15 gives 46%.
        assertEquals(after * 100 / max + "%", ((TextView) view(R.id.app_video_volume)).getText().toString());
        touch(MotionEvent.ACTION_UP, w * 3 / 4f, h / 4f);
        // The box only hides after the up event, here within 600 ms.
        idle(600);
        assertEquals(View.GONE, view(R.id.app_video_volume_box).getVisibility());

        // A quarter-height upward slide on the left side gives 75% brightness in the box and 0.75
        // on the window.
        slide(w / 4f, h * 3 / 4f, h / 2f);
        assertEquals(View.VISIBLE, view(R.id.app_video_brightness_box).getVisibility());
        assertEquals("75%", ((TextView) view(R.id.app_video_brightness)).getText().toString());
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    /** The rotate button turns the picture by 90°, the aspect button moves to the next ratio. */
    @Test
    public void rotateAndAspectButtonsTurnAndRescaleThePicture() throws Exception {
        start();
        View picture = (View) video().getmRenderView();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // With the toolbar shown, the picture is still shorter than the video view before the
        // aspect change.
        assertTrue(picture.getHeight() < video().getHeight());
        // The aspect button is found by its text, and the next ratio fills the view's height.
        button("比例").performClick();
        waitFor(() -> picture.getHeight() == video().getHeight(), 2000);

        button("旋转").performClick();
        assertEquals(90f, picture.getRotation(), 0);
        assertEquals("显示方向旋转90度", ShadowToast.getTextOfLatestToast());
    }
}
