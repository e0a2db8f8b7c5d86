/*
 * A thread that reads a stream as UTF-8, one line at a time. It logs each line under its type
 * label and keeps the latest line for getReadLine. It stops at end of stream or on an I/O error,
 * then closes the reader.
 */
package com.lorbezo.API.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 管道流解析.
 * 新线程开启时, 逐行读取输入流并记录日志.
 * 如果发生异常, 线程则会停止运行.
 */
public class StreamGobbler extends Thread {

    private InputStream mInputStream;
    private String mType;
    private String mReadLine;

    public StreamGobbler(InputStream outputStream, String type){
        mType = type;
        mInputStream = outputStream;
    }

    /**
     * The setter and getter share the object lock, so a line written by the reading thread is
     * visible to other threads. getReadLine returns null until the first line arrives.
     */
    private synchronized void setReadLine(String str) {
        mReadLine = str;
    }

    public synchronized String getReadLine() {
        return mReadLine;
    }

    @Override
    public void run() {
        String line ;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
            // readLine blocks until a full line or end of stream, so the loop ends only when the
            // writer, such as a child process, closes its side.
            while ((line = reader.readLine()) != null) {
                setReadLine(line);
                Log.i(Util.TAG, mType + " readLine->" + line);
            }
        }catch (IOException e){
            e.printStackTrace();
            Log.e(Util.TAG, mType + " exception msg->" + e.getMessage());
        }finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
