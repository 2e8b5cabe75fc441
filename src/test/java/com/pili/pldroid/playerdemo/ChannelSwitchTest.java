/*
 * Robolectric tests of channel switching by arrow keys, on-screen buttons and digit keys. They use
 * the PlayingTest helpers start, current, played and text. played is compared with lists of
 * streams, so each test waits on its size to know a switch has reached playback. Channel ids run
 * from 101 upwards, and the list ends at the third channel.
 */
package com.pili.pldroid.playerdemo;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChannelSwitchTest extends PlayingTest {

    /** Job 4: quick up presses make one switch, to the last channel chosen; down goes back; the info panel names the neighbours. */
    @Test
    public void upDownKeysSwitchOnceAfterTheLastPress() throws Exception {
        start();
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Two quick presses move the selection from 101 to 103 at once. played stays empty because
        // the switch waits until the key presses stop.
        assertEquals(103, current());
        assertTrue(played.isEmpty());
        assertEquals(View.VISIBLE, view(R.id.ll_play_info).getVisibility());
        // The channel number is shown zero-padded to four digits.
        assertEquals("0003", text(R.id.tv_info_program_number));
        assertEquals("CCTV-13 新闻", text(R.id.tv_info_program_name));
        // The previous-channel name is checked only after playback starts.
        waitFor(() -> played.size() > 0, 5000);
        assertEquals("CCTV-2 财经", text(R.id.tv_info_program_pre));
        // "---" means there is no next channel, so 103 is the last.
        assertEquals("---", text(R.id.tv_info_program_next));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> played.size() > 1, 5000);
        // The two up presses opened one stream, and the down press opened the second channel's
        // stream.
        assertEquals(Arrays.asList(stream("cctv13.ts"), stream("cctv2.ts")), played);
        // The choice is persisted in config under cur_play.
        assertEquals("1#1", AppContext.config.getString("cur_play"));
    }

    /** Job 4: the next and previous buttons switch channels; the list does not wrap at its ends. */
    @Test
    public void nextAndPreviousButtonsSwitchWithoutWrapping() throws Exception {
        start();
        View next = view(R.id.iv_next);
        ViewGroup bar = (ViewGroup) next.getParent();
        // The previous button is found as the sibling just before the next button in the same bar.
        View previous = bar.getChildAt(bar.indexOfChild(next) - 1);
        next.performClick();
        waitFor(() -> played.size() > 0, 5000);
        assertEquals("CCTV-1 综合", text(R.id.tv_info_program_pre));
        assertEquals("CCTV-13 新闻", text(R.id.tv_info_program_next));
        previous.performClick();
        waitFor(() -> played.size() > 1, 5000);
        assertEquals(Arrays.asList(stream("cctv2.ts"), stream("cctv1.ts")), played);
        // A third press at the first channel only shows a toast and leaves 101 selected, because
        // the list does not wrap round to the end.
        previous.performClick();
        assertEquals("暂无频道可切换", ShadowToast.getTextOfLatestToast());
        assertEquals(101, current());
        assertEquals("---", text(R.id.tv_info_program_pre));
    }

    /** Job 4: digit keys build a channel number played 2 s after the last key; a number past the list plays nothing. */
    @Test
    public void digitKeysPlayTheNumberedChannelAfterTwoSeconds() throws Exception {
        start();
        long pressed = System.currentTimeMillis();
        key(KeyEvent.KEYCODE_3);
        assertEquals("3", text(R.id.tv_program_number));
        waitFor(() -> played.size() > 0, 5000);
        // waitFor sleeps in real time, so the wall-clock gap proves the play came at least 2000 ms
        // after the key.
        assertTrue(System.currentTimeMillis() - pressed >= 2000);
        assertEquals(103, current());
        assertEquals(View.GONE, view(R.id.tv_program_number).getVisibility());
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_2);
        assertEquals("12", text(R.id.tv_program_number));
        // 12 is past the three channels, so the number box hides and played still holds only the
        // earlier stream.
        waitFor(() -> view(R.id.tv_program_number).getVisibility() == View.GONE, 5000);
        assertEquals(Collections.singletonList(stream("cctv13.ts")), played);
        assertEquals(103, current());
    }
}
