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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Ota download service 
 * as simple as possible
 *
 */
public class DownLoadService {
	static final String DEFULAT_TEMP_DIR=Environment.getDownloadCacheDirectory().getPath()+"/XLOTA/temp/";
	static final String DEFULAT_SOURCE_DIR=Environment.getDownloadCacheDirectory().getPath()+"/XLOTA/update/";
	/**
	 * Keyed by task id; the constructor puts each new instance here, and clearTemp walks every
	 * entry to decide whether the shared temp directory may be emptied.
	 */
	static Hashtable<Long,DownLoadService> curManagerHt=new Hashtable<Long,DownLoadService>();//Multiplexed processing
    private static final OkHttpClient client = new OkHttpClient();
	/**
	 * All instances share this pool, so at most ten downloads run at once across tasks; further
	 * tasks wait in the pool's queue.
	 */
	static ExecutorService taskExecutor = Executors.newFixedThreadPool(10);//download pool 10
	
	/**
	 * Download progress 0-100
	 */
	public interface DownloadCallback{
		public void onProgress(int progress);
		public void onSucess(File saveFile);
		public void onFail(String reason);
	}
	
	public static DownLoadService getCur(int taskId){
		//Keys are Long, so the int id has to be widened before the lookup
		return curManagerHt.get((long) taskId);
	}
	
	/**
	 * An empty url fails at once through the callback and creates no instance; otherwise the call
	 * returns immediately and the download continues on a pool thread.
	 */
	public static void toDownLoad(long taskId,String url,String tempDir,String sourceDir,DownloadCallback downloadCallback){
		if(TextUtils.isEmpty(url)){
			if(downloadCallback!=null){
				downloadCallback.onFail("Download url is empty!");
			}
			return;
		}
		if (TextUtils.isEmpty(tempDir)) {
			tempDir=DEFULAT_TEMP_DIR;
		}
		if (TextUtils.isEmpty(sourceDir)) {
			sourceDir=DEFULAT_SOURCE_DIR;
		}
		new DownLoadService(taskId, url, tempDir,sourceDir, downloadCallback);
	}
	
	/**
	 * Follow the internal processing logic
	 */
	private String tempDir;
	private String sourceDir;
	private _WaitDownModel wdm;
	private DownloadCallback downloadCallback;
	/**
	 * volatile so the pool thread sees a stop() made from another thread; it is read at the top of
	 * each retry and after every chunk.
	 */
	private volatile boolean taskisRun=true;
	
	/**
	 * 单个下载文件完成
	 * @param wdm
	 */
	void sucessDownloadFile(_WaitDownModel wdm){
		// The model is marked done before the callback, so isFinish() already returns true for
		// this instance when clearTemp runs below.
		wdm.downLoadSize=wdm.sourceSize;
		wdm.isFinish=true;
		wdm.isDownloading=false;

		if(downloadCallback==null){
			return;
		}
		// Both success paths in the worker set saveFile to the file in the source directory before
		// calling here.
		if(wdm.saveFile!=null){
			downloadCallback.onSucess(wdm.saveFile);
		}
		// Runs after onSucess and empties the temp directory only if every registered task reports
		// finished.
		clearTemp();
	}

	public void resetWaitDownItem(_WaitDownModel wdm){
		wdm.isDownloading=false;
	}
	
	//下载地址队列模型
	class _WaitDownModel{
        public String sourceUrl;//OTA file url
        public long downLoadSize;//Downloaded file size
        public long sourceSize;
        public String sourceId;
        public boolean isFinish;//Download completed
        public boolean isDownloading;//Download status
        public File saveFile;//Save the file

		/**
		 * sourceId is the text after the last slash, e.g. "a/b/ota.zip" gives "ota.zip"; with no
		 * slash lastIndexOf is -1 and the whole url is used. It names both the temp file and the
		 * final file.
		 */
		public _WaitDownModel(String url){
			this.sourceId=url.substring(url.lastIndexOf("/")+1);
			this.sourceUrl=url;
			this.downLoadSize=0;
			this.isFinish=false;
			this.isDownloading=false;
		}
	}
	
	public DownLoadService(long taskId,String sourceUrl,String tempDir,String sourceDir,DownloadCallback downloadCallback){
		this.tempDir=tempDir;
		this.sourceDir=sourceDir;
		this.downloadCallback=downloadCallback;
		
		File tempDirFile=new File(this.tempDir);
		if(!tempDirFile.exists()){
			tempDirFile.mkdirs();
		}
		
		File sourceDirFile=new File(this.sourceDir);
		if(!sourceDirFile.exists()){
			sourceDirFile.mkdirs();
		}
		
		// A second download under the same task id stops the previous instance, whose worker
		// leaves its loop at its next flag check; the table then points to the new one.
		if(curManagerHt.get(taskId)!=null){
			curManagerHt.get(taskId).stop();
		}
		
		curManagerHt.put(taskId, this);
		
		if(!TextUtils.isEmpty(sourceUrl)){
			wdm=new _WaitDownModel(sourceUrl);
		}
		
		if(wdm==null){
        	this.downloadCallback.onFail("No download list");
        	 clearTemp();
			return ;
		}
		taskExecutor.execute(new DownloadThreadTask());
	}
	
	public void stop(){
		this.taskisRun=false;
	}
	
	public static void stop(long taskId){
		if(curManagerHt.get(taskId)!=null){
			curManagerHt.get(taskId).stop();
		}
	}
	
