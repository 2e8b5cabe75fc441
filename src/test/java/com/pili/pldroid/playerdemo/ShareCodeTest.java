/*
 * Tests the share-code panel of the program menu. Codes entered on its on-screen keyboard or
 * through activity.addShareCode become groups in the data's share list, and their channels play
 * like any other group's. Each outcome is reported by a toast, read through ShadowToast. codes()
 * reads the share list directly, so state can be compared across restart(), which destroys the
 * activity and starts it again. press clicks keyboard buttons by label, answer clicks a dialog
 * button and waits for it to close, and group builds a share group locally.
 */
package com.pili.pldroid.playerdemo;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.widget.FragmentShareCodePrograms;
import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ShareCodeTest extends PlayingTest {

    /** Job 7: the keyboard warns of a short code, adds a known one once (also given with spaces around it) as a group kept (and its channel resumed) across a restart, and refuses an unknown or non-digit one. */
    @Test
    public void keyboardAddsAShareCodeGroup() throws Exception {
        start();
        openSharePanel();
        // One digit followed by the confirm key is too short and only raises the warning toast.
        press("1", "确定");
        assertEquals("请输入4位分享码", ShadowToast.getTextOfLatestToast());
        // The three further digits complete "1234" with no confirm pressed. The group appears
        // after an asynchronous step, hence the wait of up to ten seconds.
        press("2", "3", "4");
        RecyclerView groups = panel().findViewById(R.id.rv_list), channels = panel().findViewById(R.id.rv_list_childs);
        waitFor(() -> rows(groups).size() == 1, 10000);
        assertTrue(ShadowToast.showedToast("添加分享码成功"));
        assertEquals(Collections.singletonList("分享码1234"), rows(groups));
        waitFor(() -> rows(channels).size() == 2, 5000);
        assertEquals(Arrays.asList("1.CCTV-1 综合", "2.湖南卫视"), rows(channels));
        channels.getChildAt(1).performClick();
        assertEquals(Collections.singletonList(stream("hunan.ts")), played);
        // Share groups are saved in cur_play under the negated code, with the chosen row's
        // position 1 after '#'.
        assertEquals("-1234#1", AppContext.config.getString("cur_play"));
        // "9999" is not a known code, so it only brings the invalid-code toast.
        press("9", "9", "9", "9");
        waitFor(() -> ShadowToast.showedToast("分享码无效"), 10000);
        // Resetting toasts makes the next showedToast see only the outcome for " 1234 ". That code
        // is accepted despite the spaces, yet codes() after the restart still holds it once.
        ShadowToast.reset();
        activity.addShareCode(" 1234 ");
        waitFor(() -> ShadowToast.showedToast("添加分享码成功"), 10000);
        // "12a4" has four characters but contains a letter, and it gets the length warning at
        // once, with no wait.
        activity.addShareCode("12a4");
        assertEquals("请输入4位分享码", ShadowToast.getTextOfLatestToast());
        restart();
        assertEquals(Collections.singletonList("1234"), codes());
        // After the restart, channel 201, the one last chosen from this group, is current again.
        assertEquals(201, current());
    }

    /** Job 7: a long press asks first; confirming removes that group's own row (the others' rows stay as they are), kept across a restart. */
    @Test
    public void longPressRemovesTheChosenGroupAfterTheDialog() throws Exception {
        start();
        activity.addShareCode("1234");
        waitFor(() -> codes().size() == 1, 10000);
        activity.addShareCode("8888");
        waitFor(() -> codes().size() == 2, 10000);
        openSharePanel();
        RecyclerView groups = panel().findViewById(R.id.rv_list);
        waitFor(() -> rows(groups).size() == 2, 5000);
        // The first long press is answered with the negative button, which must leave both codes
        // in place.
        groups.getChildAt(1).performLongClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("1234", "8888"), codes());
        // The kept row's view object is held so that, after the removal, assertSame can show this
        // row was not rebuilt.
        View kept = groups.getChildAt(0);
        groups.getChildAt(1).performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.showedToast("删除成功"), 5000);
        waitFor(() -> groups.getChildCount() == 1, 5000);
        assertSame(kept, groups.getChildAt(0));
        assertEquals(Collections.singletonList("分享码1234"), rows(groups));
        restart();
        assertEquals(Collections.singletonList("1234"), codes());
    }

    /** Job 7: a group without channels keeps the channel list hidden however the keyboard closes; a click's refocus outlives a switch to a shorter group. */
    @Test
    public void groupWithoutChannelsShowsNoChannels() throws Exception {
        start();
        activity.addShareCode("1234");
        waitFor(() -> codes().size() == 1, 10000);
        // addShare puts groups straight into the data: 5555 with no channels, and 6666 with only
        // the first CCTV channel.
        activity.getData().addShare(group("5555", new ArrayList<>()));
        activity.getData().addShare(group("6666", activity.getData().getNetcomList().get(0).getChannelsList().subList(0, 1)));
        openSharePanel();
        RecyclerView groups = panel().findViewById(R.id.rv_list), channels = panel().findViewById(R.id.rv_list_childs);
        // Group 1234 is selected first, showing its two channels.
        waitFor(() -> rows(groups).size() == 3 && rows(channels).size() == 2, 5000);
        // A channel click followed at once by a switch to the one-channel group 6666 checks that
        // work posted by the click does not bring back the longer list.
        channels.getChildAt(1).performClick();
        groups.getChildAt(2).performClick();
        idle(200);
        assertEquals(Collections.singletonList("1.CCTV-1 综合"), rows(channels));
        // Group 5555 has no channels, so the channel list must stay hidden for both ways of
        // closing the keyboard below.
        groups.getChildAt(1).performClick();
        View add = panel().findViewById(R.id.tv_add_sharecode);
        // The first two clicks open and then close the keyboard with the add button. The third
        // opens it again so it can be left through focus instead.
        add.performClick();
        add.performClick();
        assertEquals(View.GONE, channels.getVisibility());
        add.performClick();
        // Focuses the first key of the first keyboard row and runs a leftward focus search from
        // that edge.
        View key = ((ViewGroup) ((ViewGroup) panel().findViewById(R.id.kb)).getChildAt(0)).getChildAt(0);
        assertTrue(key.requestFocus());
        key.focusSearch(View.FOCUS_LEFT);
        assertEquals(View.GONE, channels.getVisibility());
    }

    private static Program group(String code, List<ProgramChild> channels) {
        Program p = new Program();
        p.setShareCode(code);
        p.setCategoryName("分享码" + code);
        p.setChannelsList(channels);
        return p;
    }

    private void openSharePanel() {
        activity.showPrograms(null);
        view(R.id.btn_share_code).performClick();
        assertTrue(panel() instanceof FragmentShareCodePrograms);
    }

    /** Clicks the keyboard's keys by their labels. */
    private void press(String... labels) {
        // Every button, in every row, whose label matches is clicked, so each label presses all
        // keys that carry it, in the given order.
        ViewGroup keyboard = panel().findViewById(R.id.kb);
        for (String label : labels)
            for (int r = 0; r < keyboard.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++)
                    if (((Button) row.getChildAt(k)).getText().toString().equals(label)) row.getChildAt(k).performClick();
            }
    }

    private void answer(int which) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        // Waiting until the dialog hides keeps the caller's next check from running while it is
        // still open.
        waitFor(() -> !dialog.isShowing(), 5000);
    }

    /**
     * Returns the share codes in the share list's own order.
     */
    private List<String> codes() {
        List<String> out = new ArrayList<>();
        for (Program p : activity.getData().getShareList()) out.add(p.getShareCode());
        return out;
    }
}
