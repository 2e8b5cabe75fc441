/*
 * Robolectric tests of marking channels as favourites, by a long press on the video area and by a
 * long press on a menu row. The longPress helper holds a touch for one second while real time and
 * the looper run. toast reads the last shown toast that has its own view.
 */
package com.pili.pldroid.playerdemo;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectTest extends PlayingTest {

    /** Job 6: a long press on the picture collects the channel, kept across a restart; another uncollects it. */
    @Test
    public void longPressTogglesTheChannelAcrossRestarts() throws Exception {
        start();
        longPress();
        // Channel 101's collected state is polled, because it may change after the touch events
        // return.
        waitFor(() -> activity.getData().isCollected(101), 5000);
        assertEquals("已收藏", toast());
        // restart relaunches the activity, so a true result means the state was saved, not just
        // held in memory.
        restart();
        assertTrue(activity.getData().isCollected(101));
        longPress();
        waitFor(() -> !activity.getData().isCollected(101), 5000);
        assertEquals("已取消收藏", toast());
        restart();
        assertFalse(activity.getData().isCollected(101));
    }

    /** Job 6: a long press on a channel row of the menu collects it, marks the row and lists it in the favourites. */
    @Test
    public void longPressOnAMenuRowCollectsIt() throws Exception {
        start();
        waitFor(() -> AppContext.getAreaInfo() != null, 20000);
        activity.showPrograms(null);
        RecyclerView channels = panel().findViewById(R.id.rv_list_childs);
        // Exactly one channel row is expected in the opened group.
        waitFor(() -> channels.getChildCount() == 1, 5000);
        TextView row = (TextView) channels.getChildAt(0);
        // Index 2 is the right-hand compound drawable, which marks a favourite; null means not
        // collected.
        assertNull(row.getCompoundDrawables()[2]);
        row.performLongClick();
        assertEquals("已收藏", toast());
        assertNotNull(row.getCompoundDrawables()[2]);
        // The collect button shows the favourites list, which must then hold only this channel,
        // numbered 1.
        view(R.id.btn_collect).performClick();
        RecyclerView list = panel().findViewById(R.id.rv_list);
        waitFor(() -> list.getChildCount() == 1, 5000);
        assertEquals(Collections.singletonList("1.电信体育"), rows(list));
    }

    private void longPress() throws Exception {
        View box = view(R.id.app_video_box);
        // Both events share down time t; the up event comes one second later, long enough for a
        // long press.
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.getWidth() / 2f, box.getHeight() / 2f, 0));
        long end = t + 1000;
        // Runs the looper in real time until uptime reaches the end, so the long-press timeout can
        // fire before the up event.
        waitFor(() -> SystemClock.uptimeMillis() >= end, 5000);
        box.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, box.getWidth() / 2f, box.getHeight() / 2f, 0));
    }

    /** The text of the last toast shown with its own view. */
    private static String toast() {
        String text = null;
        // Toasts without a view are skipped. The last one with a view wins, and the result is null
        // if there is none.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (t.getView() != null) text = ((TextView) t.getView()).getText().toString();
        return text;
    }
}
