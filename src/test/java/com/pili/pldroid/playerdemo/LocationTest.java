package com.pili.pldroid.playerdemo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.pili.pldroid.playerdemo.SyncTest.idle;
import static com.pili.pldroid.playerdemo.SyncTest.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    static final String ASK = "获取位置信息";

    private void launchAndReachLocationTime() throws Exception {
        launch();
        waitFor(() -> logged("onSuccess for " + AppContext.API_URL + "/api-open/device/init") == 1, 20000);
        idle(activity.LOCATION_DELAY - 1000);
        assertFalse(StartupTest.dialogMessage().contains(ASK));
        idle(1000);
        assertTrue(StartupTest.dialogMessage().contains(ASK));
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(IjkVideoViewActivity.REQUESTCODE_LOCATION, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> logged("\"lat\":23.1291") == 1 && logged("\"lng\":113.2644") == 1, 10000);
    }

    /** Job 15: declining the location is remembered, and a later start does not ask again. */
    @Test
    public void declinedLocationIsNotAskedAgain() throws Exception {
        launchAndReachLocationTime();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(AppContext.config.getBoolean("key_location", false));
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> logged("onSuccess for " + AppContext.API_URL + "/api-open/device/init") == 2, 20000);
        idle(activity.LOCATION_DELAY + 1000);
        assertFalse(StartupTest.dialogMessage().contains(ASK));
    }
}
