/*
 * Launches the player activity through the package's launcher intent in a 960x540 dp landscape
 * configuration and answers its permission request as granted. It then waits until the first
 * channel is set, the notice text is shown and the loading overlay is hidden. Next it prints the
 * channel info and which named overlays are shown, and draws the window's decor view into a bitmap
 * saved as target/screen.png. Last, it asserts that channel 101 plays with the first-run guide
 * visible.
 */
package com.pili.pldroid.playerdemo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launched as the launcher does, permissions granted when asked, then the screen printed and saved
 * (with real pixels under -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartAppTest extends AppTest {
    static final String NOTICE = "Welcome! This notice comes from the local stand-in server; channels are for testing only.";

    /** Job 1: permissions missing → requested → granted → synced, the first channel plays, the notice and the first-run guide show. */
    @Test
    public void start() throws Exception {
        // Set before the activity is built, so the first stream opened already gets the live()
        // answer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(IjkVideoViewActivity.class, intent).setup();
        activity = controller.get();
        // setup() takes the activity through its start, which must ask for permissions; a null
        // here means nothing was requested.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        // Granting in the shadow application as well as calling onRequestPermissionsResult keeps
        // later permission checks consistent with the callback.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // One PERMISSION_GRANTED entry per requested permission.
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        TextView notice = activity.findViewById(R.id.tv_notice);
        // The notice is compared by content because getText returns a CharSequence. isShown also
        // requires every ancestor to be visible.
        waitFor(() -> activity.getCurProgramChild() != null && NOTICE.contentEquals(notice.getText())
                && notice.isShown() && !shown(R.id.app_video_loading), 30000);

        System.out.println("notice: " + notice.getText());
        System.out.println("channel: " + text(R.id.tv_info_program_number) + " " + text(R.id.tv_info_program_name)
                + " (toolbar: " + text(R.id.tv_program_name) + ")");
        String[] names = {"guide", "menu_programs", "op_menu", "rl_toolbar", "ll_play_info", "player_err",
                "app_video_loading", "ll_networkErr", "tv_program_number"};
        StringBuilder overlays = new StringBuilder("visible:");
        for (String name : names) {
            // Each id is looked up by name at run time, and only overlays whose whole ancestor
            // chain is visible are listed.
            if (shown(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))) overlays.append(' ').append(name);
        }
        System.out.println(overlays);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in ARGB_8888; PNG compression ignores
        // the quality value.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");

        assertEquals(101, activity.getCurProgramChild().getId());
        assertTrue(shown(R.id.guide));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
