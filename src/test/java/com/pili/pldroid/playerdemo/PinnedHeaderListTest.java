/*
 * Builds a pinned-header expandable list from the loaded program data, with groups 0 and 1
 * expanded, and drives it by scrolling, clicks and a touch. The test reads the header through its
 * mPinnedHeader field and checks its text and top while the next group header pushes it up. It
 * then checks that a row click plays channel 202, that a long press toggles the collection mark,
 * and that a tap on the header collapses its group.
 */
package com.pili.pldroid.playerdemo;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.widget.ExpandableListViewAdapter;
import com.pili.pldroid.playerdemo.widget.PinnedHeaderExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListTest extends AppTest {

    /** The pinned header names the group of the top row and is pushed up by the next group; a tap on it toggles that group; rows play and long press collects. */
    @Test
    public void pinnedHeaderFollowsTheScrolledGroup() throws Exception {
        launch();
        waitFor(() -> activity.getCurProgramChild() != null, 20000);
        List<Program> programs = activity.getData().getNetcomList();
        PinnedHeaderExpandableListView list = new PinnedHeaderExpandableListView(activity);
        list.setAdapter(new ExpandableListViewAdapter(activity, programs));
        list.expandGroup(0);
        list.expandGroup(1);
        list.showPinnedHeaderView();
        // A fixed 300 by 250 box keeps the rows and scroll distances predictable.
        activity.addContentView(list, new FrameLayout.LayoutParams(300, 250));
        list.setSelectionFromTop(3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView header = ReflectionHelpers.getField(list, "mPinnedHeader");
        int h = header.getHeight();
        // With flat position 3 at the top, the second visible row starts just below a header of
        // height h.
        assertEquals(h, list.getChildAt(1).getTop());

        list.scrollListBy(h / 2);
        assertEquals(3, list.getFirstVisiblePosition());
        assertEquals("item_sticky_group-0", header.getText().toString());
        // After half a header height the next group row has moved into the header, which is pushed
        // up so its bottom meets that row's top.
        assertEquals(list.getChildAt(1).getTop() - h, header.getTop());

        // In all h plus 2 pixels are scrolled, so position 4, group 1's header, is at the top,
        // replaces the text and sits at top 0.
        list.scrollListBy(h - h / 2 + 2);
        assertEquals(4, list.getFirstVisiblePosition());
        assertEquals("item_sticky_group-1", header.getText().toString());
        assertEquals(0, header.getTop());

        View row = list.getChildAt(2);
        // Position 6 is the second child of group 1, shown as its number, a dot and its name.
        assertEquals("2." + programs.get(1).getChannelsList().get(1).getName(), ((TextView) row).getText().toString());
        list.performItemClick(row, 6, list.getItemIdAtPosition(6));
        waitFor(() -> activity.getCurProgramChild().getId() == 202, 5000);

        int id = programs.get(1).getChannelsList().get(0).getId();
        boolean collected = activity.getData().isCollected(id);
        // Position 5 is group 1's first child; a long press flips its collected state and adds or
        // removes the end drawable to match.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 5, list.getItemIdAtPosition(5));
        assertEquals(!collected, activity.getData().isCollected(id));
        assertEquals(!collected, ((TextView) list.getChildAt(1)).getCompoundDrawables()[2] != null);

        long t = SystemClock.uptimeMillis();
        // An up event at y 1 lands on the pinned header, collapses group 1 and leaves group 0
        // open.
        assertTrue(list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1, 0)));
        assertFalse(list.isGroupExpanded(1));
        assertTrue(list.isGroupExpanded(0));
    }
}
