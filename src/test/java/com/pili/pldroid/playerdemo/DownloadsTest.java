/*
 * Robolectric tests of three download services against the local test server: the update's
 * single-file DownLoadService, the player's DownLoadService and DownLoadServiceMultiple. Each test
 * gets fresh temp and output folders. Multi and Single record callbacks in lists that waitFor
 * polls, and served fetches the expected bytes. Resume tests stop a task at its first progress,
 * zero the first byte of its part with markPart, and start the same task id again. assertResumed
 * then checks that the saved file keeps that zero byte and otherwise matches, which shows only the
 * rest was fetched.
 */
package com.pili.pldroid.playerdemo;

import com.pili.pldroid.playerdemo.utils.DownLoadService;
import com.xl.xlota.download.DownLoadServiceMultiple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTest {
    /**
     * Path prefixes used below pick the server's behaviour: /lower sends lower-case header names,
     * /whole ignores Range, and /error fails the size request.
     */
    static final String API = "http://127.0.0.1:18080", APK = API + "/app/upgrade/file/com.xl.tvlive-36.apk";
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads a URL fully; the expected bytes, so the server must send the same content each time.
     */
    static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static class Multi implements DownLoadServiceMultiple.DownloadCallback {
        /**
         * Copy-on-write lists, because callbacks may add entries while the test thread reads them.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<File> saved = new CopyOnWriteArrayList<>();
        final List<String> ends = new CopyOnWriteArrayList<>();
        /**
         * -1 means never stop. When set to a task id, every progress callback asks for that task
         * to stop.
         */
        volatile long stopTask = -1;

        public void onProgress(int p, int done, int total) {
            progress.add(p);
            if (stopTask >= 0) DownLoadServiceMultiple.stop(stopTask);
        }

        public void onSucess(File f) {
            saved.add(f);
        }

        public void onAllSucess() {
            ends.add("all");
        }

        public void onFail(String reason) {
            // Failures and the overall end share one list, so a list equal to just "all" proves
            // one finish with no failure.
            ends.add(reason);
        }
    }

    /** The end of a single-file download (the update's or the player's): the saved file or onFail's reason. */
    static class Single implements DownLoadService.DownloadCallback, com.xl.xlota.download.DownLoadService.DownloadCallback {
        /**
         * One list for both outcomes: a File on success and a String on failure, which callers
         * tell apart by type.
         */
        final List<Object> ends = new CopyOnWriteArrayList<>();

        public void onSucess(File f) {
            ends.add(f);
        }

        public void onFail(String msg) {
            ends.add(msg);
        }

        public void onProgress(int p) {
        }
    }

    /**
     * Starts above the fixed ids used elsewhere and grows with each call, so every single download
     * gets its own task id.
     */
    long nextTask = 8100;

    /** What the update's (or the player's) single-file download of url ends with, part (if any) being already in its temp file. */
    Object single(boolean player, String url, byte[] part) throws Exception {
        File temp = dir.newFolder(), out = dir.newFolder();
        // The part's name depends on the service: the player's uses its fixed
        // UPDATE_FILE_SOURCE_ID, and the update's uses the last URL segment, e.g. a.ts for a URL
        // ending /live/a.ts.
        if (part != null)
            Files.write(new File(temp, player ? DownLoadService.UPDATE_FILE_SOURCE_ID : url.substring(url.lastIndexOf('/') + 1)).toPath(), part);
        Single cb = new Single();
        if (player) DownLoadService.toDownLoad(nextTask++, url, temp.getPath(), out.getPath(), cb);
        else com.xl.xlota.download.DownLoadService.toDownLoad(nextTask++, url, temp.getPath(), out.getPath(), cb);
        // Only the first end is returned.
        waitFor(() -> !cb.ends.isEmpty(), 20000);
        return cb.ends.get(0);
    }

    /** Overwrites the first byte of a stopped download's part, so a resume keeps it and a fresh start does not. */
    static void markPart(File part) throws Exception {
        // The part must be strictly partial, neither empty nor full, or there is nothing to
        // resume.
        assertTrue(part.length() > 0 && part.length() < served(API + "/live/cctv1.ts").length);
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
            // Writes a zero byte at offset 0.
            f.write(0);
        }
    }

    static void assertResumed(File file, String url) throws Exception {
        byte[] got = Files.readAllBytes(file.toPath()), want = served(url);
        // A fresh download would write the served first byte here; the kept zero shows the part
        // was reused.
        assertEquals(0, got[0]);
        // Everything after byte 0 must match what the server sends.
        assertArrayEquals(Arrays.copyOfRange(want, 1, want.length), Arrays.copyOfRange(got, 1, got.length));
    }

    /** DownLoadServiceMultiple saves each file under its name, reports progress up to 100, counts a 404 as done and ends once. */
    @Test
    public void multipleDownloadFetchesSeveralFiles() throws Exception {
        Multi cb = new Multi();
        File temp = dir.newFolder("temp"), out = dir.newFolder("out");
        String ts = API + "/live/cctv2.ts";
        // The three URLs are the APK, a stream and a missing file that returns 404.
        DownLoadServiceMultiple.toDownLoad(7001, new ArrayList<>(Arrays.asList(APK, ts, API + "/live/none.ts")),
                temp.getPath(), out.getPath(), cb);
        waitFor(() -> !cb.ends.isEmpty(), 20000);
        // A single "all" end and no failure entry, even with the 404.
        assertEquals(Arrays.asList("all"), cb.ends);
        // Only two files are saved, because the 404 counts as done without a file.
        assertEquals(2, cb.saved.size());
        assertArrayEquals(served(APK), Files.readAllBytes(new File(out, "com.xl.tvlive-36.apk").toPath()));
        assertArrayEquals(served(ts), Files.readAllBytes(new File(out, "cctv2.ts").toPath()));
        assertEquals(100, (int) cb.progress.stream().max(Integer::compare).get());
        assertTrue(cb.progress.stream().allMatch(p -> p >= 0));
        // getCur still holds the task's state after it ends, at 100.
        assertEquals(100, DownLoadServiceMultiple.getCur(7001).getProgress());
    }

    /** DownLoadServiceMultiple stopped mid-file keeps its part and a new start of the task fetches only the rest. */
    @Test
    public void multipleDownloadResumesAfterStop() throws Exception {
        Multi first = new Multi(), second = new Multi();
        // The first progress callback stops this task.
        first.stopTask = 7002;
        File temp = dir.newFolder("temp"), out = dir.newFolder("out");
        String ts = API + "/live/cctv13.ts";
        DownLoadServiceMultiple.toDownLoad(7002, ts, temp.getPath(), out.getPath(), first);
        waitFor(() -> !first.progress.isEmpty(), 20000);
        // No output file yet: the stopped download left only its part in temp.
        assertFalse(new File(out, "cctv13.ts").exists());
        markPart(new File(temp, "cctv13.ts"));
        DownLoadServiceMultiple.toDownLoad(7002, ts, temp.getPath(), out.getPath(), second);
        waitFor(() -> !second.ends.isEmpty(), 20000);
        // A single progress report shows the stop took effect at once.
        assertEquals(1, first.progress.size());
        // A stopped task reports neither success nor failure.
        assertTrue(first.ends.isEmpty());
        assertResumed(second.saved.get(0), ts);
    }

    /** DownLoadServiceMultiple reads lower-case header names, fetches again a part already whole, and a part again when the server ignores Range. */
    @Test
    public void multipleDownloadSavesWholeFiles() throws Exception {
        Multi cb = new Multi();
        File temp = dir.newFolder("temp"), out = dir.newFolder("out");
        byte[] ts = served(API + "/live/cctv1.ts");
        // Parts written before the start: a complete copy for the second name and the first half
        // for the third.
        Files.write(new File(temp, "cctv2.ts").toPath(), ts);
        Files.write(new File(temp, "cctv3.ts").toPath(), Arrays.copyOf(ts, ts.length / 2));
        DownLoadServiceMultiple.toDownLoad(7003, new ArrayList<>(Arrays.asList(API + "/lower/live/cctv1.ts", API + "/live/cctv2.ts",
                API + "/whole/live/cctv3.ts")), temp.getPath(), out.getPath(), cb);
        waitFor(() -> !cb.ends.isEmpty(), 20000);
        assertEquals(Arrays.asList("all"), cb.ends);
        // Every output must equal the reference bytes.
        for (String name : new String[]{"cctv1.ts", "cctv2.ts", "cctv3.ts"})
            assertArrayEquals(ts, Files.readAllBytes(new File(out, name).toPath()));
    }

    /** The update's and the player's DownLoadService end with onFail when the file is missing (404) or its size request fails (500). */
    @Test
    public void singleDownloadsFailWithoutASize() throws Exception {
        // Both services face the same two failing URLs.
        for (boolean player : new boolean[]{false, true}) {
            // A String end is onFail's reason.
            assertTrue(single(player, API + "/live/none.ts", null) instanceof String);
            assertTrue(single(player, API + "/error/cctv1.ts", null) instanceof String);
        }
    }

    /** They save the whole file: with lower-case header names, from a part already whole, and from a part when the server ignores Range. */
    @Test
    public void singleDownloadsSaveWholeFiles() throws Exception {
        byte[] ts = served(API + "/live/cctv1.ts"), half = Arrays.copyOf(ts, ts.length / 2);
        for (boolean player : new boolean[]{false, true}) {
            // Case by case: lower-case headers with no part, a part that is already whole, and
            // half a part with a server that ignores Range.
            assertArrayEquals(ts, Files.readAllBytes(((File) single(player, API + "/lower/live/cctv1.ts", null)).toPath()));
            assertArrayEquals(ts, Files.readAllBytes(((File) single(player, API + "/live/cctv1.ts", ts)).toPath()));
            assertArrayEquals(ts, Files.readAllBytes(((File) single(player, API + "/whole/live/cctv1.ts", half)).toPath()));
        }
    }

    /** The player's DownLoadService reports progress, and stopped mid-file resumes from its part as xllive.apk. */
    @Test
    public void playerDownloadResumesAfterStop() throws Exception {
        List<Integer> progress = new CopyOnWriteArrayList<>(), progress2 = new CopyOnWriteArrayList<>();
        List<File> saved = new CopyOnWriteArrayList<>();
        File temp = dir.newFolder("temp"), out = dir.newFolder("out");
        String ts = API + "/live/cctv1-b.ts";
        DownLoadService.toDownLoad(8001, ts, temp.getPath(), out.getPath(), new DownLoadService.DownloadCallback() {
            public void onSucess(File f) {
                saved.add(f);
            }

            public void onFail(String msg) {
            }

            public void onProgress(int p) {
                progress.add(p);
                // Stops inside the first progress callback.
                DownLoadService.stop(8001);
            }
        });
        waitFor(() -> !progress.isEmpty(), 20000);
        // The player's part file has a fixed name whatever the URL.
        markPart(new File(temp, DownLoadService.UPDATE_FILE_SOURCE_ID));
        DownLoadService.toDownLoad(8001, ts, temp.getPath(), out.getPath(), new DownLoadService.DownloadCallback() {
            public void onSucess(File f) {
                saved.add(f);
            }

            public void onFail(String msg) {
            }

            public void onProgress(int p) {
                progress2.add(p);
            }
        });
        waitFor(() -> !saved.isEmpty(), 20000);
        assertEquals(1, progress.size());
        assertTrue(progress.get(0) > 0 && progress.get(0) < 100);
        assertEquals(100, (int) progress2.get(progress2.size() - 1));
        // The resumed run's first progress is higher than the stopped run's, because it starts
        // from the kept part.
        assertTrue(progress2.get(0) > progress.get(0));
        // The finished file keeps the same fixed name, in the output folder.
        assertEquals(new File(out, DownLoadService.UPDATE_FILE_SOURCE_ID), saved.get(0));
        assertResumed(saved.get(0), ts);
        // getCur reports the task as finished.
        assertTrue(DownLoadService.getCur(8001).isFinish());
    }
}
