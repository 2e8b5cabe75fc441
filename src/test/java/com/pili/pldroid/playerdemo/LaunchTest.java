package com.pili.pldroid.playerdemo;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void launchSyncsAndPlaysTheFirstChannel() throws Exception {
        launch();
        waitFor(() -> activity.getCurProgramChild() != null, 20000);
        assertEquals(101, activity.getCurProgramChild().getId());
        assertEquals(View.VISIBLE, activity.findViewById(com.xl.tvlive.R.id.guide).getVisibility());
    }
}
