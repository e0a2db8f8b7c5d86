package com.lorbezo.API.peripheral.uart;

import android.util.Log;

import com.lorbezo.API.LorbezoNative;
import com.lorbezo.API.callback.UartReceiveDataCallback;
import com.lorbezo.API.util.AsyncTaskWrapper;
import com.lorbezo.API.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口操作
 * 打开串口 open()
 * 关闭串口 close()
 * 查看串口是否打开 isOpen()
 * 发送数据 send(byte[] buffer)
 * 接收数据 receive(UartReceiveDataCallback callback)
 * 停止接收数据 stopReceive()
 * 设置接收数据延迟 receiveDelay(int delay)
 */
public class UartControl {
    /**
     * Points at the newest task only; receive() cancels the one it replaces, and each worker loop
     * checks its own task for cancellation and clears this field if it still points there.
     */
    private AsyncTaskWrapper<Void, Integer, Integer> receiveTask;
    private String devicePath;                // 设备路径
    private int baudRate;       // 波特率
    private int dataBits;       // 数据位
    private int stopBits;       // 停止位
    private int parity;         // 校验位
    private int flowControl;    // 流控
    private int vmin;           // VMIN
    private int vtime;          // VTIME

    private OutputStream outputStream;
    private InputStream inputStream;

    private UartReceiveDataCallback receiveCallback;
    private AsyncTaskWrapper.OnLoadListener<Void, Integer, Integer> receiveListener; //接收数据Thread
    /**
     * Milliseconds slept between polls when no bytes are waiting; 0 or less means polling without
     * sleep.
     */
    private int receiveInterval = 200;  //接收线程睡眠时间
    private boolean opened = false;
    private LorbezoNative nativeUart;

    /**
     * Uart Control构造函数
     *
     * @param devicePath  设备路径
     * @param baudRate    波特率
     * @param dataBits    数据位
     * @param stopBits    停止位
     * @param parity      校验位
     * @param flowControl 流控
     * @param vmin        VMIN
     * @param vtime       VTIME
     */
    public UartControl(String devicePath, int baudRate, int dataBits, int stopBits, int parity,
                       int flowControl, int vmin, int vtime) {
        this.devicePath = devicePath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControl = flowControl;
        this.vmin = vmin;
        this.vtime = vtime;

        // One listener is built here and reused by every task that receive() starts.
        initReceiveListener();
    }

    //初始化数据接收异步任务
    private void initReceiveListener() {
        receiveListener = new AsyncTaskWrapper.OnLoadListener<Void, Integer, Integer>() {
            @Override
            public void onResult(Object task, Integer result) {
                Log.i(Util.TAG, "UartControl ReceiveThread onResult");
            }

            @Override
            public void onCancel(Object task) {
                Log.i(Util.TAG, "UartControl ReceiveThread onCanceled");
            }

            @Override
            public Integer onWorkerThread(Object task, Void... params) {
                // Runs until the task is cancelled; IO and interrupt errors are logged and polling
                // goes on.
                while (true) {
                    // Cancellation is seen only here, between passes, so a stop takes effect at
                    // most one sleep interval later.
                    if (((AsyncTaskWrapper) task).hasCancelled()) {
                        if (receiveTask == task) {
                            receiveTask = null;
                        }
                        return 0;
                    }
                    try {
                        // Checking available() first keeps read() from blocking, so the cancel
                        // check above stays reachable.
                        if (inputStream.available() > 0) {
                            // At most 32 bytes per callback; a longer message arrives split across
                            // several beans.
                            byte[] buffer = new byte[32];
                            int length = inputStream.read(buffer);
                            if (length > 0) {
                                // Read each pass, so once stopReceive() clears it, bytes read
                                // afterwards are dropped.
                                if (receiveCallback != null) {
                                    ReceiveDataBean bean = new ReceiveDataBean(devicePath, buffer, length);
                                    receiveCallback.onReceiveData(bean);
                                }
                            }
                        } else {
                            if (receiveInterval > 0) {
                                Thread.sleep(receiveInterval);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * 打开串口
     */
    public void open() throws IOException {
        nativeUart = new LorbezoNative(new File(devicePath), baudRate, dataBits, stopBits, parity,
                flowControl, vmin, vtime);
        // Streams belong to this native object, so they are fetched anew on every open().
        outputStream = nativeUart.getOutputStream();
        inputStream = nativeUart.getInputStream();
        opened = true;
    }

    /**
     * 关闭串口
     */
    public void close() {
        // Flag drops first so isOpen() reports false even if closing a stream fails. A running
        // receive task is stopped, as its stream is closed below.
        opened = false;
        stopReceive();
        if (nativeUart != null) {
            nativeUart.uartClose();
            nativeUart = null;
        }
        try {
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否打开
     *
     * @return 是否打开
     */
    public boolean isOpen() {
        return opened;
    }

    /**
     * 写入数据到串口
     *
     * @param buffer 数据
     */
    public void send(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从串口中接收数据
     *
     * @param callback 数据回调
     */
    public void receive(UartReceiveDataCallback callback) {
        // Each call starts a new task and replaces receiveCallback and receiveTask; the replaced
        // task is cancelled.
        if (receiveTask != null && !receiveTask.hasCancelled()) {
            receiveTask.cancle();
        }
        receiveCallback = callback;
        receiveTask = new AsyncTaskWrapper<Void, Integer, Integer>();
        receiveTask.setTaskTag("ReceiveTask");
        receiveTask.setOnTaskListener(receiveListener);
        receiveTask.executeOnExecutor(AsyncTaskWrapper.THREAD_POOL_CACHED);
    }

    /**
     * 接收数据延迟
     *
     * @param time 时间
     */
    public void receiveDelay(int time) {
        // Milliseconds; a running task picks it up on its next idle poll.
        receiveInterval = time;
    }

    /**
     * 停止接收数据
     */
    public void stopReceive() {
        // Cleared before cancelling so data read from now on is not delivered.
        receiveCallback = null;
        if (receiveTask != null && !receiveTask.hasCancelled()) {
            receiveTask.cancle();
        }
    }

}
