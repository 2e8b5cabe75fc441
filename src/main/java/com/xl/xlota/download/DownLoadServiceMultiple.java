package com.xl.xlota.download;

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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 *
 *Ota download service
 *Support multi-file linkage download

 */
public class DownLoadServiceMultiple {
    final static String DEFULAT_TEMP_DIR=Environment.getDownloadCacheDirectory().getPath()+"/XLOTA/temp/";
    final static String DEFULAT_SOURCE_DIR=Environment.getDownloadCacheDirectory().getPath()+"/XLOTA/update/";
    /**
     * Keyed by task id; getWaitDownItem scans it to detect the same file being fetched by another
     * task, and clearTemp requires every entry here to be finished.
     */
    static Hashtable<Long,DownLoadServiceMultiple> curManagerHt=new Hashtable<Long,DownLoadServiceMultiple>();//Multiplexed processing
    private final static OkHttpClient client=new OkHttpClient();
    static ExecutorService taskExecutor = Executors.newFixedThreadPool(10);//download pool 10
    /**
     * One static fair lock covers claiming, releasing and completing entries for all instances, so
     * checking an entry and setting its isDownloading flag happen together with respect to every
     * other worker.
     */
    static Lock waitDownFilesLock = new ReentrantLock(true);
	/**
	 * Keyed by sourceId, so urls ending in the same file name collapse into one entry: for
	 * "a/ota.zip" followed by "b/ota.zip" only the entry for "b/ota.zip" remains.
	 */
	public Hashtable<String,_WaitDownModel> files=new Hashtable<String,_WaitDownModel> ();//Wait for file pools to process multiple Update files

    /**
     * Download progress 0-100
     */
    public interface DownloadCallback{
        /**
         * progress is the overall percentage across all entries; curSucNum counts finished entries
         * and totalSucNum is the number of entries.
         */
        public void onProgress(int progress,int curSucNum,int totalSucNum);
        public void onSucess(File saveFile);
        public void onAllSucess();
        public void onFail(String reason);
    }

    public static DownLoadServiceMultiple getCur(int taskId){
        //Keys are Long, so the int id has to be widened before the lookup
        return curManagerHt.get((long) taskId);
    }

    /**
     * An empty url yields an empty list, which the list overload reports through onFail.
     */
    public static void toDownLoad(long taskId,String url,String tempDir,String sourceDir,DownloadCallback downloadCallback){
        ArrayList<String> urls=new ArrayList<>();
        if(!TextUtils.isEmpty(url)){
            urls.add(url);
        }
        toDownLoad(taskId,urls,tempDir,sourceDir,downloadCallback);
    }

    public static void toDownLoad(long taskId,ArrayList<String> urls,String tempDir,String sourceDir,DownloadCallback downloadCallback){
        // Defaults to three parallel workers for this task.
        toDownLoad(taskId, urls, tempDir, sourceDir, downloadCallback,3);
    }

    public static void toDownLoad(long taskId,ArrayList<String> urls,String tempDir,String sourceDir,DownloadCallback downloadCallback,int synNum){
        if(urls==null||urls.size()==0){
            if(downloadCallback!=null){
                downloadCallback.onFail("Urls is empty!");
            }
            return;
        }
        if (TextUtils.isEmpty(tempDir)) {
            tempDir=DEFULAT_TEMP_DIR;
        }
        if (TextUtils.isEmpty(sourceDir)) {
            sourceDir=DEFULAT_SOURCE_DIR;
        }
        // startPlayFileNum starts as the url count; empty strings inside the list are skipped
        // later by the constructor.
        new DownLoadServiceMultiple(taskId, urls, tempDir,sourceDir, downloadCallback, synNum,urls.size());
    }

