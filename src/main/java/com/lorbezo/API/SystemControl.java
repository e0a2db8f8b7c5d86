/*
 * Runs privileged device operations behind a device check made once in the constructor: power off,
 * reboot, silent app install and uninstall, RTC scheduled power-on and power-off, system time,
 * factory reset, and serial number and MAC read/write. Every public method first tests
 * authenticated; if the check fails it records an error code and string and returns a sentinel
 * ("", -1, false or nothing). Otherwise the work goes one of three ways: to the vendor
 * NorcoManager service, to LorbezoNative RTC calls, or to a child process started with
 * Runtime.exec. Both output streams of that process are drained by StreamGobbler threads, and the
 * read methods take the captured output line as their result.
 */
package com.lorbezo.API;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.norco.NorcoManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorbezo.API.util.StreamGobbler;
import com.lorbezo.API.util.DeviceIdentifier;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SystemControl {

    private static final String TAG = "lorbezoAPI";

    private Context context;
    /**
     * Set once from DeviceIdentifier.identify() in the constructor and never recomputed, so a
     * failed check disables every method for the life of this instance.
     */
    private Boolean authenticated;
    /**
     * Written only on failure paths, together with lastErrorString; a later successful call does
     * not reset them, so they describe the most recent failure rather than the most recent call.
     */
    private int lastErrorCode = 0;
    private String lastErrorString = "";
    private LorbezoNative lorbezoNative;
    /**
     * The methods that use this service call it with no null check, so they require the service to
     * be registered.
     */
    private NorcoManager lorbezoManager;

    public SystemControl(Context context) {
        this.context = context;
        // First, check if the device is allowed to launch the API.
        authenticated = new DeviceIdentifier(context).identify();
        lorbezoNative = new LorbezoNative();
        // This uses a vendor service name, so lorbezoManager may be null where that service is not
        // registered.
        lorbezoManager = (NorcoManager) context.getSystemService("lorbezo");
    }

    // 将参数用单引号包起来，避免被 shell 解释
    private static String shellQuote(String arg) {
        // For a null argument, String.valueOf picks its Object overload and yields "null", so the
        // quoted result is 'null' rather than an exception.
        String value = String.valueOf(arg);
        // Inside single quotes the shell expands nothing; an embedded quote closes the string,
        // adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // 关机
    public void poweroff() {
        if (!authenticated) {
            // poweroff and reboot record the Authentify_FAIL constants, while every other method
            // records SystemControl_AUTHENTIFIED_ERR_01.
            this.lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            this.lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        lorbezoManager.poweroff();
    }

    // 重启
    public void reboot() {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            this.lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d(TAG, "last_error_code = " + lastErrorCode + " last_error_String = " + lastErrorString);
            return;
        }

        lorbezoManager.reboot();
    }

    /**
     * 静默安装一
     *
     * @param filePath 安装包路径
     * @return 命令退出值，失败返回 -1
     */
    public int silenceInstall1(String filePath) {
        // Stays -1 when the check fails or when exec or waitFor throws; otherwise it becomes the
        // exit code of pm.
        int value = -1;
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return value;
        }

        // -r lets pm replace a package that is already installed; the path is quoted because su -c
        // hands the whole string to a shell.
        String cmd = "pm install -r -f " + shellQuote(filePath);
        Runtime runtime = Runtime.getRuntime();
        try {
            // The command goes to su as a single argument, so the shell parses it, unlike the
            // plain exec(String) calls further down.
            Process process = runtime.exec(new String[]{"su", "-c", cmd});
            // Both streams are drained on separate threads so the child cannot stall on a full
            // pipe while waitFor is blocking.
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();
            // Blocks the calling thread until the install finishes.
            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "silenceInstall exit value->" + value);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "silenceInstall exception msg->" + ex.getMessage());
        }
        return value;
    }

    /**
     * 静默卸载一
     *
     * @param packageName 包名
     * @return 命令退出值，失败返回 -1
     */
    public int silenceUnInstall1(String packageName) {
        int value = -1;
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return value;
        }

        // Same su-and-gobbler flow as silenceInstall1; the exit code of pm uninstall is returned,
        // and -1 is returned on auth failure or exception.
        String cmd = "pm uninstall " + shellQuote(packageName);
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec(new String[]{"su", "-c", cmd});
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();
            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "silenceUninstall exit value->" + value);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "silenceUninstall exception msg->" + ex.getMessage());
        }
        return value;
    }

    /**
     * 静默安装二
     *
     * @param filePath 安装包路径
     */
    public void silenceInstall2(String filePath) {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        // The path goes straight to the service without shell quoting, and no result comes back to
        // the caller.
        lorbezoManager.installApp(filePath);
    }

    /**
     * 静默卸载二
     *
     * @param packageName 包名
     */
    public void silenceUnInstall2(String packageName) {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        ApplicationInfo applicationInfo = null;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept. A
            // NameNotFoundException is only printed and leaves applicationInfo null, which the next
            // check reports as 3005.
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This branch is reached only through the caught exception above, because
        // getApplicationInfo returns a value when it succeeds.
        if (applicationInfo == null) {
            this.lastErrorCode = ErrorMsg.SystemControl_PACKAGE_NAME_NOT_EXIST_ERR_02;
            this.lastErrorString = ErrorMsg.SystemControl_PACKAGE_NAME_NOT_EXIST_ERR_02_DES;
            Log.e(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        } else {
            lorbezoManager.deleteApp(packageName);
        }
    }

    /**
     * 获取闹钟开机时间
     *
     * @return 时:分 格式，失败返回 -1:-1
     */
    public String getAlarmPowerOnTime() {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            // An auth failure returns "", while command failures return "-1:-1", so callers have
            // to check for both.
            return "";
        }

        int value = -1;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Run without su and tokenized by exec itself; getprop needs no shell here.
            Process process = runtime.exec("getprop persist.sys.poweron.time");
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "getAlarmPowerOnTime exit value->" + value);
            // waitFor returning does not mean the output thread has finished reading, so the 200
            // ms pause gives it time to capture the line before it is fetched.
            Thread.sleep(200);
            String timeStr = outputGobbler.getReadLine();

            // The line is fetched before the exit code is checked, but a non-zero exit still
            // discards it.
            if (value != 0) {
                return "-1:-1";
            }

            // The stored value comes from setAlarmPowerOnTime's "%d:%d" format, so 7:05 reads back
            // as "7:5". A cancelled alarm is stored as "-1:-1", which looks the same as a failure
            // here.
            if (!TextUtils.isEmpty(timeStr)) {
                return timeStr;
            }
            return "-1:-1";

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "getAlarmPowerOnTime exception msg->" + ex.getMessage());
        }
        return "-1:-1";
    }


    /**
     * 获取闹钟关机时间
     *
     * @return 时:分 格式，失败返回 -1:-1
     */
    public String getAlarmPowerOffTime() {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            // As in getAlarmPowerOnTime, an auth failure returns "" rather than "-1:-1".
            return "";
        }

        int value = -1;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Nothing in this class writes this property directly; setAlarmPowerOff passes the
            // time to the service instead.
            Process process = runtime.exec("getprop persist.sys.poweroff.time");
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "getAlarmPowerOffTime exit value->" + value);
            Thread.sleep(200);
            String timeStr = outputGobbler.getReadLine();
            // Empty output, for example when the property is unset, also falls through to "-1:-1".
            if (value != 0) {
                return "-1:-1";
            }

            if (!TextUtils.isEmpty(timeStr)) {
                return timeStr;
            }
            return "-1:-1";

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "getAlarmPowerOffTime exception msg->" + ex.getMessage());
        }
        return "-1:-1";
    }

    /**
     * 设置定时开机时间
     *
     * @param hour   小时(24小时制)，与 minute 同为 -1 表示关闭定时开机
     * @param minute 分钟，有效范围(0-59)
     */
    public boolean setAlarmPowerOnTime(int hour, int minute) {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = " + lastErrorCode + " last_error_String = " + lastErrorString);
            return false;
        }
        // Hours and minutes are not zero-padded, so hour 7 and minute 5 give "7:5".
        String time = String.format("%d:%d", hour, minute);
        // 将定时开机时间存入properties。
        lorbezoManager.setLogControlCmd("persist.sys.poweron.time=" + time);
        // Only the exact pair -1,-1 cancels. The property has already been set to "-1:-1" at this
        // point, and only the RTC alarm is then disabled.
        if (hour == -1 && minute == -1) {
            int enableCode = lorbezoNative.rtcAlarmEnable(0);
            if (enableCode == 0) {
                Log.d(TAG, "cancel rtcAlarmEnable success");
                return true;
            } else {
                Log.e(TAG, "cancel rtcAlarmEnable failed");
                return false;
            }
        }
        // Other values are not range-checked. Calendar is lenient by default, so hour 25 becomes
        // 01:00 on the following day.
        boolean result = true;
        int errorCode;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis()); // 系统当前时间
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 如果设置的闹钟time比当前系统time还要早，那么闹钟time设置到明天（加一天的毫秒数）。
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
        }

        // Locale.CHINA only affects how the numeric pattern is rendered; this string is used for
        // logging only.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = sDateFormat.format(calendar.getTime());
        String message = "定时开机已启用，系统将在 " + date + " 开机";

        // 减去本地时区在该时刻的偏移量（含夏令时）。
        long offset = TimeZone.getDefault().getOffset(calendar.getTimeInMillis());
        calendar.setTimeInMillis(calendar.getTimeInMillis() - offset);

        // This log line shows the shifted UTC wall time, even though it is formatted without a
        // zone.
        date = sDateFormat.format(calendar.getTime());
        Log.d(TAG, "Set RTC AlarmTime:" + date);

        Log.d(TAG, "Set RTC AlarmTime:day=" + calendar.get(Calendar.DAY_OF_MONTH) + " hour=" + calendar.get(Calendar.HOUR_OF_DAY) + " minute=" + calendar.get(Calendar.MINUTE));
        // Only day of month, hour and minute reach the RTC. Month and year are dropped, which
        // works because the target always lies within the next 24 hours.
        errorCode = lorbezoNative.rtcAlarmSet(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // Enable runs even if the set call failed, so both codes are always available for the
        // message below.
        int enableCode = lorbezoNative.rtcAlarmEnable(1);
        if (errorCode != 0 || enableCode != 0) {
            result = false;
            message += "，但是:";
            String errorString = lorbezoNative.getRtcError(errorCode);
            message += errorString;
            // The second error text is appended only when the codes differ, so the same failure is
            // not reported twice.
            if (errorCode != enableCode) {
                message += lorbezoNative.getRtcError(enableCode);
            }
        }
        Log.d(TAG, message);
        // Returns false when either native call returned non-zero, and true only when both
        // returned 0.
        return result;
    }


    /**
     * 设置定时关机时间
     *
     * @param hour   小时(24小时制)
     * @param minute 分钟，有效范围(0-59)
     */
    public boolean setAlarmPowerOff(int hour, int minute) {
        
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // No range check or cancel case is handled here. The method returns true once the check
        // passes, whatever the service does.
        lorbezoManager.alarmPowerOff(hour, minute);
        return true;
    }

    /**
     * 校准系统时间
     *
     * @param time 系统毫秒数
     */
    public void setTime(long time) {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        // The milliseconds value is passed to the service unchanged.
        lorbezoManager.setTime(time);
    }

    public void factoryReset(){
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        lorbezoManager.factoryReset();
    }

    public int writeSN(String sn) {
        int value = -1;
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return value;
        }
        // exec(String) splits on whitespace and uses no shell, so an sn containing spaces turns
        // into extra arguments, and quotes inside it are passed literally.
        String cmd = "wsn write " + sn;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Unlike the install methods, this runs without su.
            Process process = runtime.exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();
            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "writeSN exit value->" + value);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "writeSN exception msg->" + ex.getMessage());
        }
        return value;
    }

    public String readSN() {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return "";
        }

        int value = -1;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Same capture pattern as getAlarmPowerOnTime, but "" covers every failure, including
            // a failed check.
            Process process = runtime.exec("wsn read");
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "readSN exit value->" + value);
            Thread.sleep(200);
            String snStr = outputGobbler.getReadLine();
            if (value != 0) {
                return "";
            }

            if (!TextUtils.isEmpty(snStr)) {
                return snStr;
            }
            return "";

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "readSN exception msg->" + ex.getMessage());
        }
        return "";
    }

    public int writeMAC(String macStr) {
        int value = -1;
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return value;
        }

        // As in writeSN, the value is appended unquoted and split on whitespace by exec.
        String cmd = "wmac write " + macStr;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            // 等待命令执行完毕
            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "writeMAC exit value->" + value);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "writeMAC exception msg->" + ex.getMessage());
        }
        return value;
    }

    public int writeURLMAC(){
        int value = -1;
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return value;
        }
        // Takes no value from the caller; the command is fixed.
        String cmd = "wmac write_url";
        Runtime runtime = Runtime.getRuntime();
        try {
            Process process = runtime.exec(cmd);
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            // 等待命令执行完毕
            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "writeURLMAC exit value->" + value);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "writeURLMAC exception msg->" + ex.getMessage());
        }
        return value;
    }

    public String readMAC() {
        if (!authenticated) {
            this.lastErrorCode = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01;
            this.lastErrorString = ErrorMsg.SystemControl_AUTHENTIFIED_ERR_01_DES;
            Log.d(TAG, "last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return "";
        }

        int value = -1;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Uses the same pause-then-fetch sequence as readSN, so a non-zero exit, empty output
            // or an exception all give "".
            Process process = runtime.exec("wmac read");
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "INPUT");
            errorGobbler.start();
            outputGobbler.start();

            process.waitFor();
            value = process.exitValue();
            Log.i(TAG, "readMAC exit value->" + value);
            Thread.sleep(200);
            String macStr = outputGobbler.getReadLine();
            if (value != 0) {
                return "";
            }

            if (!TextUtils.isEmpty(macStr)) {
                return macStr;
            }
            return "";

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "readMAC exception msg->" + ex.getMessage());
        }
        return "";
    }
}
