/*
 * Robolectric tests of the launched player activity's area lookup and network watching, against
 * the local test server. The first test waits for the server's area reply and the first program,
 * then checks that the operator's group heads the program menu. The second switches the shadow
 * connectivity state and sends the change broadcast, so the network error panel shows and then
 * hides.
 */
package com.pili.pldroid.playerdemo;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.iphelper.AreaInfo;
import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaTest extends AppTest {

    /** Job 13: the IP page's area and operator are saved and put the operator's channels first (device info: SettingsMenuTest). */
    @Test
    public void areaSavedOrdersTheChannels() throws Exception {
        // Stored before launch so the activity can read it while it starts.
        AppContext.config.save("key_use_guide", true);
        launch();
        // Both conditions come from work that finishes asynchronously; 20 s leaves room for the
        // real replies over the local network.
        waitFor(() -> AppContext.getAreaInfo() != null && activity.getCurProgramChild() != null, 20000);
        AreaInfo area = AppContext.getAreaInfo();
        assertEquals("广东省", area.getArea());
        assertEquals("电信", area.getOperator());

        // This opens the program menu. Its group list fills asynchronously, hence the wait for
        // child views.
        activity.showPrograms(null);
        RecyclerView groups = activity.findViewById(R.id.rv_list);
        waitFor(() -> groups.getChildCount() > 0, 5000);
        // The first group row must be the operator's own zone, which shows the saved operator
        // moved its group to the top.
        assertEquals("电信专区", ((TextView) groups.getChildAt(0).findViewById(R.id.btn_program)).getText().toString());

    }

    /** Job 13: losing the network shows the network panel, getting it back hides it. */
    @Test
    public void networkChangeTogglesTheNetworkPanel() throws Exception {
        launch();
        waitFor(() -> activity.getCurProgramChild() != null, 20000);
        View panel = activity.findViewById(R.id.ll_networkErr);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow now reports a disconnected Wi-Fi network. The state change alone sends
        // nothing, so the test broadcasts CONNECTIVITY_ACTION itself.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> panel.getVisibility() == View.VISIBLE, 5000);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once connected again, the panel must be GONE, not merely INVISIBLE.
        waitFor(() -> panel.getVisibility() == View.GONE, 5000);
    }
}