    private long taskId;
    ArrayList<String> urls;//OTA file url pool
    private int downSynNum=3;//Downlink multithreaded file count
    private String tempDir;
    private String sourceDir;
    private DownloadCallback downloadCallback;
    private volatile boolean taskisRun=true;
    /**
     * Holds the url count until the value -9999 is stored, after which sucessDownloadFile sends no
     * more callbacks.
     */
    private int startPlayFileNum=0;
    public DownLoadServiceMultiple(long taskId,ArrayList<String>urls,String tempDir,String sourceDir,DownloadCallback downloadCallback,int synNum,int startPlayFileNum){
        this.taskId=taskId;
        this.urls=urls;
        this.tempDir=tempDir;
        this.sourceDir=sourceDir;
        // Example: 0 or -2 becomes 3, 15 becomes 10 and 5 stays 5; the cap equals the pool size of
        // 10.
        if (synNum<1) {
            synNum=3;
        }else {
            synNum=synNum>10?10:synNum;
        }
        this.downSynNum=synNum;
        this.downloadCallback=downloadCallback;
        this.startPlayFileNum=startPlayFileNum;

        File tempDirFile=new File(this.tempDir);
        if(!tempDirFile.exists()){
            tempDirFile.mkdirs();
        }

        File sourceDirFile=new File(this.sourceDir);
        if(!sourceDirFile.exists()){
            sourceDirFile.mkdirs();
        }

        // A second download under the same task id stops the previous instance; its workers exit
        // at their next flag check.
        if(curManagerHt.get(taskId)!=null){
            curManagerHt.get(taskId).stop();
        }

        curManagerHt.put(taskId, this);

        for(String url:urls){
            if(TextUtils.isEmpty(url)){
                continue;
            }
            _WaitDownModel wdm=new _WaitDownModel(url);
            files.put(wdm.sourceId, wdm);
        }

        // Reached when every url was empty, since the list overload already rejects an empty list;
        // -9999 blocks any later success callbacks.
        if(files==null||files.size()==0){
            this.downloadCallback.onFail("No download list");
            this.startPlayFileNum=-9999;
            clearTemp();
            return ;
        }
        int l=0;
        // Each worker claims its own entry, so with three workers and two files the third may find
        // nothing to claim and exit at once.
        while (l<this.downSynNum) {
            taskExecutor.execute(new DownloadThreadTask());
            l++;
        }
    }

    /**
     * Counts finished entries, including files answered with 404, which are marked finished
     * without a saved file.
     */
    int getSuccessNum(){
        _WaitDownModel _cur;
        int num=0;
        Iterator it=files.keySet().iterator();
        while (it.hasNext()) {
            _cur=files.get(it.next());
            if(_cur.isFinish){
                num++;
            }
        }
        return num;
    }


    public boolean isFinish(){
        return getSuccessNum()>=files.size();
    }

    /**
     * Runs under the lock, so workers finishing at the same moment see a consistent count and the
     * -9999 marker, and onAllSucess fires only once.
     */
    void sucessDownloadFile(_WaitDownModel wdm){
        waitDownFilesLock.lock();
        try {
            wdm.downLoadSize=wdm.sourceSize;
            wdm.isFinish=true;
            wdm.isDownloading=false;
            files.put(wdm.sourceId, wdm);

            if(downloadCallback==null||startPlayFileNum==-9999){
                return;
            }

            if(wdm.saveFile!=null){
                downloadCallback.onSucess(wdm.saveFile);
            }

            // Example: with three entries, the third completion makes the count 3, which triggers
            // onAllSucess; the temp directory is then emptied only if every other registered task
            // is finished too.
            if(getSuccessNum()==files.size()){
                downloadCallback.onAllSucess();
                startPlayFileNum=-9999;
                clearTemp();
            }
        } finally {
            waitDownFilesLock.unlock();
        }
    }

    /**
     * Returns the first entry in table order that is neither finished nor claimed, and marks it as
     * claimed; a null result ends the calling worker's loop.
     */
    public _WaitDownModel getWaitDownItem(){
        waitDownFilesLock.lock();
        try {
            if(files==null||files.size()==0){
                return null;
            }

            _WaitDownModel model=null;
            Iterator it=files.keySet().iterator();
            while (it.hasNext()) {
                model=files.get(it.next());
                if(model.isFinish||model.isDownloading){
                    continue;
                }

                // Cleared on every claim, so a mark from an earlier pass does not carry over.
                model.isOtherDownloading=false;

                //Check whether another task is already downloading the same file
                Iterator itt=new ArrayList<Long>(curManagerHt.keySet()).iterator();
                DownLoadServiceMultiple cur=null;
                while (itt.hasNext()) {
                    cur=curManagerHt.get(itt.next());
                    _WaitDownModel otherModel=cur.files.get(model.sourceId);
                    if(otherModel!=null&&otherModel.isDownloading&&!otherModel.isOtherDownloading){
                        // Copying the other task's byte count lets getProgress reflect that
                        // download's progress for this entry.
                        model.downLoadSize=otherModel.downLoadSize;
                        model.isOtherDownloading=true;
                        break;
                    }
                }

                // The entry is claimed even when it is mirrored; the worker then waits and
                // releases it.
                model.isDownloading=true;
                return model;
            }
            return null;
        } finally {
            waitDownFilesLock.unlock();
        }
    }

