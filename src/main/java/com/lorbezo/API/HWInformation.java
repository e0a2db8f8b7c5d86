/*
 * Reports device hardware facts to its caller: OS release, model, kernel string, build display,
 * serial number, RAM, CPU core count and frequencies, CPU temperature, external storage sizes, and
 * USB and SD mount paths. The constructor runs the DeviceIdentifier check once and stores the
 * result in authenticated. Every public getter except getStoragePath_SDK23orAbove checks that flag
 * first; when it is false the getter records the authentication error in lastErrorCode and
 * lastErrorString and returns null or 0 without reading anything. CPU figures come from sysfs
 * files under /sys/devices/system/cpu, memory from ActivityManager, and storage from a StatFs
 * built at construction. USB and SD paths come from fixed directories below API 23, and from
 * hidden StorageManager volume classes reached by reflection on API 23 and later.
 */
package com.lorbezo.API;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.lorbezo.API.util.DeviceIdentifier;
import com.lorbezo.API.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

public class HWInformation {
    private Context context;
    /**
     * Built once in the constructor for the external storage root. StatFs takes its figures when
     * it is constructed and restat is never called, so the size getters report the values captured
     * when this object was created.
     */
    private StatFs statFs;

    // 判斷是否有認證
    private Boolean authenticated = false;

    // 最後一筆錯誤資料
    private int lastErrorCode = 0;
    /**
     * Written only when authentication fails, and never reset by a successful call. In this class
     * it is read only by the debug log lines.
     */
    private String lastErrorString = "";

