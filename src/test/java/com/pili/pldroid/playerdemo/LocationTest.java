/*
 * Checks the location prompt that the activity shows after its delay, LOCATION_DELAY. The helpers
 * pin the prompt to that delay by advancing the clock to 1000 ms before it and then to it.
 * Allowing the prompt leads to a permission request that the test grants by hand, after which the
 * fix's coordinates must appear in the logged init. Declining stores key_location in the config,
 * and after a relaunch no prompt appears even past the delay.
 */
package com.pili.pldroid.playerdemo;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    /**
     * Text searched for in each dialog's message to tell the location prompt from other dialogs.
     */
    static final String ASK = "获取位置信息";

    /** The showing dialog that asks for the location (the update's dialogs may show too), or null. */
    static AlertDialog askDialog() {
        // getShownDialogs also lists dialogs that have since been dismissed, so only one that is
        // still showing and whose message holds ASK is returned.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && message.getText().toString().contains(ASK)) return (AlertDialog) d;
        }
        return null;
    }

    private void launchAndReachLocationTime() throws Exception {
        launch();
        waitFor(() -> activity.isLocation, 20000);
        // Idling to 1000 ms before the delay and then 1000 ms more proves the prompt appears at
        // the delay and not earlier.
        idle(activity.LOCATION_DELAY - 1000);
        assertNull(askDialog());
        idle(1000);
        assertNotNull(askDialog());
    }

    /** Job 15: 15 minutes after the first init the location is asked for, and once allowed it is sent with the next init. */
    @Test
    public void locationAskedAfter15MinutesAndSentWithInit() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1291);
        fix.setLongitude(113.2644);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        launchAndReachLocationTime();
        askDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button leads to a runtime permission request; its request code and
        // permissions are read back from the shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(IjkVideoViewActivity.REQUESTCODE_LOCATION, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result is delivered by hand, with one grant per permission, since the test's grant
        // call alone does not call back into the activity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Each coordinate of the prepared fix must be logged exactly once.
        waitFor(() -> logged("\"lat\":23.1291") == 1 && logged("\"lng\":113.2644") == 1, 10000);
    }

    /** Job 15: declining the location is remembered, and a later start does not ask again. */
    @Test
    public void declinedLocationIsNotAskedAgain() throws Exception {
        launchAndReachLocationTime();
        askDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(AppContext.config.getBoolean("key_location", false));
        // The activity is destroyed and launched again, so the decline must come from the stored
        // config.
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> activity.isLocation, 20000);
        // Idling 1000 ms past the delay leaves time in which a prompt would have shown.
        idle(activity.LOCATION_DELAY + 1000);
        assertNull(askDialog());
    }
}