    public void resetWaitDownItem(_WaitDownModel wdm){
        waitDownFilesLock.lock();
        try {
            wdm.isDownloading=false;
        } finally {
            waitDownFilesLock.unlock();
        }
    }

    public void stop(){
        this.taskisRun=false;
    }

    public static void stop(long taskId){
        if(curManagerHt.get(taskId)!=null){
            curManagerHt.get(taskId).stop();
        }
    }


    /**
     * Example: sizes 100 and 300 with 100 and 50 bytes done give 150 of 400, i.e. 37. Entries
     * without a known size add 0 to both sums; before any size is known the division is 0/0, NaN,
     * which the int cast turns into 0. When every entry is finished the result is 100 whatever the
     * sums are.
     */
    public int getProgress(){
        Iterator it=files.keySet().iterator();
        _WaitDownModel wdm;
        boolean isFinish=true;
        long fileTotalLength=0;
        long downLoadSize=0;
        while (it.hasNext()) {
            wdm=files.get(it.next());
            if(isFinish&&!wdm.isFinish){
                isFinish=false;
            }
            fileTotalLength+=wdm.sourceSize;
            downLoadSize+=wdm.downLoadSize;
        }

        if(isFinish){
            return 100;
        }

        int progress =(int) ((double)downLoadSize/(double)fileTotalLength*100);
        return progress<=100?progress:100;
    }

    void clearTemp(){
        if(curManagerHt==null){
            return ;
        }

        // Temp files stay while any registered task, stopped or not, is unfinished.
        Iterator keyIt=new ArrayList<Long>(curManagerHt.keySet()).iterator();
        DownLoadServiceMultiple cur=null;
        //Determine whether the task list is completed
        while (keyIt.hasNext()) {
            cur=curManagerHt.get(keyIt.next());
            if(!cur.isFinish()){
                return;
            }
        }
        File f=new File(tempDir);
        if(!f.exists()){
            return;
        }
        File[] fs=f.listFiles();
        if(fs==null||fs.length==0){
            return;
        }

        // Deletes every temp file, including those of other tasks, which is why all tasks must be
        // finished first.
        for (File tempFile : fs) {
            tempFile.delete();
        }
    }