	public int getProgress(){
	        if(wdm==null){
	        	return 0;
	        }
	    	// Example: 512000 of 2048000 bytes gives 25; the clamp keeps the result at 100 if more
	    	// bytes arrive than the HEAD request announced.
	    	if(wdm.downLoadSize==0){
				return 0;
			}
			int progress =(int) ((double)wdm.downLoadSize/(double)wdm.sourceSize*100);
			
			return progress>100?100:progress;
	}
	
	public boolean isFinish(){
	        	if(wdm==null){
	        		return false;
	        	}
	        	
				return wdm.isFinish;
	}
	
	void clearTemp(){
		if(curManagerHt==null){
			return ;
		}
		
		// The keys are copied into a list before the walk; any task that is not finished,
		// including a stopped one, keeps the temp files in place.
		Iterator keyIt=new ArrayList<Long>(curManagerHt.keySet()).iterator();
		DownLoadService cur=null;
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
		
		// Every file in the temp directory is deleted, not only this task's, which is why all
		// tasks must be finished first.
		for (File tempFile : fs) {
			tempFile.delete();
		}
	}
	
	
	class DownloadThreadTask implements Runnable{
		
		@Override
		public void run() {
			// Each pass either ends the task with break, retries after 500 ms with continue, or
			// after an exception falls through to the 2000 ms sleep and tries again.
			while(taskisRun){
				Response response=null;
				RandomAccessFile wFD=null;
				try {
					
					if(wdm==null){
						break;
					}
					
					// A file already in the source directory counts as downloaded without any
					// network request.
					File fsource=new File(sourceDir+"/"+wdm.sourceId);
					if(fsource.exists()){
						wdm.saveFile=fsource;
						sucessDownloadFile(wdm);
						break;
					}
					
					File ftemp=new File(tempDir+"/"+wdm.sourceId);
					// Opening with "rwd" creates the temp file if it is absent and writes content
					// synchronously, so below ftemp exists and its length is the resume point, 0
					// for a new file.
					wFD=new RandomAccessFile(ftemp, "rwd");
					//If the file already exists, then download from the end according to the file length
					long fileLength=0;
					if(ftemp.exists()){
						fileLength=ftemp.length();
						wdm.downLoadSize=fileLength;
						//Move the download pointer to the file tail
						wFD.seek(fileLength);
					}

					// -1 means an error status other than 404 or no Content-Length header, and 0
					// means 404; network errors throw and are retried through the catch below.
					long fileTotalLength=getRemoteFileSize(wdm.sourceUrl);
					if(fileTotalLength<0){
						wFD.close();
						resetWaitDownItem(wdm);
						if(downloadCallback!=null){
							downloadCallback.onFail("Can not get the size of "+wdm.sourceUrl);
						}
						break;
					}
					//A 404 on the remote file ends the task as failed
					if(fileTotalLength==0){
						wFD.close();
						if(downloadCallback!=null){
							downloadCallback.onFail("Remote file not found: "+wdm.sourceUrl);
						}
						break;
					}
					
					wdm.sourceSize=fileTotalLength;
					//A part as long as the file or longer cannot be resumed: download it again
					if(fileLength>=fileTotalLength){
						fileLength=0;
						wdm.downLoadSize=0;
						wFD.setLength(0);
					}

					// The range starts at the first missing byte, e.g. bytes=4096-N after a
					// 4096-byte leftover for an N-byte file.
					Request request = new Request.Builder()
							.url(wdm.sourceUrl)
							.addHeader("Range", "bytes="+fileLength+"-"+fileTotalLength)
							.build();

					response=client.newCall(request).execute();

					// Any non-2xx answer drops the connection and repeats the whole sequence, HEAD
					// request included, after 500 ms.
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

						// On stop the partial temp file is kept, so a later download of the same
						// url resumes from its length.
						if(!taskisRun){
							wFD.close();
							response.close();
							return;
						}
						wFD.write(buffer, 0, length);
						wdm.downLoadSize+=length;
						if(downloadCallback!=null){
							downloadCallback.onProgress(getProgress());
						}
					}
					wFD.close();
					response.close();
					
					// If the move fails, the complete temp file stays where it is and the task
					// ends with onFail.
					if(!ftemp.renameTo(fsource)){
						if(downloadCallback!=null){
							downloadCallback.onFail("Can not move the download to "+fsource);
						}
						break;
					}
					wdm.saveFile=fsource;
					sucessDownloadFile(wdm);
					break;
				} catch (Exception e) {
					// Closing here lets the next pass reopen the temp file and resume from
					// whatever was written before the error.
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
	/**
	 * Sends a HEAD request and returns the Content-Length value; it returns 0 for 404, and -1 for
	 * other statuses of 400 or more or when no Content-Length header is present.
	 */
	private long getRemoteFileSize(String url) throws IOException {
		URL urlObj = new URL(url);
		HttpURLConnection urlconn = (HttpURLConnection) urlObj.openConnection();
		urlconn.setRequestMethod("HEAD");
		int resCode = urlconn.getResponseCode();
		if (resCode < 400) {
			// Header keys are read from index 1 because index 0 holds the status line, whose key
			// is null; the loop stops at the first null key after that.
			int i = 1;
			while (true) {
				String key = urlconn.getHeaderFieldKey(i);
				if (key != null) {
					if (key.equalsIgnoreCase("Content-Length")) {
						String fileSizeStr = urlconn.getHeaderField(key);
						// A non-numeric value throws NumberFormatException, which the worker's
						// catch handles like any other error before it retries.
						return Long.parseLong(fileSizeStr);
					}
				} else {
					break;
				}
				i++;
			}
		} else {
			if (resCode == HttpURLConnection.HTTP_NOT_FOUND) {
				return 0;
			} else {
				return -1;
			}
		}
		return -1;
	}
}
