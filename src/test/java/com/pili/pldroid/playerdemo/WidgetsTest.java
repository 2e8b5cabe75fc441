/*
 * Robolectric tests for the app's reusable UI pieces: BaseFragment's one-time and lazy view setup
 * and its full-screen flag, PermissionChecker's dialog, request and denial toast, ImageUtils' PNG
 * output, ObservableScrollView's scroll callbacks, and the clock and net-speed TextViews. The
 * widget tests move time by hand through tick(), which runs the main looper's due messages, so
 * each text assertion follows an exact number of simulated seconds. The clock test reads the
 * shared static now through a subclass, and the net-speed test sets traffic totals through
 * ShadowTrafficStats before each tick.
 */
package com.pili.pldroid.playerdemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pili.pldroid.playerdemo.utils.ImageUtils;
import com.pili.pldroid.playerdemo.utils.PermissionChecker;
import com.pili.pldroid.playerdemo.widget.NetSeepView;
import com.pili.pldroid.playerdemo.widget.ObservableScrollView;
import com.pili.pldroid.playerdemo.widget.XLClockView;
import com.selmenia.library.fragment.BaseFragment;
import com.xl.tvlive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A fresh folder for each test, so imageUtilsSavesPng can count exactly the files it wrote.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Static so the anonymous XLClockView subclass reads the value the test sets after building
     * it.
     */
    static long now;

    /**
     * Records the order in which BaseFragment runs its setup hooks, so tests can tell whether and
     * how often setup happened.
     */
    public static class Page extends BaseFragment {
        final List<String> calls = new ArrayList<>();

        /**
         * The layout is chosen because it contains R.id.btn_program, which initUI looks up to
         * prove the view was inflated before setup.
         */
        public int setContentView() {
            return R.layout.list_item_program_ex;
        }

        public void onCreateBefore() {
            calls.add("before");
        }

        /**
         * Records "no view" instead if viewId cannot find the button, so an assertion of "ui" also
         * proves setup ran after inflation.
         */
        public void initUI() {
            calls.add(viewId(R.id.btn_program) != null ? "ui" : "no view");
        }
    }

    /**
     * Overrides initUI without recording anything; only the window flags it leaves behind are
     * checked.
     */
    public static class FullScreenPage extends Page {
        public void initUI() {
            fullScreen();
        }
    }

    /**
     * Advances the main looper's clock by ms and runs every message due by then; tick(0) only runs
     * what is already pending.
     */
    static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** BaseFragment sets up its view once on creation, or with "viewpager" once on its first visibility. */
    @Test
    public void baseFragmentLoadsLazilyOnce() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        Page plain = new Page(), lazy = new Page();
        Bundle args = new Bundle();
        args.putBoolean("viewpager", true);
        lazy.setArguments(args);
        // commitNow drives both fragments through creation synchronously, so their call lists can
        // be checked on the next line.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, plain).add(android.R.id.content, lazy).commitNow();
        assertEquals(Arrays.asList("before", "ui"), plain.calls);
        // The "viewpager" argument defers setup, so creation alone records nothing for this
        // fragment.
        assertEquals(Arrays.asList(), lazy.calls);
        // Visible, hidden, then visible again: setup must run on the first showing only, leaving
        // exactly one "before","ui" pair.
        lazy.setUserVisibleHint(true);
        lazy.setUserVisibleHint(false);
        lazy.setUserVisibleHint(true);
        // A visibility hint on the eagerly built fragment must not run its setup a second time.
        plain.setUserVisibleHint(true);
        assertEquals(Arrays.asList("before", "ui"), lazy.calls);
        assertEquals(Arrays.asList("before", "ui"), plain.calls);
    }

    /** BaseFragment pages in a ViewPager set up their view when first shown, and again when the pager recreates it. */
    @Test
    public void baseFragmentPagesLoadInAViewPager() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        Page[] pages = {new Page(), new Page(), new Page()};
        for (Page p : pages) {
            p.setArguments(new Bundle());
            p.getArguments().putBoolean("viewpager", true);
        }
        ViewPager pager = new ViewPager(a);
        // The pager needs an id because FragmentPagerAdapter adds its fragments into the container
        // with that id.
        pager.setId(View.generateViewId());
        a.setContentView(pager);
        pager.setAdapter(new FragmentPagerAdapter(a.getSupportFragmentManager()) {
            public Fragment getItem(int i) {
                return pages[i];
            }

            public int getCount() {
                return pages.length;
            }
        });
        tick(0);
        assertEquals(Arrays.asList("before", "ui"), pages[0].calls);
        // ViewPager keeps one neighbour page alive by default, so page 1 exists but, never shown,
        // has not set itself up.
        assertEquals(Arrays.asList(), pages[1].calls);
        // Jumping to page 2 leaves page 0 outside the kept range, and FragmentPagerAdapter
        // detaches it, destroying its view; returning rebuilds the view, hence the second
        // "before","ui".
        pager.setCurrentItem(2, false);
        tick(0);
        pager.setCurrentItem(0, false);
        tick(0);
        assertEquals(Arrays.asList("before", "ui", "before", "ui"), pages[0].calls);
    }

    /** BaseFragment.fullScreen() hides the status bar only; the window stays secure-free, touchable and focusable. */
    @Test
    public void baseFragmentFullScreenSetsOnlyThatFlag() {
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FullScreenPage()).commitNow();
        // Only these four flags are compared; the equality below means FLAG_FULLSCREEN is set and
        // the other three are clear.
        int mask = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & mask);
    }

    /** PermissionChecker asks for the missing permissions after its dialog, and toasts a denial. */
    @Test
    public void permissionCheckerAsksForWhatIsMissing() {
        Activity a = Robolectric.setupActivity(Activity.class);
        PermissionChecker checker = new PermissionChecker(a);
        // With nothing granted the check fails and shows its explanation dialog naming both
        // permissions.
        assertFalse(checker.checkPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to grant access to Write external storage, Camera", shadowOf(dialog).getMessage().toString());
        // The positive button triggers the actual request; tick(0) lets it reach the shadow
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick(0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is now granted and camera is marked as needing a rationale; the next check must
        // request camera alone.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(checker.checkPermission());
        // Still the first dialog: this second check shows no new alert dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(checker.checkPermission());

        // Only the result codes matter here, so the permission names are left as nulls; all
        // granted gives no toast, one denied gives the toast.
        checker.onRequestPermissionsResult(124, new String[2], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        checker.onRequestPermissionsResult(124, new String[2], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("some permissions denied", ShadowToast.getTextOfLatestToast());
    }

    /** ImageUtils.saveImage writes the bitmap, or raw ARGB pixels, to a PNG file in the directory, and reports an NV21 frame saved. */
    @Test
    public void imageUtilsSavesPng() throws Exception {
        File out = dir.newFolder();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // A directory that does not exist makes saveImage return false.
        assertFalse(ImageUtils.saveImage(new File(out, "missing"), bitmap));
        assertTrue(ImageUtils.saveImage(out, bitmap));
        File[] files = out.listFiles();
        assertEquals(1, files.length);
        // Exactly one file, named with the prefix, digits and .png.
        assertTrue(files[0].getName().matches("XLLive_\\d+\\.png"));
        BufferedImage png = ImageIO.read(files[0]);
        assertEquals(4, png.getWidth());
        assertEquals(3, png.getHeight());
        // Color.RED is the ARGB int 0xFFFF0000, the same form getRGB returns, so the pixel
        // compares directly.
        assertEquals(Color.RED, png.getRGB(2, 1));
        files[0].delete();
        // Raw pixels take width*height*4 bytes: 5*2*4 = 40; false means not NV21, and the
        // resulting PNG keeps width 5.
        assertTrue(ImageUtils.saveImage(out, new byte[5 * 2 * 4], 5, 2, false));
        assertEquals(5, ImageIO.read(out.listFiles()[0]).getWidth());
        // An NV21 frame holds width*height*3/2 bytes: 4*2*3/2 = 12; only the success result is
        // checked.
        assertTrue(ImageUtils.saveImage(out, new byte[4 * 2 * 3 / 2], 4, 2, true));
    }

    /** ObservableScrollView hands every scroll change to its listener. */
    @Test
    public void observableScrollViewReportsScrolls() {
        Activity a = Robolectric.setupActivity(Activity.class);
        ObservableScrollView view = new ObservableScrollView(a);
        View content = new View(a);
        // 1000 px of content in a 200 px high view allows scrolling up to 800.
        content.setMinimumHeight(1000);
        view.addView(content);
        a.setContentView(view, new FrameLayout.LayoutParams(100, 200));
        // Lets layout run so the scroll range is known before scrolling.
        tick(0);
        List<String> seen = new ArrayList<>();
        view.setOnScrollChangedListener((x, y, ox, oy) -> seen.add(x + "," + y + "," + ox + "," + oy));
        view.scrollTo(0, 50);
        // From 50, a further 900 would reach 950 but ScrollView clamps it to 800, so the second
        // report is "0,800,0,50" (new x, y, old x, old y).
        view.scrollBy(0, 900);
        assertEquals(Arrays.asList("0,50,0,0", "0,800,0,50"), seen);
    }

    /** XLClockView shows the time as HH:mm:ss at once and each second while attached, built with either constructor. */
    @Test
    public void clockViewTicksWhileAttached() {
        Calendar c = Calendar.getInstance();
        c.set(2024, 0, 1, 22, 5, 9);
        now = c.getTimeInMillis();
        Activity a = Robolectric.setupActivity(Activity.class);
        // getTime is overridden to read now, so the shown time follows the test instead of the
        // real clock.
        XLClockView clock = new XLClockView(a, null) {
            public long getTime() {
                return now;
            }
        };
        // The text is already set by the constructor, before the view is attached.
        assertEquals("22:05:09", clock.getText().toString());
        a.setContentView(clock);
        now += 1000;
        tick(1000);
        assertEquals("22:05:10", clock.getText().toString());
        // Replacing the content detaches the clock, which stops its ticking: two seconds later it
        // still shows 22:05:10.
        a.setContentView(new View(a));
        now += 1000;
        tick(2000);
        assertEquals("22:05:10", clock.getText().toString());
        XLClockView styled = new XLClockView(a, null, 0);
        a.setContentView(styled);
        tick(1000);
        // This clock reads the real time, so only the HH:mm:ss shape is checked.
        assertTrue(styled.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    /** NetSeepView shows each second's received (or sent) bytes, in K above 1024, while attached; starting it again keeps one reading a second. */
    @Test
    public void netSpeedViewShowsTrafficPerSecond() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(0);
        Activity a = Robolectric.setupActivity(Activity.class);
        // Built while received bytes total 1000, the baseline for the first reading.
        NetSeepView view = new NetSeepView(a, null);
        assertEquals("0B/s", view.getText().toString());
        ShadowTrafficStats.setTotalRxBytes(4500);
        a.setContentView(view);
        tick(0);
        // Attaching takes a reading at once: 4500 - 1000 = 3500 bytes, and 3500/1024 shows as 3K.
        assertEquals("3K/s", view.getText().toString());
        ShadowTrafficStats.setTotalRxBytes(4500 + 1024);
        tick(1000);
        // Exactly 1024 bytes still shows in B, so K starts only above 1024.
        assertEquals("1024B/s", view.getText().toString());
        // Starting again while running must not add a second reading loop; the next second still
        // shows one second's 2048 bytes as 2K.
        view.start(NetSeepView.SpeedType.DOWN);
        tick(0);
        ShadowTrafficStats.setTotalRxBytes(4500 + 1024 + 2048);
        tick(1000);
        assertEquals("2K/s", view.getText().toString());
        // After switching to UP, the sent total's change from 0 to 300 is shown.
        view.setType(NetSeepView.SpeedType.UP);
        ShadowTrafficStats.setTotalTxBytes(300);
        tick(1000);
        assertEquals("300B/s", view.getText().toString());
        a.setContentView(new View(a));
        // Detached, the view stops reading, so the 9000 total never shows.
        ShadowTrafficStats.setTotalTxBytes(9000);
        tick(2000);
        assertEquals("300B/s", view.getText().toString());
    }
}