    /*
     * 类作用：建立類別時，讀取外部装置的內容資訊
     *
     * 參數： context:建立呼叫此類別的context
     */
    public HWInformation(Context context) {
        // authenticated is decided here once and nothing else in the class changes it. A device
        // that fails identification therefore gets the error result from every guarded getter for
        // the whole life of this object.
        this.context = context;
        // 檢查認證
        authenticated = new DeviceIdentifier(context).identify();
        // 取得外部裝置的檔案系統
        statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * 获取android系统的版本号
     */
    public String getAndroidVersion() {
        // Every guarded getter below has this shape: return the value when authenticated,
        // otherwise store the authentication error and fall through to the debug log and a null or
        // 0 result.
        if (authenticated) {
            return android.os.Build.VERSION.RELEASE;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return null;
    }

    public String getDeviceModel() {
        if (authenticated) {
            return Build.MODEL;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return null;
    }

    public String getKernelVersion() {
        if (authenticated) {
            try {
                // Returns the raw text of /proc/version. On an IOException only the stack trace is
                // printed and null is returned, with lastErrorCode unchanged. This getter also
                // writes no debug log when authentication fails.
                return Util.loadFileAsString("/proc/version");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        return null;
    }

    public String getBuildNumber() {
        if (authenticated) {
            return Build.DISPLAY;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return null;
    }

    public long getTotalMem() {
        if (authenticated) {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes, so integer division by 1024 gives KB; for example 2147483648
            // bytes returns 2097152.
            return mi.totalMem / 1024;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public long getAvailMem() {
        // 获取android当前可用内存大小
        if (authenticated) {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is the free memory in bytes at the moment of the call, converted to KB the
            // same way, so the result changes between calls.
            return mi.availMem / 1024;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    @SuppressLint("MissingPermission")
    public String getSerialNum() {
        if (authenticated) {
            // Build.getSerial() exists from API 28 (P) and needs the READ_PHONE_STATE permission,
            // hence the suppressed MissingPermission lint warning; older releases read the static
            // Build.SERIAL field instead.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Build.getSerial() : Build.SERIAL);
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return null;
    }

    /**
     * 獲取CPU核心數
     * <p>
     * 自訂實現方式:
     * 首先通过FileFilter的實做方法accept()來過濾形成目录的文件名，通过正规方式去解析与Pattern相比较的内容
     * 其次通过listFiles()方法来返回一个通过accept()方法过滤后只含有CPuxx文件名的目录。
     * 最後通过length返回一个cpu的數量
     */
    public int getNumberOfCPUCores() {
        if (authenticated) {
            // 使用者自訂檔案過濾器
            class CpuFilter implements FileFilter {
                /**
                 * Pattern.matches requires the whole name to match, so only "cpu" followed by
                 * exactly one digit passes, and siblings such as cpufreq or cpuidle are rejected.
                 */
                @Override
                public boolean accept(File file) {
                    // 透過正規表示法篩選所有名稱為“ CPU [數字]''的檔案
                    if (Pattern.matches("cpu[0-9]", file.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            try {
                // 根據 CpuFilter 的篩選,取得一個在目錄下僅包含 CPU 的 File 物件陣列（從 cpu0開始）
                File dir = new File("/sys/devices/system/cpu/");
                // listFiles returns null if the directory cannot be listed. The
                // NullPointerException that files.length then raises is caught below, along with
                // any other failure.
                File[] files = dir.listFiles(new CpuFilter());

                // files.length 代表 CPU 核心數
                return files.length;
            } catch (Exception e) {
                // 以防萬一 (例如:讀取失敗，沒有權限等等)
                e.printStackTrace();
                // A failure reports one core, so the frequency loops still visit cpu0.
                return 1;
            }
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public int getCPUMaxFreqKHz() {
        if (authenticated) {
            int MaxFreq = 0;
            // The loop bound calls getNumberOfCPUCores on each iteration, so the directory is
            // rescanned each time: a 4-core device is scanned five times. A core whose file does
            // not exist is skipped. The result is the highest value across cores in kHz, or 0 if
            // no file could be parsed.
            for (int ii = 0; ii < getNumberOfCPUCores(); ii++) {
                try {
                    // 各 CPU 的最大頻率檔案路徑
                    String path =
                            "/sys/devices/system/cpu/" + "cpu" + ii + "/cpufreq/cpuinfo_max_freq";
                    // Read頻率文件
                    File file = new File(path);
                    if (file.exists()) {
                        int freq;

                        // A sysfs frequency file holds a short decimal number followed by a
                        // newline, so a single read into 128 bytes takes in the whole value.
                        byte[] buffer = new byte[128];

                        FileInputStream inStream = new FileInputStream(file);
                        try {
                            inStream.read(buffer);

                            // 取開頭的數字部分轉換為整數
                            int i = 0;
                            while ((buffer[i] >= 48 && buffer[i] <= 57) && i < 128) i++;
                            // Bytes 48 to 57 are ASCII '0' to '9', so the digit prefix ends at the
                            // first non-digit; for example "1800000\n" gives i = 7 and freq =
                            // 1800000. An empty prefix makes parseInt throw NumberFormatException,
                            // which is swallowed, so that core is skipped.
                            freq = Integer.parseInt(new String(buffer, 0, i));
                            if (freq > MaxFreq) MaxFreq = freq;
                        } catch (NumberFormatException e) {
                            // 忽略無法解析的內容
                        } finally {
                            // Closing in finally releases the stream even when parsing fails.
                            inStream.close();
                        }
                    }
                } catch (IOException e) {
                    // An IOException while opening or reading any core's file abandons the scan
                    // and returns -1. This is distinct from the 0 returned for failed
                    // authentication or for no readable cores.
                    return -1;
                }
            }
            return MaxFreq;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public int getCPUMinFreqKHz() {
        if (authenticated) {
            // 取各核心最小頻率中的最大值
            int MinFreq = 0;
            // The same scan as getCPUMaxFreqKHz, run over cpuinfo_min_freq. For example, per-core
            // minimums of 300000 and 600000 kHz give 600000.
            for (int ii = 0; ii < getNumberOfCPUCores(); ii++) {
                try {
                    // 各 CPU 的最小頻率檔案路徑
                    String path =
                            "/sys/devices/system/cpu/" + "cpu" + ii + "/cpufreq/cpuinfo_min_freq";
                    // Read頻率文件
                    File file = new File(path);
                    if (file.exists()) {
                        int freq;

                        byte[] buffer = new byte[128];

                        FileInputStream inStream = new FileInputStream(file);
                        try {
                            inStream.read(buffer);

                            // 取開頭的數字部分轉換為整數
                            int i = 0;
                            while ((buffer[i] >= 48 && buffer[i] <= 57) && i < 128) i++;
                            freq = Integer.parseInt(new String(buffer, 0, i));
                            if (freq > MinFreq) MinFreq = freq;
                        } catch (NumberFormatException e) {
                            // 忽略無法解析的內容
                        } finally {
                            inStream.close();
                        }
                    }
                } catch (IOException e) {
                    return -1;
                }
            }
            return MinFreq;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public int getCPUCurFreqKHz() {
        if (authenticated) {
            int CurFreq = 0;
            // Reads scaling_cur_freq for each core and keeps the highest reading. The value is
            // sampled at the time of the call, and cores whose file does not exist are skipped.
            for (int ii = 0; ii < getNumberOfCPUCores(); ii++) {
                try {
                    // 各 CPU 的目前頻率檔案路徑
                    String path = "/sys/devices/system/cpu/" + "cpu" + ii
                            + "/cpufreq/scaling_cur_freq";
                    // Read頻率文件
                    File file = new File(path);
                    if (file.exists()) {
                        int freq;

                        byte[] buffer = new byte[128];

                        FileInputStream inStream = new FileInputStream(file);
                        try {
                            inStream.read(buffer);

                            // 取開頭的數字部分轉換為整數
                            int i = 0;
                            while ((buffer[i] >= 48 && buffer[i] <= 57) && i < 128) i++;
                            freq = Integer.parseInt(new String(buffer, 0, i));
                            if (freq > CurFreq) CurFreq = freq;
                        } catch (NumberFormatException e) {
                            // 忽略無法解析的內容
                        } finally {
                            inStream.close();
                        }
                    }
                } catch (IOException e) {
                    return -1;
                }
            }
            return CurFreq;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public int getCPUTemp() {
        if (authenticated) {
            int output = 0;
            String path01 = "/sys/class/hwmon/hwmon0/device/temp1_input";
            String path02 = "/sys/class/thermal/thermal_zone0/temp";

            // The hwmon path is used only when Util.isRK3288 is set and the API level is 22 or
            // lower; all other devices read thermal_zone0. The file is read through a shell
            // command run by Util.retRootCommandResult. A NumberFormatException from parseInt
            // propagates to the caller if the output is not a bare integer.
            if (Util.isRK3288 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                output = Integer.parseInt(Util.retRootCommandResult("cat " + path01));
            } else {
                output = Integer.parseInt(Util.retRootCommandResult("cat " + path02));
            }

            // 以千分之一度表示時換算成度
            if (output > 1000) {
                // For example, 45000 becomes 45. Readings of 1000 or less are treated as already
                // in degrees and returned unchanged.
                output = output / 1000;
            }
            return output;

        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public long getStorageTotalSize() {
        // 外部儲存空間總大小（KB）
        if (authenticated) {
            // getTotalBytes is in bytes and /1024 converts it to KB; for example 32000000000 bytes
            // returns 31250000.
            return statFs.getTotalBytes() / 1024;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public long getStorageAvailableSize() {
        // 外部儲存空間可用大小（KB）
        if (authenticated) {
            // getAvailableBytes counts only the space available to applications, and the result is
            // in KB like the total.
            return statFs.getAvailableBytes() / 1024;
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
        }
        Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                lastErrorString);
        return 0;
    }

    public String getUsbStoragePath() {

        String USB_STORAGE = null;
        if (authenticated) {
            // On API 23 and later the path comes from the reflection lookup with isSdCard false.
            // It is the string "unknown" when no matching public volume is found, and null when
            // the reflection throws. Below API 23 a fixed mount directory is chosen by board and
            // returned only if it exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                USB_STORAGE = getStoragePath_SDK23orAbove(false);
            } else {
                if (Util.isRK3288) {
                    USB_STORAGE = "/mnt/usb_storage/";// RK3288
                } else {
                    USB_STORAGE = "/mnt/media_rw/udisk/";
                }
                File f = new File(USB_STORAGE);
                if (!f.exists()) {
                    USB_STORAGE = null;
                }
            }
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                    lastErrorString);
        }
        // Unauthenticated callers get null, the initial value.
        return USB_STORAGE;
    }

    public String getSdStoragePath() {
        String SDCARD_STORAGE = null;
        if (authenticated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The same selection as getUsbStoragePath, but asking for the public volume whose
                // disk reports isSd as true.
                SDCARD_STORAGE = getStoragePath_SDK23orAbove(true);
            } else {
                if (Util.isRK3288) {
                    SDCARD_STORAGE = "/mnt/external_sd/"; // RK3288
                } else {
                    SDCARD_STORAGE = "/mnt/media_rw/extsd/";
                }
                File f = new File(SDCARD_STORAGE);
                if (!f.exists()) {
                    SDCARD_STORAGE = null;
                }
            }
        } else {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI", "last_error_code = " + lastErrorCode + " last_error_String = " +
                    lastErrorString);
        }
        return SDCARD_STORAGE;
    }

    public String getStoragePath_SDK23orAbove(Boolean isSdCard) {

        // This method does not check authenticated. It is public, and it also serves as the API
        // 23+ branch of both path getters.
        StorageManager mStorageManager = (StorageManager) context.getSystemService(
                Context.STORAGE_SERVICE);
        try {
            // DiskInfo and VolumeInfo are hidden framework classes, so they and their members are
            // looked up by name. If any lookup fails, the exception is printed and the method
            // returns null.
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            Method diskInfo_isSd = diskInfoClazz.getMethod("isSd");

            Class<?> storageVolumeClazz = Class.forName("android.os.storage.VolumeInfo");
            Method getType = storageVolumeClazz.getMethod("getType");
            Method getDisk = storageVolumeClazz.getMethod("getDisk");
            Field pathField = storageVolumeClazz.getDeclaredField("path");

            Method getVolumes = mStorageManager.getClass().getMethod("getVolumes");
            List<?> result = (List<?>) getVolumes.invoke(mStorageManager);
            String pathStr = null;
            // The first volume whose type is 0 and whose disk's isSd equals isSdCard wins, and the
            // loop stops there. Volumes whose getDisk returns null are skipped.
            for (int i = 0; i < result.size(); i++) {
                Object object = result.get(i);
                // 0表示TYPE_PUBLIC挂载的host card或者U盘自带存储
                if ((int) getType.invoke(object) == 0) {
                    Object disk = getDisk.invoke(object);

                    if (disk != null) {
                        if ((boolean) diskInfo_isSd.invoke(disk) == isSdCard) {
                            pathStr = (String) pathField.get(object);
                            break;
                        }
                    }
                }
            }

            if (pathStr != null) {
                // A match is returned with a trailing separator, so a path P becomes P/, in the
                // same form as the fixed pre-API-23 paths. No match gives the string "unknown",
                // not null.
                return pathStr + File.separator;
            } else {
                return "unknown";
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
