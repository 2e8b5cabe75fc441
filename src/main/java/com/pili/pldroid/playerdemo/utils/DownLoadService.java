/*
 * Downloads one file per model ID on a shared thread pool, resuming from a partial file in a temp
 * directory and moving it into a source directory once complete. Constructing an instance
 * registers it in a static table keyed by model ID, stops any earlier instance for that ID, and
 * submits a DownloadThreadTask. The task checks for an already finished file, reads the remote
 * size with a HEAD request, fetches the remaining bytes with a Range request through OkHttp, and
 * appends them. It reports progress, failure or success through DownloadCallback, and the temp
 * directory is emptied only when every registered instance reports finished.
 */
package com.pili.pldroid.playerdemo.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoadService {
    /**
     * onProgress and the results of a started download are called on the pool thread; the
     * constructor calls onFail directly on the caller's thread when no URL is given.
     */
    public interface DownloadCallback {
        void onSucess(File result);

        void onFail(String msg);

        void onProgress(int progress);
    }

    /**
     * Every _WaitDownModel uses this as its file name, so the temp and final paths depend only on
     * the directories passed in.
     */
    public static final String UPDATE_FILE_SOURCE_ID = "xllive.apk";
    public static final String DEFULAT_TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/GalaxyLive/temp/";
    public static final String DEFULAT_SOURCE_DIR = Environment.getExternalStorageDirectory().getPath() + "/GalaxyLive/update/";

    /**
     * Holds the latest instance for each model ID; Hashtable synchronizes each single call, and
     * clearTemp scans it to decide whether temp files may be deleted.
     */
    static Hashtable<Long, DownLoadService> curManagerHt = new Hashtable<>();

    /** 网络操作相关的子线程 */
    static ExecutorService taskExecutor = Executors.newFixedThreadPool(10);
    /**
     * A single client is shared by all instances and tasks.
     */
    private final static OkHttpClient client = new OkHttpClient();
    private _WaitDownModel wdm;
    private DownloadCallback downloadCallback;
    private String tempDir;
    private String sourceDir;
    /**
     * Cleared by stop(); volatile so the pool thread sees the change at its checks before each
     * attempt and after each buffer read.
     */
    private volatile boolean taskisRun = true;


    /**
     * Creates both directories, stops and replaces any instance registered for modelID, then
     * starts the task; on this failure path the callback is called without a null check, so it
     * must not be null.
     */
    public DownLoadService(long modelID, String forceUrl, String tempDir,
                           String sourceDir, DownloadCallback callback) {
        this.tempDir = tempDir;
        this.sourceDir = sourceDir;
        this.downloadCallback = callback;

        File tmp = new File(this.tempDir);
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

        File src = new File(this.sourceDir);
        if (!src.exists()) {
            src.mkdirs();
        }

        // stop only clears the old instance's flag, so its task ends at its next check, which can
        // come after the new task has started.
        if (curManagerHt.get(modelID) != null) {
            curManagerHt.get(modelID).stop();
        }

        // put replaces the old entry, so getCur and stop(long) reach only the newest instance for
        // the ID.
        curManagerHt.put(modelID, this);

        if (!TextUtils.isEmpty(forceUrl)) {
            this.wdm = new _WaitDownModel(forceUrl);
        }

        if (wdm == null) {
            this.downloadCallback.onFail("No download list");
            clearTemp();
        } else {
            DownLoadService.taskExecutor.execute(new DownloadThreadTask());
        }
    }

    public static DownLoadService getCur(int modleID) {
        // 键为 Long，需转换后再查找
        return curManagerHt.get((long) modleID);
    }

    /**
     * Rejects an empty URL before any directory is created and falls back to the default
     * directories for empty ones; nothing is returned, so callers reach the instance through
     * getCur or the callback.
     */
    public static void toDownLoad(long modelID, String downloadurl, String tempDir, String sourceDir, DownloadCallback callback) {
        if (TextUtils.isEmpty(downloadurl)) {
            if (callback != null) {
                callback.onFail("Download url is empty!");
            }
            return;
        }

        String temp = TextUtils.isEmpty(tempDir) ? DownLoadService.DEFULAT_TEMP_DIR : tempDir;
        String source = TextUtils.isEmpty(sourceDir) ? DownLoadService.DEFULAT_SOURCE_DIR : sourceDir;

        new DownLoadService(modelID, downloadurl, temp, source, callback);
    }

    public void stop() {
        this.taskisRun = false;
    }
    /**
     * Does nothing for an ID that was never registered.
     */
    public static void stop(long modelID) {
        if (curManagerHt.get(modelID) != null) {
            curManagerHt.get(modelID).stop();
        }
    }

    /**
     * Percent of sourceSize written so far, truncated and capped at 100; for example 512000 of
     * 2048000 bytes gives 0.25, so 25, and it returns 0 before the first byte arrives.
     */
    public int getProgress() {
        if (wdm == null || wdm.downLoadSize == 0) {
            return 0;
        }
        double fraction = wdm.downLoadSize / (double) wdm.sourceSize;
        int percent = (int) (fraction * 100);
        return percent > 100 ? 100 : percent;
    }

    public boolean isFinish() {
        return wdm != null && wdm.isFinish;
    }

    /**
     * Marks the model complete; onSucess and clearTemp run only when a callback was given, and
     * onSucess only when saveFile is set.
     */
    void sucessDownloadFile(_WaitDownModel dm) {
        dm.downLoadSize = dm.sourceSize;
        dm.isFinish = true;
        dm.isDownloading = false;

        if (this.downloadCallback == null) return;

        if (dm.saveFile != null) {
            this.downloadCallback.onSucess(dm.saveFile);
        }
        clearTemp();
    }

    /**
     * Returns early if any registered instance, stopped ones included, is not finished; otherwise
     * it deletes the entries directly inside this instance's tempDir. Example: with one finished
     * ID and one still downloading, nothing is deleted.
     */
    void clearTemp() {
        if (curManagerHt == null) {
            return;
        }
        // Iterates over a copy of the keys, so puts from other threads do not change the set being
        // walked.
        Iterator it = new ArrayList<Long>(curManagerHt.keySet()).iterator();
        while (it.hasNext()) {
            if (!curManagerHt.get(it.next()).isFinish()) {
                return;
            }
        }
        File tmp = new File(this.tempDir);
        if (!tmp.exists()) {
            return;
        }
        File[] files = tmp.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

    public void resetWaitDownItem(_WaitDownModel wdItem) {
        wdItem.isDownloading = false;
    }

    /**
     * Sends a HEAD request and returns the Content-Length value, 0 for a 404, and -1 for any other
     * status of 400 or above or when no Content-Length header exists; a malformed value makes
     * parseLong throw.
     */
    private long getRemoteFileSize(String url) throws IOException {
        URL url_obj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url_obj
                .openConnection();
        conn.setRequestMethod("HEAD");
        int response_code = conn.getResponseCode();
        if (response_code >= 400) {
            // 404 视为空文件，其他错误返回 -1
            return response_code == HttpURLConnection.HTTP_NOT_FOUND ? 0 : -1;
        }
        String key = null;
        // Index 0 of HttpURLConnection's header list is the status line, which has no key, so the
        // scan starts at 1 and the first null key marks the end.
        for (int i = 1;; i++) {
            key = conn.getHeaderFieldKey(i);
            if (key == null) {
                return -1;
            }
            if (key.equalsIgnoreCase("Content-Length")) {
                String value = conn.getHeaderField(key);
                return Long.parseLong(value);
            }
        }
    }


    /** 下载待下载列表中的文件项 */
    class DownloadThreadTask implements Runnable {

        @Override
        public void run() {
            // Each pass is one attempt; a non-success ranged response retries after 500 ms, and an
            // exception falls through to cleanup and a 2-second pause, so the loop ends only on
            // success, a definite failure, or stop.
            while (true) {
                if (DownLoadService.this.taskisRun == false)
                    break;

                Response response = null;
                RandomAccessFile randomA = null;

                try {
                    if (wdm == null)
                        break;
                    File sourceFile = new File(sourceDir + "/"
                            + wdm.sourceId);
                    // A file already present in sourceDir counts as done without any network
                    // request.
                    if (sourceFile.exists()) {
                        wdm.saveFile = sourceFile;
                        // success
                        sucessDownloadFile(wdm);
                        break;
                    }

                    File tempFile = new File(tempDir + "/"
                            + wdm.sourceId);
                    // Mode "rwd" creates the file if it is missing and writes content
                    // synchronously, so the exists check below is true and downToPoint is the
                    // current length, 0 for a new file.
                    randomA = new RandomAccessFile(tempFile, "rwd");
                    long downToPoint = 0;
                    if (tempFile.exists()) {
                        downToPoint = tempFile.length();
                        wdm.downLoadSize = downToPoint;
                        randomA.seek(downToPoint);
                    }

                    long fileSize = getRemoteFileSize(wdm.sourceUrl);

                    // Both cases end the task with onFail, but only the unreadable size (negative)
                    // clears isDownloading.
                    if (fileSize < 0) {
                        randomA.close();
                        resetWaitDownItem(wdm);
                        if (downloadCallback != null) {
                            downloadCallback.onFail("Can not get the size of " + wdm.sourceUrl);
                        }
                        break;
                    } else if (fileSize == 0) {
                        // fail: 404 or 0 length source file
                        randomA.close();
                        if (downloadCallback != null) {
                            downloadCallback.onFail("Remote file not found: " + wdm.sourceUrl);
                        }
                        break;
                    }

                    wdm.sourceSize = fileSize;
                    // a part as long as the file or longer cannot be resumed: download it again
                    if (downToPoint >= fileSize) {
                        downToPoint = 0;
                        wdm.downLoadSize = 0;
                        randomA.setLength(0);
                    }

                    // Asks for the bytes from downToPoint onward; with 300000 bytes on disk and a
                    // size of 1000000 the header is "bytes=300000-1000000".
                    Request request = new Request.Builder()
                            .url(wdm.sourceUrl)
                            .addHeader("Range",
                                    "bytes=" + downToPoint + "-"
                                            + fileSize).build();

                    response = client
                            .newCall(request).execute();

                    // fail
                    if (!response.isSuccessful()) {
                        randomA.close();
                        response.close();

                        resetWaitDownItem(wdm);
                        Thread.sleep(500);
                        continue;
                    }
                    // a server that ignores the Range sends the whole file: write it from the start
                    if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        wdm.downLoadSize = 0;
                        randomA.setLength(0);
                    }

                    InputStream is = response.body().byteStream();
                    // 10 KB buffer; onProgress fires after every read, so it is called many times
                    // per download.
                    byte[] b = new byte[1024 * 10];
                    int len;
                    while ((len = is.read(b)) != -1) {
                        // Stop is checked once per buffer; the partial temp file is left in place,
                        // so a later instance resumes from it.
                        if (DownLoadService.this.taskisRun == false) {
                            randomA.close();
                            response.close();
                            return;
                        }

                        randomA.write(b, 0, len);
                        wdm.downLoadSize += len;

                        if (downloadCallback != null) {
                            downloadCallback.onProgress(getProgress());
                        }
                    }

                    randomA.close();
                    response.close();

                    // When the rename fails, the complete file stays in tempDir and the task ends
                    // with onFail.
                    if (!tempFile.renameTo(sourceFile)) {
                        if (downloadCallback != null) {
                            downloadCallback.onFail("Can not move the download to " + sourceFile);
                        }
                        break;
                    }

                    wdm.saveFile = sourceFile;

                    // success
                    sucessDownloadFile(wdm);
                    break;
                } catch (Exception e) {

                }

                // Reached only after an exception, since every other path in the try block breaks,
                // returns or continues.
                try {
                    if (wdm != null) {
                        resetWaitDownItem(wdm);
                    }

                    if (randomA != null) {
                        randomA.close();
                    }

                    if (response != null) {
                        response.close();
                    }
                } catch (Exception ex1) {
                }

                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }

            }
        }
    }

    /** 待下载模型 */
    class _WaitDownModel {

        /** 文件ID：保存后的文件名称 */
        public String sourceId = UPDATE_FILE_SOURCE_ID;
        /** 源文件URL */
        public String sourceUrl;
        /** 文件大小 */
        public long sourceSize;
        /** 已经下载的大小 */
        public long downLoadSize;
        /** 是否下载完成 */
        public boolean isFinish;
        /** 是否正在下载 */
        public boolean isDownloading;
        /**
         * Set only once the file exists in sourceDir; sucessDownloadFile hands it to onSucess.
         */
        public File saveFile;

        public _WaitDownModel(String url) {
            this.sourceUrl = url;
            this.downLoadSize = 0;
            this.isFinish = false;
            this.isDownloading = false;
        }
    }

}
