/*
 * Covers how the player activity starts in three situations: with channel data already cached in
 * the private LiveData file, with its permission request refused, and with an APK path passed in
 * the launch intent. The first two inspect the current channel, the guide, the dialog and the
 * loaded data. The third follows the unknown-sources settings round trip through Robolectric's
 * shadow activity and package manager, up to the install intent.
 */
package com.pili.pldroid.playerdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTest {
    /**
     * One category, id 7, with channels 701 and 702 in that order. Together with cur_play "7#1",
     * the channel at position 1, 702, must be chosen.
     */
    static final String CACHE = "{\"netcomList\":[{\"categoryId\":7,\"categoryName\":\"缓存\",\"channelsList\":["
            + "{\"id\":701,\"name\":\"缓存一台\",\"urls\":[{\"source\":\"http://127.0.0.1:18080/live/cctv1.ts\",\"name\":\"线路1\"}]},"
            + "{\"id\":702,\"name\":\"缓存二台\",\"urls\":[{\"source\":\"http://127.0.0.1:18080/live/cctv2.ts\",\"name\":\"线路1\"}]}]}],"
            + "\"networkList\":[],\"provinceList\":[]}";

    static void writeFile(String name, String content) throws Exception {
        // Mode 0 is MODE_PRIVATE, so an existing file is replaced rather than appended to.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** Job 1: with permissions granted the cached channels play at once, from the saved cur_play, and the guide stays closed after the first run. */
    @Test
    public void cachedDataPlaysTheSavedChannel() throws Exception {
        writeFile("LiveData", CACHE);
        // The value before '#' matches the cached categoryId 7, and the 1 after it selects the
        // second channel.
        AppContext.config.save("cur_play", "7#1");
        // Marking the guide as used makes this a later run, so the guide must stay hidden.
        AppContext.config.save("key_use_guide", true);
        launch();
        waitFor(() -> activity.getCurProgramChild() != null, 20000);
        assertEquals(702, activity.getCurProgramChild().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.guide).getVisibility());
    }

    /** Job 1: refused permissions bring up the dialog asking for them, and nothing is started. */
    @Test
    public void refusedPermissionsShowTheDialog() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(IjkVideoViewActivity.class, intent).setup();
        activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // One PERMISSION_DENIED entry per requested permission.
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        waitFor(() -> dialogMessage().contains("请允许权限申请"), 5000);
        // getData() staying null shows that no channel data was loaded after the refusal.
        assertNull(activity.getData());
    }

    /** Job 14: an APK named in the launch intent opens the unknown-sources page for result, and is installed on coming back once allowed. */
    @Test
    public void apkOfTheLaunchIntentInstallsOnReturn() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        assertTrue(apk.createNewFile());
        // The APK path goes into the launch intent, and the first activity started must be the
        // settings page for unknown sources.
        launch(apk.getPath());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Installs are allowed before RESULT_OK comes back, so the activity can go on to install.
        // The install intent may be started later, hence the wait.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        // The install intent's data is a content URI ending in the APK's file name.
        assertEquals("content://com.xl.tvlive.ota.provider/ota_storage/update.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
