/*
 * Stand-in for the board's system service android.norco.NorcoManager, the object behind
 * context.getSystemService("lorbezo") on the board's Android. The host registers it by hand; it
 * does the board's work in the plainest way: settings go to Android's own Settings, properties go to
 * the state folder (LORBEZO_BOARD_STATE) that stubs/bin/getprop reads, and what would take the board
 * down or change its network is recorded in service.log there instead.
 */
package android.norco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorbezo.API.ErrorMsg;
import com.lorbezo.API.log.LogCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class NorcoManager {
    private static final String TAG = "NorcoManager";

    private final Context context;
    private final File stateDir;
    private final CopyOnWriteArrayList<NorcoServiceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final int[] rotation = new int[2];
    private int maxBrightness = 255;

    public NorcoManager(Context context) {
        this.context = context;
        String state = System.getenv("LORBEZO_BOARD_STATE");
        stateDir = new File(state != null ? state : System.getProperty("java.io.tmpdir") + "/lorbezo-board");
        new File(stateDir, "props").mkdirs();

        // The board's system UI shows or hides its bars on these broadcasts and keeps the state in
        // Settings.System (0 shown, 1 hidden).
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorbezo.statusbar.add");
        filter.addAction("com.lorbezo.statusbar.remove");
        filter.addAction("com.lorbezo.navigationbar.add");
        filter.addAction("com.lorbezo.navigationbar.remove");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                String name = action.contains("statusbar") ? "statusbar_hide" : "navigation_hide";
                Settings.System.putInt(c.getContentResolver(), name, action.endsWith(".add") ? 0 : 1);
            }
        }, filter);
    }

    public void registerListener(NorcoServiceEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(NorcoServiceEventListener listener) {
        listeners.remove(listener);
    }

    public void installApp(String path) {
        boolean result = path != null && new File(path).isFile();
        record("installApp " + path + " -> " + result);
        for (NorcoServiceEventListener l : listeners) l.onInstallAppResult(result);
    }

    // Succeeds for a package that Android's package manager has; the board would then remove it
    public void deleteApp(String packageName) {
        boolean result;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        record("deleteApp " + packageName + " -> " + result);
        for (NorcoServiceEventListener l : listeners) l.onDeleteAppResult(result);
    }

    public void setTime(long millis) {
        boolean result = SystemClock.setCurrentTimeMillis(millis);
        record("setTime " + millis + " -> " + result);
        for (NorcoServiceEventListener l : listeners) l.onSetTimeResult(result);
    }

    public void setLogControlCmd(String cmd) {
        if (LogCommand.SET_MAKE_NEW_LOG_TAR.equals(cmd)) {
            String path = makeLogTar();
            for (NorcoServiceEventListener l : listeners) l.onLogMakeTarResult(path);
        } else if (cmd.contains("=")) {
            int eq = cmd.indexOf('=');
            setProperty(cmd.substring(0, eq), cmd.substring(eq + 1));
        } else {
            // SET_LOG_SAVE_SIZE:, SET_LOG_UPLOAD_START: and the like
            record("setLogControlCmd " + cmd);
        }
    }

    public void alarmPowerOff(int hour, int minute) {
        setProperty("persist.sys.poweroff.time", String.format("%d:%d", hour, minute));
    }

    public void poweroff() {
        record("poweroff");
    }

    public void reboot() {
        record("reboot");
    }

    public void factoryReset() {
        record("factoryReset");
    }

    public void installUpdateZip(String path) {
        record("installUpdateZip " + path);
    }

    public void setRotation(boolean main, int value) {
        rotation[main ? 0 : 1] = value;
    }

    public int getRotation(boolean main) {
        return rotation[main ? 0 : 1];
    }

    public void setScreenMode(int mode) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public void setScreenBrightness(int value) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                Math.min(value, maxBrightness));
    }

    public void setMaxScreenBrightness(int max) {
        maxBrightness = max;
        int current = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        if (current > max) setScreenBrightness(max);
    }

    public String getIMEIInfo() {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return reply(tm == null ? null : tm.getImei());
    }

    public String getMobilePhoneNumber() {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return reply(tm == null ? null : tm.getLine1Number());
    }

    public void setAirplaneMode(boolean enable) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);
    }

    public boolean setEthNetworkMode(int mode, String ip, String netmask, String gateway, String dns1,
                                     String dns2, String dns3) {
        record("setEthNetworkMode " + mode + " " + ip + " " + netmask + " " + gateway + " " + dns1 + " "
                + dns2 + " " + dns3);
        return true;
    }

    public boolean openNetWork(int type, String ifName) {
        record("openNetWork " + type + " " + ifName);
        return true;
    }

    public boolean closeNetWork(int type, String ifName) {
        record("closeNetWork " + type + " " + ifName);
        return true;
    }

    // {"Code":0,"Message":"","Content":value}, or 4004 when the board has no mobile module
    private String reply(String value) {
        try {
            JSONObject json = new JSONObject();
            boolean none = TextUtils.isEmpty(value);
            json.put("Code", none ? ErrorMsg.NetworkControl_GETIMEIINFO_NO_MOBILE_MODULE : 0);
            json.put("Message", none ? ErrorMsg.NetworkControl_STR_GETIMEIINFO_NO_MOBILE_MODULE : "");
            json.put("Content", none ? "" : value);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private void setProperty(String key, String value) {
        record("setprop " + key + " " + value);
        write(new File(stateDir, "props/" + key), value + "\n", false);
    }

    // Packs the state folder (the board's logs stand in for it) into a tar beside it
    private String makeLogTar() {
        File tar = new File(stateDir.getParentFile(), "lorbezo_log_" + System.currentTimeMillis() + ".tar");
        try {
            Process p = new ProcessBuilder("tar", "-cf", tar.getPath(), "-C", stateDir.getPath(), ".")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) tar = null;
        } catch (IOException | InterruptedException e) {
            tar = null;
        }
        record("makeLogTar -> " + tar);
        return tar == null ? null : tar.getPath();
    }

    private void record(String call) {
        Log.i(TAG, call);
        write(new File(stateDir, "service.log"), call + "\n", true);
    }

    private static void write(File file, String text, boolean append) {
        try (FileWriter w = new FileWriter(file, append)) {
            w.write(text);
        } catch (IOException e) {
            Log.e(TAG, "write " + file + ": " + e.getMessage());
        }
    }
}
