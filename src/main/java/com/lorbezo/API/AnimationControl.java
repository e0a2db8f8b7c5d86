/*
 * Downloads a boot animation archive over HTTP into a fixed local path on a background task and
 * reports progress, success, failure or cancellation to the caller's callback. downloadAnimation
 * stores the URL and callback, then starts a task. The task's worker step first asks the server
 * for the content length and preallocates the file. It then runs up to two ranged download
 * attempts and finally runs chmod on the result. downloadedBytes and fileLength are shared between
 * these steps, so a second attempt resumes where the first stopped. When the device check in the
 * constructor failed, both public calls only record an error code and return.
 */
package com.lorbezo.API;

import android.content.Context;
import android.util.Log;

import com.lorbezo.API.callback.DownloadAnimationCallback;
import com.lorbezo.API.util.AsyncTaskWrapper;
import com.lorbezo.API.util.StreamGobbler;
import com.lorbezo.API.util.DeviceIdentifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AnimationControl {
	private Context context;
	private String downloadUrl;
	private DownloadAnimationCallback callback;
	/**
	 * Fixed target path: prepareFile deletes and recreates it, downloadData writes into it, and
	 * onSuccess hands this same path to the caller.
	 */
	private String bootAnimationPath = "/data/local/bootanimation.zip";
	
	/**
	 * Replaced by the server's Content-Length in fetchFileLength before any data request, then
	 * used for the preallocated size, the Range end and the completeness check.
	 */
	private int fileLength = 5843557;
	/**
	 * Set once in the constructor; both public methods check it before doing anything else.
	 */
	private Boolean authenticated;
	private int lastErrorCode = 0;
	private String lastErrorString = "";
	private AsyncTaskWrapper<Void, Integer, DownloadAnimationMsg> downloadTask;
    private AsyncTaskWrapper.OnLoadListener<Void, Integer, DownloadAnimationMsg> taskListener;
    /**
     * Bytes written so far; runDownload resets it to 0, a full 200 response resets it too, and a
     * failed attempt leaves it as is so the retry asks only for the remaining range.
     */
    private int downloadedBytes;
    
	public AnimationControl(Context ctx) {
		this.context = ctx;
		createTaskListener();
		authenticated = new DeviceIdentifier(this.context).identify();
	}

    private void createTaskListener()
    {
        // Bridges the task to the callback: the worker step runs off the main thread, and the
        // other three forward to the callback field that downloadAnimation sets before starting
        // the task.
        taskListener = new AsyncTaskWrapper.OnLoadListener<Void, Integer, DownloadAnimationMsg>()
        {
            @Override
            public DownloadAnimationMsg onWorkerThread(Object task, Void... params) {
                // If the length lookup or the preallocation fails, the task ends with FAIL before
                // any data request.
                if (!fetchFileLength())
                {
                	DownloadAnimationMsg result = new DownloadAnimationMsg();
                	result.result = DOWNLOAD_UPGRADE_RESULT.FAIL; 
                    return result;
                }
                return runDownload((AsyncTaskWrapper<Void, Integer, DownloadAnimationMsg>) task);
            }

			@Override
            public void onResult(Object task, DownloadAnimationMsg result) {
            	DOWNLOAD_UPGRADE_RESULT status = result.result;
                // The worker step only ever returns FAIL or SUCCESS, so each finished result
                // reaches exactly one of these two callbacks.
                if (status == DOWNLOAD_UPGRADE_RESULT.FAIL) {
                	callback.onFailed();
				} else if(status == DOWNLOAD_UPGRADE_RESULT.SUCCESS){
					callback.onSuccess(bootAnimationPath);
				}
            }

            @Override
            public void onProgress(Object task, Integer... values) {
            	// values[0] is the whole percent passed to updateProgress in downloadData.
            	callback.onProgress(values[0]);
            }
            
            @Override
            public void onCancel(Object task)
            {
            	callback.onCancel();
            }
        };
    }

    private int changePermission(){
    	
    	// Stays -1 if exec or waitFor throws; runDownload accepts only 0, so this counts as
    	// failure.
    	int ret = -1;
    	// Mode 644 gives the owner read-write access and everyone else read access.
    	String cmd = "chmod 644 " +bootAnimationPath;
        Runtime run = Runtime.getRuntime();
        Process proc = null;
        try {
       		proc = run.exec(cmd);
       		// drain both output streams so the process cannot block on a full pipe
       		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR");
       		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "INPUT");
       		errorGobbler.start();
       		outputGobbler.start();
            // Blocks the worker thread until chmod exits, because exitValue is only valid after
            // the process has ended.
            proc.waitFor(); 
       	 	ret = proc.exitValue(); 

     		Log.i("lorbezoAPI","changePermision cmd->"+ cmd);  
   		Log.i("lorbezoAPI","changePermision exit value->"+ ret); 

        } catch (Exception e) {
        e.printStackTrace();
        Log.e("lorbezoAPI","changePermision exception msg->"+ e.getMessage());  
        }
    	
    	return ret;
    }
    
    private DownloadAnimationMsg runDownload(AsyncTaskWrapper<Void, Integer, DownloadAnimationMsg> task) {
    	
    	DownloadAnimationMsg ret = new DownloadAnimationMsg();
    	ret.result = DOWNLOAD_UPGRADE_RESULT.FAIL;
    	boolean result = false;
        downloadedBytes = 0;
        // Two attempts in total; the loop stops early on success or cancellation.
        int retryCount = 2;
        for (int i = 0; i < retryCount; i++) {
        	result = downloadData(task);
            // Cancellation returns the FAIL message at once, skipping any remaining attempt and
            // the chmod.
            if (task.hasCancelled()){
                return ret;
            }
            if (result == true)
            {
            	break;
            }
        }
        
        if (result)
        {
        	
        	// A complete download still ends as FAIL unless chmod exits with 0.
        	if (changePermission() == 0) {
        		ret.result = DOWNLOAD_UPGRADE_RESULT.SUCCESS;
			}
        	
        }
        return ret;
    }
    
    private boolean prepareFile()
    {
        File updateFile = new File(bootAnimationPath);
        // Any earlier file is removed, so the new one starts empty before being sized.
        if (updateFile.exists()) {
        	updateFile.delete();
        }

        // preallocate the target file with the expected length
        try (RandomAccessFile randomFile = new RandomAccessFile(updateFile, "rwd")) {
        	// Example: a Content-Length of 2048 gives a 2048-byte file, which downloadData then
        	// fills in place by seeking and writing.
        	randomFile.setLength(fileLength);
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }

        return true;
    }

    private boolean fetchFileLength()
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection)url.openConnection();
            // getContentLength returns -1 when the server sends no length, and the check below
            // rejects that case.
            fileLength = connection.getContentLength();
            Log.i("lorbezoAPI", "fileLength="+fileLength);
            if (fileLength <= 0) {
              return false;
            }
            return prepareFile();
          } catch (IOException e) {
            e.printStackTrace();
            return false;
          }
        finally
        {
          if(connection!=null)
          {
            connection.disconnect();
          }
        }
    }

    private boolean downloadData(AsyncTaskWrapper<Void, Integer, DownloadAnimationMsg> task)
    {
        HttpURLConnection connection = null;
        RandomAccessFile output = null;
        BufferedInputStream in_stream = null;
        try
        {
          connection = (HttpURLConnection)new URL(downloadUrl).openConnection();
    
          connection.setDoInput(true);
          connection.setReadTimeout(10 * 1000);
          connection.setConnectTimeout(10 * 1000);
          connection.setRequestMethod("GET");
          // Requests only the bytes still missing. With fileLength 2048 and 512 bytes already
          // written this sends bytes=512-2047; a first attempt sends bytes=0-2047.
          connection.setRequestProperty("Range", "bytes="+downloadedBytes+"-" + (fileLength-1));
          connection.setRequestProperty("Content-Type",
                  "application/x-www-form-urlencoded;charset=utf-8");
          connection.connect();
          int result = connection.getResponseCode();
          // 206 means the server honoured the range and 200 means it sent the full body. Any other
          // code fails this attempt, leaving runDownload free to retry.
          if (result != HttpURLConnection.HTTP_OK
              && result != HttpURLConnection.HTTP_PARTIAL) {
            Log.e("lorbezoAPI", "ResponseCode:" + result + ", msg:" + connection.getResponseMessage() + " retry...");
            return false;
          }
          if (result == HttpURLConnection.HTTP_OK) {
            downloadedBytes = 0; // the whole file came back, not the range
          }
          File updateFile = new File(bootAnimationPath);
          output = new RandomAccessFile(updateFile, "rwd"); // 设置为读写方式 ;
          // Writing starts at the resume offset, or at 0 after a 200 response.
          output.seek(downloadedBytes);
          final int BUFFER_SIZE = 10 * 1024;
          byte[] buffer = new byte[BUFFER_SIZE];
          int offset = 0;
          int progressNum = 0;
          int progress = 0;
          in_stream = new BufferedInputStream(connection.getInputStream());
          boolean ret = false;
          while (true) {
            // read blocks until data arrives and returns -1 at end of stream. It throws
            // SocketTimeoutException after 10 seconds without data.
            offset = in_stream.read(buffer);
            if (offset > 0) {
              output.write(buffer, 0, offset);
              downloadedBytes += offset;
            }
            // Whole percent of the total: 512 of 2048 bytes gives 25. It is reported only when it
            // rises by at least one point over the last value sent.
            progressNum = (int)(((float)downloadedBytes / fileLength) * 100);
            if ((progressNum - progress) >= 1) {
              progress = progressNum;
              task.updateProgress(progressNum);
            }
            // Cancellation is checked after each chunk, so it takes effect within one read.
            if (task.hasCancelled()) {
              return false;
            } else if (offset < 0) {
              // A stream that ends short of fileLength yields false, keeping downloadedBytes for
              // the next attempt's Range header.
              if (downloadedBytes == fileLength) {
                  ret = true;
              }
              break;
            }
          }
          return ret;
        }
        catch (SocketTimeoutException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (in_stream != null) {
            try {
              in_stream.close();
            }
            catch (IOException e) {
              e.printStackTrace();
            }
          }

          if (output != null) {
            try {
              output.close();
            }
            catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (connection != null) {
            connection.disconnect();
          }
        }
        return false;
    }

	public void downloadAnimation(String Url, DownloadAnimationCallback callback){
		
		// On a failed device check no task starts and the callback is never called; only the error
		// fields change.
		if(!authenticated){
			lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01 ;
			lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES ;
			Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
			return;
		}
		
		downloadUrl = Url;
		this.callback = callback;
		
		// Each call builds a new task. The listener reads downloadUrl and callback from this
		// object, so a later call also replaces the values seen by a task that is still running.
		downloadTask = new AsyncTaskWrapper<Void, Integer, DownloadAnimationMsg>();
		downloadTask.setTaskTag("DownloadAnimation");
		downloadTask.setOnTaskListener(taskListener);
		
        downloadTask.executeOnExecutor(AsyncTaskWrapper.THREAD_POOL_CACHED);
		
	}

	public void cancelDownloadAnimation(){
		
		if(!authenticated){
			lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
			lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES ;
			Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
			return;
		}
		
		// Clearing downloadTask makes a repeated cancel call do nothing.
		if (downloadTask != null && !downloadTask.hasCancelled()) {
			Log.i("lorbezoAPI", "cancelDownloadAnimation success!!");
			downloadTask.cancle();
			downloadTask = null;
		}
	}
    
	/**
	 * Carries only the worker step's outcome to onResult.
	 */
	private class DownloadAnimationMsg
    {
		DOWNLOAD_UPGRADE_RESULT result;
    }
	
    private  enum DOWNLOAD_UPGRADE_RESULT
    {  
    	FAIL,SUCCESS;
    }
}
