/*
 * Declares the Java side of the api_android native library, loaded when the class is first used,
 * covering GPIO, I2C, SPI, CAN, RS-485 door control, RTC alarm and UART. Most methods are plain
 * native bindings called on an instance built with the no-argument constructor. The eight-argument
 * constructor instead opens a UART device through uartOpenAdvance and wraps the returned
 * descriptor in input and output streams. getRtcError turns an RTC alarm error code into a
 * message.
 */
package com.lorbezo.API;

import android.util.Log;

import com.lorbezo.API.util.CanResponseBean;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LorbezoNative {
    public native int gpioExport(int pin);

    public native int gpioUnexport(int pin);

    public native int gpioDirection(int pin, int direction);

    public native int gpioRead(int pin);

    public native int gpioWrite(int pin, int value);

    public native int gpioSetEdge(int pin, String edge);

    public native String gpioGetEdge(int pin);

    public native int gpioPollStart(int pin, int timeout, IGpioEventsCallback callback);

    public native void gpioPollStop(int pin);


    public native boolean i2cOpen(String devicePath);

    public native byte[] i2cRead(int addr, int reg, int len);

    public native int i2cWrite(int addr, int reg, byte[] data);

    public native void i2cClose();


    public native boolean spiOpen(String devicePath,int mode,int speed,int bits);

    public native int spiWrite(byte[] data);

    public native byte[] spiRead(int len);

    public native byte[] spiTransfer(byte[] write, int delay, int speed, int bits_per_word, int len);

    public native void spiClose();

    public native boolean canOpen(String devicePath);

    public native boolean canWrite(long addr,byte[] data);

    public native CanResponseBean canRead();

    public native void canClose(String devicePath);

    public native void uart485Close();

    public native boolean uart485Init(String devicePath,int[] param);

    public native boolean uart485OpenDoor(int cmd,int door);

    public native int uart485ReadDoor(int cmd,int door);

    public native String rtcAlarmGet();
    public native int rtcAlarmSet(int day, int hour, int minute);
    public native int rtcAlarmEnable(int enable);
    /**
     * Known codes -1 to -6 and -11 select a prefix; any other code, including 0, leaves the prefix
     * empty.
     */
    public String getRtcError(int errno){
        String msg = "";
        switch (errno) {
            case -1:
                msg = "获取当前时间出错，";
                break;
            case -2:
                msg = "设置闹钟时间出错，";
                break;
            case -3:
                msg = "启用闹钟出错，";
                break;
            case -4:
                msg = "禁用闹钟出错，";
                break;
            case -5:
                msg = "读取闹钟时间出错，";
                break;
            case -6:
                msg = "获取当前时间出错2，";
                break;
            case -11:
                msg = "RTC设备不可用，";
                break;
            default:
                break;
        }
        // The suffix is appended in every case, so an unknown code returns only the suffix and
        // newline.
        msg += "定时开机设置无效！\n";
        return msg;
    }

    public interface IGpioEventsCallback {
        void onEventsCallback(int evt_cnt, int time_ms, String time_iso);
    }

    public LorbezoNative(){};

    /**
     * Checks read and write permission first and throws SecurityException if either is missing, so
     * no native open is attempted on an inaccessible device. A null descriptor from the native
     * open becomes an IOException.
     */
    public LorbezoNative(File device, int baudrate, int bits, int stop,int parity, int flowctl, int vmin, int vtime) throws SecurityException, IOException {

        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            Log.e("lorbezoAPI",device.getAbsolutePath()+" can not read or write");
            throw new SecurityException();
        }

        mFd = uartOpenAdvance(device.getAbsolutePath(), baudrate, bits, stop,parity,flowctl,vmin,vtime);

        if (mFd == null) {
            Log.e("lorbezoAPI","native uartOpenAdvance return error");
            throw new IOException();
        }

        // Both streams wrap the same descriptor mFd, so reads and writes go to the one open UART.
        inputStream = new FileInputStream(mFd);
        outputStream = new FileOutputStream(mFd);
    }

    public native FileDescriptor uartOpen(String path, int baudrate);

    public native FileDescriptor uartOpenAdvance(String path,int baudrate,int bits, int stop,int parity,int flowctl,int vmin,int vtime);

    public native void uartClose();


    /**
     * Returns null for an instance made with the no-argument constructor, since only the UART
     * constructor assigns the streams.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public FileDescriptor mFd;

    static {
        // Runs once when the class loads, before any native method on it can be called; if the
        // library cannot be loaded, the class cannot be used.
        System.loadLibrary("api_android");
    }
}
