package com.pili.pldroid.playerdemo;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int channel() {
        return activity.getCurProgramChild() == null ? 0 : activity.getCurProgramChild().getId();
    }

    /** Playback: the loading indicator shows until render start, which saves the decode type. */
    @Test
    public void loadingShowsUntilRenderStartWhichSavesTheDecodeType() throws Exception {
        ShadowMediaPlayer.addMediaInfo(stream("cctv1.ts"), media(-1, 1000));
        launch();
        waitFor(() -> channel() == 101 && video().isPlaying(), 20000);
        assertEquals(View.VISIBLE, visibility(R.id.app_video_loading));
        assertFalse(AppContext.config.has("pre_key_decode"));
        waitFor(() -> visibility(R.id.app_video_loading) == View.GONE, 5000);
        assertTrue(AppContext.config.has("pre_key_decode"));
    }

    /** A failing source tries the other decode types before the channel's next source. */
    @Test
    public void anErrorTriesTheOtherDecodersThenTheNextSource() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = media(-1, 1000);
        failing.scheduleErrorAtOffset(50, Integer.MIN_VALUE, 0);
        ShadowMediaPlayer.addMediaInfo(stream("cctv1.ts"), failing);
        launch();
        waitFor(() -> channel() == 101 && activity.getCurProgramChild().getScoure() == 1
                && video().isPlaying() && visibility(R.id.app_video_loading) == View.GONE, 20000);
        assertEquals(2, AppContext.config.getInt("pre_key_decode", -1));
        assertEquals(View.GONE, visibility(R.id.player_err));
    }

    /** Another error code changes source at once; a channel with no working source shows the
     * error panel, whose countdown moves on to the next channel. */
    @Test
    public void aChannelWhoseSourcesAllFailCountsDownToTheNextChannel() throws Exception {
        for (String name : new String[]{"cctv1.ts", "cctv1-b.ts"}) {
            ShadowMediaPlayer.MediaInfo info = media(-1, 1000);
            info.scheduleErrorAtOffset(50, 1, 0);
            ShadowMediaPlayer.addMediaInfo(stream(name), info);
        }
        launch();
        waitFor(() -> visibility(R.id.player_err) == View.VISIBLE, 20000);
        assertEquals(101, channel());
        assertEquals(1, activity.getCurProgramChild().getScoure());
        assertEquals(0, video().getDecodeType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> channel() == 102 && video().isPlaying() && visibility(R.id.player_err) == View.GONE, 5000);
    }

    /** A first channel with an empty source loads nothing; a saved source the channel no longer
     * lists goes back to its first source. */
    @Test
    public void anEmptyOrUnlistedSourceDoesNotStopPlayback() throws Exception {
        StartupTest.writeFile("LiveData", StartupTest.CACHE.replace("http://127.0.0.1:18080/live/cctv1.ts", ""));
        AppContext.config.save("key_use_guide", true);
        AppContext.config.save("key_source_pre_702", 3);
        launch();
        waitFor(() -> channel() == 701, 20000);
        assertFalse(video().isPlaying());
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> channel() == 702 && video().isPlaying(), 5000);
        assertEquals(0, activity.getCurProgramChild().getScoure());
    }

    /** Completion moves to the next channel, or replays with play mode 1. */
    @Test
    public void completionFollowsThePlayMode() throws Exception {
        ShadowMediaPlayer.addMediaInfo(stream("cctv1.ts"), media(1000, 100));
        ShadowMediaPlayer.addMediaInfo(stream("cctv2.ts"), media(1000, 100));
        launch();
        waitFor(() -> channel() == 102, 20000);
        AppContext.config.save("play_mode", 1);
        long end = SystemClock.uptimeMillis() + 3000;
        waitFor(() -> SystemClock.uptimeMillis() > end, 10000);
        assertEquals(102, channel());
        assertTrue(video().isPlaying());
    }

    /** A stream with a duration resumes 5 s before its saved position, keeps storing it, and the
     * toolbar's seek bar follows it. */
    @Test
    public void aStreamWithADurationResumesAndTheSeekBarFollows() throws Exception {
        ShadowMediaPlayer.addMediaInfo(stream("cctv1.ts"), media(600000, 100));
        AppContext.config.save("cur_pos_101", 65000);
        launch();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_play);
        waitFor(() -> bar.isEnabled() && bar.getProgress() > 60000, 20000);
        assertEquals(600000, bar.getMax());
        assertTrue(bar.getProgress() < 63000);
        assertEquals("00:10:00", ((TextView) activity.findViewById(R.id.tv_end_time)).getText().toString());
        int saved = AppContext.config.getInt("cur_pos_101", 0);
        assertTrue(saved > 60000 && saved < 63000);
    }
}