    class DownloadThreadTask implements Runnable{
        @Override
        public void run() {
            // A finished or skipped file continues the loop, so the worker moves on to the next
            // entry; only having nothing to claim, a failed move or stop ends the worker.
            while(taskisRun){
                RandomAccessFile wFD=null;
                _WaitDownModel wdm=null;
                Response response=null;
                try {
                    wdm=getWaitDownItem();

                    if(wdm==null){
                        break;
                    }

                    File fsource=new File(sourceDir+"/"+wdm.sourceId);
                    // A file already in the source directory completes the entry without any
                    // network request.
                    if(fsource.exists()){
                        wdm.saveFile=fsource;
                        sucessDownloadFile(wdm);
                        continue;
                    }

                    // Another task is fetching this file, so the worker waits 2 s, releases the
                    // claim and moves on; when both tasks use the same source directory, the
                    // exists check above completes the entry once that task has moved the file.
                    if(wdm.isOtherDownloading){
                        Thread.sleep(2000);
                        resetWaitDownItem(wdm);
                        continue;
                    }

                    File ftemp=new File(tempDir+"/"+wdm.sourceId);
                    // "rwd" creates the temp file if it is absent, so its length is the resume
                    // point, 0 for a new file.
                    wFD=new RandomAccessFile(ftemp, "rwd");
                    //If the file already exists, then download from the end according to the file length
                    long fileLength=0;
                    if(ftemp.exists()){
                        fileLength=ftemp.length();
                        wdm.downLoadSize=fileLength;
                        //Move the download pointer to the file tail
                        wFD.seek(fileLength);
                    }

                    long fileTotalLength=getRemoteFileSize(wdm.sourceUrl);
                    // Unlike the single-file service, a missing size releases the entry and
                    // retries after 500 ms instead of failing the task.
                    if(fileTotalLength<0){
                        wFD.close();
                        resetWaitDownItem(wdm);
                        Thread.sleep(500);
                        continue;
                    }
                    //A 404 on the remote file is treated as finished
                    if(fileTotalLength==0){
                        wFD.close();
                        // saveFile is still null, so the entry counts as finished without an
                        // onSucess call.
                        sucessDownloadFile(wdm);
                        continue;
                    }

                    wdm.sourceSize=fileTotalLength;
                    //A part as long as the file or longer cannot be resumed: download it again
                    if(fileLength>=fileTotalLength){
                        fileLength=0;
                        wdm.downLoadSize=0;
                        wFD.setLength(0);
                    }

                    Request request = new Request.Builder()
                            .url(wdm.sourceUrl)
                            .addHeader("Range", "bytes="+fileLength+"-"+fileTotalLength)
                            .build();

                    response=client.newCall(request).execute();

                    // A non-2xx answer releases the entry so that this worker or another one can
                    // claim it again after 500 ms.
                    if (!response.isSuccessful()) {
                        wFD.close();
                        response.close();
                        resetWaitDownItem(wdm);
                        Thread.sleep(500);
                        continue;
                    }
                    //A server that ignores the Range sends the whole file: write it from the start
                    if(response.code()!=HttpURLConnection.HTTP_PARTIAL){
                        wdm.downLoadSize=0;
                        wFD.setLength(0);
                    }

                    InputStream inputStream = response.body().byteStream();
                    byte[] buffer = new byte[10*1024];
                    int length = -1;
                    while((length = inputStream.read(buffer))!=-1){

                        // On stop the partial temp file is kept for a later resume, and the claim
                        // is not released.
                        if(!taskisRun){
                            wFD.close();
                            response.close();
                            return;
                        }
                        wFD.write(buffer, 0, length);
                        wdm.downLoadSize+=length;
                        if(downloadCallback!=null){
                            // Example: with one of three files finished, the call could report 37,
                            // 1, 3.
                            downloadCallback.onProgress(getProgress(),getSuccessNum(),files.size());
                        }
                    }
                    wFD.close();
                    response.close();

                    // If the move fails, the complete temp file stays and this worker ends with
                    // onFail, while other workers go on.
                    if(!ftemp.renameTo(fsource)){
                        if(downloadCallback!=null){
                            downloadCallback.onFail("Can not move the download to "+fsource);
                        }
                        break;
                    }
                    wdm.saveFile=fsource;
                    sucessDownloadFile(wdm);
                    continue;
                } catch (Exception e) {

                    // Releasing the claim lets the next pass claim the entry again and resume from
                    // the bytes already written.
                    try {
                        if(wdm!=null){
                            resetWaitDownItem(wdm);
                        }
                        if(wFD!=null){
                            wFD.close();
                        }
                        if(response!=null){
                            response.close();
                        }
                    } catch (Exception e1) {
                    }
                }

                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        }
    }


    //Download queue model
    class _WaitDownModel{
        public String sourceUrl;//OTA file url
        public long downLoadSize;//Downloaded file size
        public long sourceSize;
        public String sourceId;
        public boolean isFinish;//Download completed
        public boolean isDownloading;//Download status
        /**
         * Set by getWaitDownItem when another task is already downloading the same sourceId; the
         * worker then waits instead of fetching the file.
         */
        public boolean isOtherDownloading;//Is there any processing
        public File saveFile;//Save the file
        /**
         * sourceId is the text after the last slash, e.g. "a/b/ota.zip" gives "ota.zip"; it is the
         * key in files and the name of the temp file and the final file.
         */
        public _WaitDownModel(String url){
            this.sourceId=url.substring(url.lastIndexOf("/")+1);
            this.sourceUrl=url;
            this.downLoadSize=0;
            this.isFinish=false;
            this.isDownloading=false;
        }
    }

    /**
     * Returns Content-Length from a HEAD request, 0 for 404, and -1 for other error statuses or a
     * missing header; keys are scanned from index 1 up to the first null key.
     */
    private long getRemoteFileSize(String url) throws IOException {
        URL urlObj=new URL(url);
        HttpURLConnection urlconn = (HttpURLConnection) urlObj.openConnection();
        urlconn.setRequestMethod("HEAD");
        int resCode=urlconn.getResponseCode();
        if(resCode<400){
            int i=1;
            while (true) {
                String key=urlconn.getHeaderFieldKey(i);
                if(key!=null){
                    if(key.equalsIgnoreCase("Content-Length")){
                        String fileSizeStr=urlconn.getHeaderField(key);
                        return Long.parseLong(fileSizeStr);
                    }
                }else{
                    break;
                }
                i++;
            }
        }else {
            if(resCode==HttpURLConnection.HTTP_NOT_FOUND){
                return 0;
            }else {
                return -1;
            }
        }
        return -1;
    }
}
