/*
 * Drives the program menu's four panels (all channels, areas, schedule and favourites) in an
 * activity that PlayingTest.start has launched past its guide. It clicks rows in the panels'
 * RecyclerViews and checks three things: what the panels list, which stream the shadow media
 * player is asked to open, and the cur_play value saved. Each test begins with start(), which
 * clears played, so the single-element assertions count only streams opened by the menu clicks.
 * Rows are read with rows(), so each check sees only the row views laid out at that moment.
 */
package com.pili.pldroid.playerdemo;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.widget.FragmentAllPrograms;
import com.pili.pldroid.playerdemo.widget.FragmentAreaPrograms;
import com.pili.pldroid.playerdemo.widget.FragmentMyCollect;
import com.pili.pldroid.playerdemo.widget.FragmentProgramOrders;
import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProgramMenuTest extends PlayingTest {

    /** Job 5: the menu key opens all channels with the operator's group first; choosing a group and a channel plays it, and a shorter group chosen at once after is shown. */
    @Test
    public void allChannelsPutTheOperatorFirstAndPlayTheChoice() throws Exception {
        start();
        // Waits for the area info before opening the menu, since the first group checked is the
        // operator's group.
        waitFor(() -> AppContext.getAreaInfo() != null, 20000);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, view(R.id.menu_programs).getVisibility());
        assertTrue(panel() instanceof FragmentAllPrograms);
        RecyclerView groups = panel().findViewById(R.id.rv_list), channels = panel().findViewById(R.id.rv_list_childs);
        // The group list fills asynchronously, so the test waits for its three rows. The first
        // group is selected on open, which is why its single channel shows without a click.
        waitFor(() -> rows(groups).size() == 3, 5000);
        assertEquals(Arrays.asList("电信专区", "央视频道", "卫视频道"), rows(groups));
        assertEquals(Collections.singletonList("1.电信体育"), rows(channels));
        // Index 2 is the third group. Channel index 1 below is its second row, which gives id 202
        // and the "#1" after the hash in cur_play.
        groups.getChildAt(2).performClick();
        waitFor(() -> rows(channels).size() == 3, 5000);
        assertEquals(Arrays.asList("1.湖南卫视", "2.浙江卫视", "3.东方卫视"), rows(channels));
        channels.getChildAt(1).performClick();
        assertEquals(202, current());
        assertEquals(Collections.singletonList(stream("zhejiang.ts")), played);
        assertEquals("2#1", AppContext.config.getString("cur_play"));
        // Switching straight back to the one-channel group checks that the list shrinks to it.
        // idle(200) lets queued work run before the rows are read, so a late update from the
        // previous selection would show up as extra rows.
        groups.getChildAt(0).performClick();
        idle(200);
        assertEquals(Collections.singletonList("1.电信体育"), rows(channels));
    }

    /** Job 5: the area panel lists the provinces; choosing a channel there plays it, and a shorter province chosen at once after is shown. */
    @Test
    public void areaChannelsListTheProvinces() throws Exception {
        start();
        // showPrograms(null) opens the menu directly, without the menu key.
        activity.showPrograms(null);
        view(R.id.all_are_programs).performClick();
        assertTrue(panel() instanceof FragmentAreaPrograms);
        RecyclerView groups = panel().findViewById(R.id.rv_list), channels = panel().findViewById(R.id.rv_list_childs);
        waitFor(() -> rows(groups).size() == 2, 5000);
        assertEquals(Arrays.asList("广东省", "北京市"), rows(groups));
        // The first province is selected on open, so its two channels show before any group click.
        assertEquals(Arrays.asList("1.广东卫视", "2.广东珠江"), rows(channels));
        channels.getChildAt(1).performClick();
        assertEquals(Collections.singletonList(stream("zhujiang.ts")), played);
        // As in the all-channels test, the part after '#' is the chosen row's zero-based position.
        assertEquals("11#1", AppContext.config.getString("cur_play"));
        groups.getChildAt(1).performClick();
        idle(200);
        assertEquals(Collections.singletonList("1.北京卫视"), rows(channels));
    }

    /** Job 5: the schedule marks the entry on air now; a channel without a schedule says so. */
    @Test
    public void scheduleMarksTheEntryOnAir() throws Exception {
        start();
        // The time is read both before and after the list loads, and the marked row may match
        // either. This covers a minute boundary passing while waiting.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        activity.showPrograms(null);
        view(R.id.btn_program_order).performClick();
        FragmentProgramOrders orders = (FragmentProgramOrders) panel();
        RecyclerView list = orders.findViewById(R.id.rv_list);
        waitFor(() -> list.getChildCount() == 5, 5000);
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals("00:00\n新闻联播(重播)", rows(list).get(0));
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TextView row = (TextView) list.getChildAt(i);
            Drawable mark = row.getCompoundDrawables()[0];
            // Each row's text colour must agree with its left compound drawable: orange when the
            // row carries the mark, white otherwise.
            assertEquals(activity.getResources().getColor(mark != null ? R.color.orange : R.color.white), row.getCurrentTextColor());
            if (mark != null) marked.add(i);
        }
        assertEquals(1, marked.size());
        assertTrue(marked.get(0) == onAir(before) || marked.get(0) == onAir(after));
        // nextProgram moves to a channel with no schedule; the panel must then show tv_no_data and
        // hide the list.
        activity.nextProgram(null);
        waitFor(() -> orders.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** The last of 101's schedule starts (00:00, 06:00, 12:00, 19:00, 20:00) not after the time. */
    private static int onAir(String time) {
        // Plain string comparison works because "HH:mm" is zero-padded. For "13:05", the starts
        // 06:00 and 12:00 are not after it, so i is 2, the row of the 12:00 entry; before 06:00 it
        // stays 0, the 00:00 row.
        int i = 0;
        for (String start : new String[]{"06:00", "12:00", "19:00", "20:00"}) if (start.compareTo(time) <= 0) i++;
        return i;
    }

    /** Job 5: the favourites panel lists the collected channels, plays the chosen one, drops one on long press, then says it is empty. */
    @Test
    public void favouritesPanelPlaysAndDropsCollectedChannels() throws Exception {
        start();
        // The first category of getNetcomList holds the CCTV channels. Its first two are collected
        // in that order, matching the order the panel is expected to list.
        List<ProgramChild> cctv = activity.getData().getNetcomList().get(0).getChannelsList();
        activity.collect(cctv.get(0));
        activity.collect(cctv.get(1));
        activity.showPrograms(null);
        view(R.id.btn_collect).performClick();
        assertTrue(panel() instanceof FragmentMyCollect);
        RecyclerView list = panel().findViewById(R.id.rv_list);
        waitFor(() -> rows(list).size() == 2, 5000);
        assertEquals(Arrays.asList("1.CCTV-1 综合", "2.CCTV-2 财经"), rows(list));
        list.getChildAt(1).performClick();
        assertEquals(Collections.singletonList(stream("cctv2.ts")), played);
        // Favourites are saved in cur_play under the group id -88888, with the chosen row's
        // position 1 after '#'.
        assertEquals("-88888#1", AppContext.config.getString("cur_play"));
        // Long-pressing the first row drops CCTV-1, so the remaining CCTV-2 moves up and is
        // renumbered 1.
        list.getChildAt(0).performLongClick();
        waitFor(() -> rows(list).size() == 1, 5000);
        assertEquals(Collections.singletonList("1.CCTV-2 财经"), rows(list));
        list.getChildAt(0).performLongClick();
        waitFor(() -> panel().findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE, 5000);
        // After the second drop, the data model must also report channel 102 as not collected, not
        // just the panel as empty.
        assertFalse(activity.getData().isCollected(102));
    }
}
