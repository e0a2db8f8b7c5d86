/*
 * Runs a device upgrade in three steps on background tasks: a check that yields a fixed package
 * descriptor, a resumable HTTP download of that package into external storage, and an install
 * request handed to a system service. The check listener stores its descriptor in checkMsg. The
 * download path (preallocateFile, downloadChunk, verifyDownload) reads the url, fileName, fileSize
 * and md5 from it, so a check should finish before downloadUpdate, which otherwise builds the
 * descriptor from its own url. Progress, the cancel flag and the final result travel through
 * AsyncTaskWrapper listeners to the caller's callbacks. Each public method first tests the
 * authentication result from the constructor, and if it failed only records an error and returns.
 */
package com.lorbezo.API;

import android.content.Context;
import android.norco.NorcoManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lorbezo.API.callback.CheckUpgradeCallback;
import com.lorbezo.API.callback.DownloadUpgradeCallback;
import com.lorbezo.API.util.AsyncTaskWrapper;
import com.lorbezo.API.util.DeviceIdentifier;
import com.lorbezo.API.util.Md5Util;
import com.lorbezo.API.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UpgradeControl {
    /**
     * Error code and text set by the public methods when the device did not authenticate; nothing
     * in this class reads them back.
     */
    private int last_error_code = 0;
    private String last_error_String = "";
    private Context mContext;
    /**
     * Set once in the constructor from DeviceIdentifier and tested at the start of each public
     * method.
     */
    private Boolean authenticated;
    private AsyncTaskWrapper<Void, Void, CheckUpgradeMsg> checkTask;
    private AsyncTaskWrapper<Void, Integer, DownloadUpgradeMsg> downloadTask;
    private AsyncTaskWrapper.OnLoadListener<Void, Void, CheckUpgradeMsg> checkListener;
    private AsyncTaskWrapper.OnLoadListener<Void, Integer, DownloadUpgradeMsg> downloadListener;

    /**
     * Descriptor shared by the check result and every download step; it stays null until a check
     * succeeds or downloadUpdate creates one.
     */
    private CheckUpgradeMsg checkMsg;

    private CheckUpgradeCallback checkCallback;
    private DownloadUpgradeCallback downloadCallback;

    /**
     * Directory the package is written to and read from; it ends in a slash so onResult can append
     * the file name directly.
     */
    private final String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    enum CHECK_UPGRADE_RESULT {
        TIMEOUT, EXCEPTION, NO_UPGRADE, HAVE_UPGRADE
    }

    private enum DOWNLOAD_UPGRADE_RESULT {
        FAIL, SUCCESS
    }

    /**
     * The listeners are built once here and reused by each new task that checkUpdate or
     * downloadUpdate creates.
     */
    public UpgradeControl(Context context) {
        mContext = context;
        initCheckListener();
        initDownloadListener();
        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(mContext);
        authenticated = deviceIdentifier.identify();
    }

    /**
     * Fills the descriptor with a fixed name, expected size and MD5 and always marks it
     * HAVE_UPGRADE; only the URL comes from the caller.
     */
    private CheckUpgradeMsg createCheckMsg(String url) {
        CheckUpgradeMsg msg = new CheckUpgradeMsg();
        msg.url = url;
        msg.fileName = "update_lorbezo.zip";
        msg.fileSize = 316904164;
        msg.md5 = "c29c924e199469fe2c5c8c43c2be2597";
        msg.result = CHECK_UPGRADE_RESULT.HAVE_UPGRADE;
        return msg;
    }
    private void initCheckListener() {
        checkListener = new AsyncTaskWrapper.OnLoadListener<Void, Void, CheckUpgradeMsg>() {
            @Override
            public CheckUpgradeMsg onWorkerThread(Object task, Void... params) {
                // No network request happens on this worker thread, so each check ends with a
                // HAVE_UPGRADE descriptor.
                return createCheckMsg("http://update-server.example:8070/f/a9a769234a8e4a7faab8/?dl=1");
            }

            @Override
            public void onResult(Object task, CheckUpgradeMsg msg) {
                // Only a HAVE_UPGRADE result replaces checkMsg, and a later downloadUpdate reuses
                // that descriptor instead of its own url.
                if (msg.result == CHECK_UPGRADE_RESULT.HAVE_UPGRADE) {
                    checkMsg = msg;
                    checkCallback.onResult(true);
                } else {
                    checkCallback.onResult(false);
                }
            }
        };
    }

    /**
     * Deletes any earlier file and sizes a fresh one to the full expected length, so any chunk can
     * be written at its offset with seek. A false return makes downloadFile give up before any
     * network request.
     */
    private boolean preallocateFile() {
        File saveFile = new File(saveDir, checkMsg.fileName);
        if (saveFile.exists()) {
            saveFile.delete();
        }

        // The "rwd" mode makes each write of file content reach storage before the call returns.
        try (RandomAccessFile raf = new RandomAccessFile(saveFile, "rwd")) {
            raf.setLength(checkMsg.fileSize);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A finished transfer still fails unless the file's MD5 matches the descriptor's, compared
     * without regard to case.
     */
    private DownloadUpgradeMsg verifyDownload(boolean success) {
        DownloadUpgradeMsg dum = new DownloadUpgradeMsg();
        if (success) {
            File f = new File(saveDir, checkMsg.fileName);
            String md5 = Md5Util.computeFileMd5(f);
            if (checkMsg.md5.equalsIgnoreCase(md5)) {
                dum.result = DOWNLOAD_UPGRADE_RESULT.SUCCESS;
                Log.i("lorbezoAPI", "Download Update.zip MD5 Is Equal");
            } else {
                Log.e("lorbezoAPI", "Download Update.zip MD5 Not Equal");
                dum.result = DOWNLOAD_UPGRADE_RESULT.FAIL;
            }
        } else {
            dum.result = DOWNLOAD_UPGRADE_RESULT.FAIL;
        }

        return dum;
    }

    /**
     * Runs on the worker thread: preallocates, calls downloadChunk up to eight times with each
     * attempt resuming at downloadedBytes, then verifies the file once after the loop.
     */
    private DownloadUpgradeMsg downloadFile(AsyncTaskWrapper<Void, Integer, DownloadUpgradeMsg> task) {
        DownloadUpgradeMsg dum = new DownloadUpgradeMsg();
        dum.result = DOWNLOAD_UPGRADE_RESULT.FAIL;
        if (!preallocateFile()) {
            return dum;
        }

        final int retry = 8;
        boolean ok = false;
        // Reset so each new download starts at offset zero, while retries inside the loop keep the
        // count from earlier attempts.
        downloadedBytes = 0;
        for (int i = 0; i < retry; ++i) {
            ok = downloadChunk(task);
            // A cancel during an attempt ends the whole download with FAIL, without more retries
            // or verification.
            if (task.hasCancelled()) {
                return dum;
            }
            if (ok) {
                break;
            }
        }

        // If all eight attempts fail, ok is false and verifyDownload reports FAIL without hashing
        // the file.
        return verifyDownload(ok);
    }
    /**
     * Bytes written so far; it is kept across retries so each attempt asks the server only for the
     * remainder.
     */
    private int downloadedBytes;
    private boolean downloadChunk(AsyncTaskWrapper<Void, Integer, DownloadUpgradeMsg> task) {
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        BufferedInputStream bis = null;
        byte buf[] = new byte[10240];
        boolean ret = false;
        int progress = 0;
        try {
            URL url = new URL(checkMsg.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            // With 1000 bytes already written, the Range header below asks for bytes=1000- up to
            // the last byte, fileSize - 1.
            conn.setRequestMethod("GET");
            // resume from the bytes already written
            conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-" + (checkMsg.fileSize -  1));
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any other status ends this attempt with false so downloadFile can retry; 206 means
            // the server honoured the range.
            if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL){
                Log.e("lorbezoAPI", "ResponseCode:" + responseCode + ", msg:" + conn.getResponseMessage() + " retry...");
                return false;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                downloadedBytes = 0; // the whole file came back, not the range
            }
            File saveFile = new File(saveDir, checkMsg.fileName);
            raf = new RandomAccessFile(saveFile, "rwd");
            // Writing starts at the resume offset after a 206, or at zero after a 200.
            raf.seek(downloadedBytes);
            bis = new BufferedInputStream(conn.getInputStream());
            int len;
            while (true) {
                // A read that exceeds the 10-second timeout throws, which ends the attempt with
                // false but keeps downloadedBytes for the next retry.
                len = bis.read(buf);
                if (len > 0) {
                    raf.write(buf, 0, len);
                    downloadedBytes += len;
                }

                // Truncated percentage of the expected size: with fileSize 1000 and 505 bytes
                // written, 50.5 becomes 50. It is published only after a rise of at least one
                // point, and progress restarts at zero on each attempt, so a resumed attempt
                // reports again as soon as data arrives.
                int tmp = (int) ((float) downloadedBytes / checkMsg.fileSize * 100.0f);
                if (tmp -  progress >= 1) {
                    progress = tmp;
                    task.updateProgress(progress);
                }
                // Cancel is checked after every read, so it takes effect within one buffer or one
                // read timeout.
                if (task.hasCancelled()) {
                    break;
                }
                // End of stream counts as success only when the byte count equals the expected
                // size exactly; a short body leaves ret false and leads to a retry.
                if (len < 0) {
                    if (downloadedBytes == checkMsg.fileSize) {
                        ret = true;
                    }
                    break;
                }
            }
        } catch(SocketTimeoutException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(raf != null){
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn != null){
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * These methods report to the callback stored by the most recent downloadUpdate call.
     */
    private void initDownloadListener() {
        downloadListener = new AsyncTaskWrapper.OnLoadListener<Void, Integer, DownloadUpgradeMsg>() {
            @Override
            public void onCancel(Object task) {
                downloadCallback.onCancel();
            }

            @Override
            public void onProgress(Object task, Integer... params) {
                // params[0] is the whole-number percentage passed to updateProgress.
                downloadCallback.onProgress(params[0]);
            }

            @Override
            public DownloadUpgradeMsg onWorkerThread(Object task, Void... params) {
                // The cast holds because downloadUpdate attaches this listener only to a task with
                // these type parameters.
                return downloadFile((AsyncTaskWrapper<Void, Integer, DownloadUpgradeMsg>) task);
            }

            @Override
            public void onResult(Object task, DownloadUpgradeMsg msg) {
                if (msg.result == DOWNLOAD_UPGRADE_RESULT.FAIL) {
                    downloadCallback.onFailed();
                } else if (msg.result == DOWNLOAD_UPGRADE_RESULT.SUCCESS) {
                    // The file is written under saveDir, but the path reported to the caller is
                    // chosen from Util's chip flags and the exact SDK level, and combinations not
                    // listed keep saveDir. For example, a set isIMX6 flag matches at any SDK level
                    // and yields /data/media/0/ plus the file name.
                    String zipPath = saveDir;
                    if (Util.isRK3288 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)){
                        zipPath = "/mnt/internal_sd/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult RK3288 5.1");
                    }else if(Util.isRK3288 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)) {
                        zipPath = "/data/media/0/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult RK3288 7.1");
                    }else if(Util.isRK3288 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)) {
                        zipPath = "/data/media/0/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult RK3288 9.0");
                    } else if (Util.isRK3399 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)) {
                        zipPath = "/data/media/0/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult RK3399 7.1");
                    }
                    else if (Util.isRK3399 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)) {
                        zipPath = "/data/media/0/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult RK3399 9.0");
                    }
                    else if (Util.isIMX6) {
                        zipPath = "/data/media/0/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult IMX6 4.4 5.1 6.0");
                    }
                    else if (Util.isIMX8 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)) {
                        zipPath = "/data/cache/";
                        Log.i("lorbezoAPI", "Download Update.zip onResult IMX8 8.1");
                    }
                    downloadCallback.onSuccess(zipPath + checkMsg.fileName);
                }
            }
        };
    }

    /**
     * Each call builds a new task and replaces checkCallback, so only the latest caller is
     * notified; when authentication failed, cb is never invoked.
     */
    public void checkUpdate(String url, CheckUpgradeCallback cb) {
        if (!authenticated) {
            last_error_code = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            last_error_String = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + last_error_code + " last_error_String = " + last_error_String);
            return;
        }
        checkCallback = cb;
        checkTask = new AsyncTaskWrapper<>();
        checkTask.setTaskTag("CheckUpdate");
        checkTask.setOnTaskListener(checkListener);
        checkTask.executeOnExecutor(AsyncTaskWrapper.THREAD_POOL_CACHED);

    }

    /**
     * The url is used only when no descriptor exists yet; otherwise the descriptor from the last
     * successful check is downloaded.
     */
    public void downloadUpdate(String url, DownloadUpgradeCallback cb) {
        if (!authenticated) {
            last_error_code = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            last_error_String = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + last_error_code + " last_error_String = " + last_error_String);
            return;
        }
        if (null == checkMsg) {
            checkMsg = createCheckMsg(url);
        }
        downloadCallback = cb;
        downloadTask = new AsyncTaskWrapper<>();
        downloadTask.setTaskTag("DownloadUpdateTask");
        downloadTask.setOnTaskListener(downloadListener);
        downloadTask.executeOnExecutor(AsyncTaskWrapper.THREAD_POOL_CACHED);
    }

    /**
     * Sets the task's cancel flag and drops the reference; the worker notices the flag between
     * reads, and a task already cancelled is left alone.
     */
    public void cancelDownloadUpdate() {
        if (!authenticated) {
            last_error_code = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            last_error_String = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + last_error_code + " last_error_String = " + last_error_String);
            return;
        }
        if (null != downloadTask) {
            if (!downloadTask.hasCancelled()) {
                Log.i("lorbezoAPI", "cancelDownloadUpdate success!!");
                downloadTask.cancle();
                downloadTask = null;
            }
        }
    }

    /**
     * Passes the path, such as the one delivered to onSuccess, to the system service obtained by
     * the name given to getSystemService.
     */
    public void installUpdateZip(String path) {
        if (!authenticated) {
            last_error_code = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            last_error_String = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + last_error_code + " last_error_String = " + last_error_String);
            return;
        }
         NorcoManager  mLorbezoManager= (NorcoManager) mContext.getSystemService("lorbezo");
         mLorbezoManager.installUpdateZip(path);
    }

    /**
     * Descriptor filled by createCheckMsg; fileSize is used both to preallocate the file and as
     * the exact byte count a download must reach.
     */
    private class CheckUpgradeMsg {
        CHECK_UPGRADE_RESULT result;
        String url;
        String fileName;
        String md5;
        int fileSize;
    }

    /**
     * Carries only the FAIL or SUCCESS outcome from the worker thread to onResult.
     */
    private class DownloadUpgradeMsg {
        DOWNLOAD_UPGRADE_RESULT result;
    }
}
