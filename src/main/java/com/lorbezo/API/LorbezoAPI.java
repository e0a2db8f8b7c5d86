/*
 * Gives one shared entry point to hardware information, system, display, network, logging, upgrade
 * and peripheral control by forwarding each call to one of eight control objects. lorbezoAPICreate
 * stores the application context and returns the lazily built singleton, whose constructor hands
 * that context to every control object. Set-time, install, uninstall and log-archive requests are
 * answered asynchronously: the caller's callback is parked in a field, and
 * NorcoServiceEventListener results are posted to the handler thread and delivered to it. Those
 * results only arrive after lorbezoAPIRegister has registered the listener. The netctrl_ methods
 * also copy NetworkControl's error state into lastErrorCode and lastErrorString after each call.
 */
package com.lorbezo.API;

import android.content.Context;
import android.norco.NorcoManager;
import android.norco.NorcoServiceEventListener;
import android.os.Handler;

import com.lorbezo.API.callback.CheckUpgradeCallback;
import com.lorbezo.API.callback.DownloadAnimationCallback;
import com.lorbezo.API.callback.DownloadUpgradeCallback;
import com.lorbezo.API.callback.InstallCallback;
import com.lorbezo.API.callback.LogMakeTarCallback;
import com.lorbezo.API.callback.SetTimeCallback;
import com.lorbezo.API.callback.UartReceiveDataCallback;
import com.lorbezo.API.callback.UnInstallCallback;
import com.lorbezo.API.util.CanResponseBean;

import java.util.List;

/**
 * Facade over the hardware, system, display, network, log and upgrade control classes. Obtain it
 * only through lorbezoAPICreate so that the shared context is set before the instance is built.
 */
public class LorbezoAPI {
    /**
     * Set by lorbezoAPICreate before SingletonHolder is first touched, because the constructor reads
     * it. Later calls replace this field, but the control objects keep the context they were built
     * with.
     */
    private static Context appContext;

    /**
     * Each control object is built once in the private constructor and kept for the life of the
     * singleton, so every facade call reuses the same instance.
     */
    private HWControl hwControl;
    /**
     * Package-private rather than private because SilenceInstallListener and
     * SilenceUninstallListener call silenceInstall1 and silenceUnInstall1 through this field.
     */
    SystemControl systemControl;
    private AnimationControl animationControl;
    private HWInformation hwInformation;
    private UpgradeControl upgradeControl;
    private DisplayControl displayControl;
    private NetworkControl networkControl;
    private LoggerControl loggerControl;

    /**
     * Created with the instance, so it binds to the Looper of the thread that makes the first
     * lorbezoAPICreate call. That thread must have a Looper. All service results are delivered on
     * it.
     */
    Handler handler = new Handler();

    /**
     * One pending-callback slot per request kind. A second request of the same kind made before
     * the first result overwrites the slot, so the first result is delivered to the newer callback
     * and the later result then finds the slot empty and is dropped.
     */
    SetTimeCallback setTimeCallback;
    InstallCallback installCallback;
    UnInstallCallback unInstallCallback;
    LogMakeTarCallback logMakeTarCallback;

    /**
     * Written only by the netctrl_ methods; until one of them runs these stay 0 and the empty
     * string, whatever the other facade calls do.
     */
    private int lastErrorCode = 0;
    private String lastErrorString = "";

    /**
     * Each result is posted to the handler thread, where the callback is cleared and then called,
     * so a new request made from inside it keeps its own callback. A request therefore gets at most
     * one answer, and a result that arrives with no pending callback is dropped.
     */
    private NorcoServiceEventListener eventListener = new NorcoServiceEventListener() {
        @Override
        public synchronized void onSetTimeResult(final boolean result) {
            // Posting moves delivery off whatever thread NorcoManager invokes the listener on, so
            // callbacks and the slot fields are touched only on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(setTimeCallback!=null) {
                        SetTimeCallback callback = setTimeCallback;
                        setTimeCallback = null;//release
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public synchronized void onInstallAppResult(final boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(installCallback!=null) {
                        InstallCallback callback = installCallback;
                        installCallback = null;//release
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public synchronized void onDeleteAppResult(final boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(unInstallCallback!=null) {
                        UnInstallCallback callback = unInstallCallback;
                        unInstallCallback = null;//release
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void onLogMakeTarResult(final String path) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(logMakeTarCallback!=null) {
                        LogMakeTarCallback callback = logMakeTarCallback;
                        logMakeTarCallback = null;//release
                        callback.onResult(path);
                    }
                }
            });
        }
    };

    /**
     * Must be called before any request that relies on eventListener, otherwise setTime, install,
     * uninstall and log results never reach their callbacks. The service is looked up by name each
     * time and cast to NorcoManager.
     */
    public void lorbezoAPIRegister() {
        ((NorcoManager) appContext.getSystemService("lorbezo")).registerListener(eventListener);
    }

    /**
     * Pending callbacks are left in their slots after unregistering; they are only cleared when a
     * result is delivered.
     */
    public void lorbezoAPIUnregister() {
        ((NorcoManager) appContext.getSystemService("lorbezo")).unregisterListener(eventListener);
    }

    /**
     * Concatenates the fixed prefix with the build tag, giving "1.4-7537b49".
     */
    public String lorbezoAPIVersion() {
        return "1.4" + getBuildTag();
    }

    public int lorbezoAPILastErrorCode() {
        return lastErrorCode;
    }

    public String lorbezoAPILastErrorString() {
        return lastErrorString;
    }

    public String hwinfo_getAndroidVersion(){
       return hwInformation.getAndroidVersion();
    }

    public String hwinfo_getDeviceModel(){
        return hwInformation.getDeviceModel();
    }

    public String hwinfo_getKernelVersion(){
        return hwInformation.getKernelVersion();
    }

    public String hwinfo_getBuildNumber(){
        return hwInformation.getBuildNumber();
    }

    public int hwinfo_getCpuCores() {
        return hwInformation.getNumberOfCPUCores();
    }

    public int hwinfo_getCPUMaxFreqKHz() {
        return hwInformation.getCPUMaxFreqKHz();
    }

    public int hwinfo_getCPUMinFreqKHz() {
        return hwInformation.getCPUMinFreqKHz();
    }

    public int hwinfo_getCPUCurFreqKHz() {
        return hwInformation.getCPUCurFreqKHz();
    }

    public int hwinfo_getCPUTemp(){
        return hwInformation.getCPUTemp();
    }

    public long hwinfo_getTotalMem() {
        return hwInformation.getTotalMem();
    }

    public long hwinfo_getAvailMem() {
        return hwInformation.getAvailMem();
    }

    public long hwinfo_getStorageTotalSize() {
        return hwInformation.getStorageTotalSize();
    }

    public long hwinfo_getStorageAvailableSize() {
        return hwInformation.getStorageAvailableSize();
    }

    public String hwinfo_getUsbStoragePath() {
        return hwInformation.getUsbStoragePath();
    }

    public String hwinfo_getSdStoragePath() {
        return hwInformation.getSdStoragePath();
    }

    public String hwinfo_getSerialNum() {
        return hwInformation.getSerialNum();
    }

    public void sysctrl_poweroff() {
        systemControl.poweroff();
    }

    public void sysctrl_reboot() {
        systemControl.reboot();
    }

    public String sysctrl_readSN() {
        return systemControl.readSN();
    }

    public int sysctrl_writeSN(String sn) {
        return systemControl.writeSN(sn);
    }

    public String sysctrl_readMAC() {
        return systemControl.readMAC();
    }

    public int sysctrl_writeMAC(String mac) {
        return systemControl.writeMAC(mac);
    }

    public int sysctrl_writeURLMAC() {
        return systemControl.writeURLMAC();
    }

    /**
     * The callback is stored before the request is issued so it is already in the slot when the
     * posted result runs; the outcome comes back only through onInstallAppResult, not as a return
     * value.
     */
    public void sysctrl_silenceInstall(String path, InstallCallback callback){
        installCallback = callback;
        systemControl.silenceInstall2(path);
    }

    /**
     * Answered through onDeleteAppResult via the unInstallCallback slot, in the same way as
     * install.
     */
    public void sysctrl_silenceUninstall(String packageName, UnInstallCallback callback){
        unInstallCallback = callback;
        systemControl.silenceUnInstall2(packageName);
    }

    /**
     * The result arrives later through onSetTimeResult; this method returns before the time is
     * known to be set.
     */
    public void sysctrl_setTime(long milliSeconds, SetTimeCallback callback) {
        setTimeCallback = callback;
        systemControl.setTime(milliSeconds);
    }

    /**
     * Upgrade and animation callbacks are passed straight to their control objects and are not
     * held in slots here, so they do not depend on eventListener or lorbezoAPIRegister.
     */
    public void sysctrl_upgradeCheck(String updateManifestFileUrl, CheckUpgradeCallback callback) {
        upgradeControl.checkUpdate(updateManifestFileUrl, callback);
    }

    public void sysctrl_upgradeDownload(String url, DownloadUpgradeCallback callback) {
        upgradeControl.downloadUpdate(url, callback);
    }

    public void sysctrl_upgradeDownloadCancel() {
        upgradeControl.cancelDownloadUpdate();
    }

    public void sysctrl_upgradeInstall(String updateZipPath) {
        upgradeControl.installUpdateZip(updateZipPath);
    }

    public void sysctrl_bootanimationDownload(String updateZipPath,DownloadAnimationCallback callback){
        animationControl.downloadAnimation(updateZipPath,callback);
    }

    public String sysctrl_getAlarmPowerOnTime() {
        return systemControl.getAlarmPowerOnTime();
    }

    public boolean sysctrl_setAlarmPowerOnTime(int hour, int minute) {
        return systemControl.setAlarmPowerOnTime(hour,minute);
    }

    public String sysctrl_getAlarmPowerOffTime() {
        return systemControl.getAlarmPowerOffTime();
    }

    public boolean sysctrl_setAlarmPowerOffTime(int hour, int minute) {
        return systemControl.setAlarmPowerOff(hour,minute);
    }

    public void sysctrl_factoryReset() {
        systemControl.factoryReset();
    }

    public List<String> hwctrl_uartAvailableDevices() {
        return hwControl.getUartDevices();
    }

    /**
     * All serial settings are forwarded unchanged; any validation of baud rate, parity or timing
     * values happens inside HWControl.
     */
    public boolean hwctrl_uartOpen(String name,int baudrate,int bits,int stop,int parity,int flowctl,int vmin,int vtime) {
        return hwControl.uartOpenAdvance(name,baudrate,bits,stop,parity,flowctl,vmin,vtime);
    }

    public boolean hwctrl_uartOpened(String name){
        return hwControl.uartIsOpen(name);
    }

    public void hwctrl_uartClose(String name) {
        hwControl.uartClose(name);
    }

    public void hwctrl_uartSend(String name, byte[] data) {
        hwControl.uartSend(name, data);
    }

    public void hwctrl_uartReceive(String name, UartReceiveDataCallback callback) {
        hwControl.uartReceive(name, callback);
    }

    public void hwctrl_uartReceiveDelayMillis(String name, int millis) {
        hwControl.uartReceiveDelayMillis(name, millis);
    }

    public void hwctrl_uartReceiveStop(String name) {
        hwControl.uartStopReceive(name);
    }

    public boolean hwctrl_gpioExport(int group) {
        return hwControl.gpioExport(group);
    }

    public boolean hwctrl_gpioUnExport(int group) {
        return hwControl.gpioUnExport(group);
    }

    public boolean hwctrl_gpioDirection(int group,String mode) {
        return hwControl.gpioDirection(group,mode);
    }

    public int hwctrl_gpioRead(int group) {
        return hwControl.gpioRead(group);
    }

    public boolean hwctrl_gpioWrite(int group,int value) {
        return hwControl.gpioWrite(group,value);
    }

    public boolean hwctrl_gpioSetEdge(int group, String edge) {
        return hwControl.gpioSetEdge(group, edge);
    }

    public String hwctrl_gpioGetEdge(int group) {
        return hwControl.gpioGetEdge(group);
    }

    /**
     * The callback uses the LorbezoNative.IGpioEventsCallback interface, so it receives the event
     * count and timestamps reported by the native poll.
     */
    public boolean hwctrl_gpioStartInterrupt(int group,int timeout, LorbezoNative.IGpioEventsCallback callback) {
        return hwControl.gpioPollStart(group,timeout,callback);
    }

    public void hwctrl_gpioStopInterrupt(int group) {
        hwControl.gpioPollStop(group);
    }

    public boolean hwctrl_i2cOpen(String name) {
        return hwControl.i2cOpen(name);
    }

    public void hwctrl_i2cClose() {
        hwControl.i2cClose();
    }

    public int hwctrl_i2cWrite(int dev_addr,int reg_addr,byte[] data) {
        return hwControl.i2cWrite(dev_addr, reg_addr, data);
    }

    public byte[] hwctrl_i2cRead(int dev_addr,int regadd,int len) {
        return hwControl.i2cRead(dev_addr, regadd, len);
    }

    public boolean hwctrl_spiOpen(String name, int mode, int speed, int bits_per_word) {
        return hwControl.spiOpen(name, mode, speed, bits_per_word);
    }

    public void hwctrl_spiClose() {
        hwControl.spiClose();
    }

    public int hwctrl_spiWrite(byte[] data) {
        return hwControl.spiWrite(data);
    }

    public byte[] hwctrl_spiRead(int len) {
        return hwControl.spiRead(len);
    }

    public byte[] hwctrl_spiTransfer(byte[] write, int delay, int speed, int bits_per_word, int len) {
        return hwControl.spiTransfer(write, delay, speed, bits_per_word, len);
    }

    /**
     * Convenience overload that always passes flag 0 to HWControl.canOpen.
     */
    public boolean hwctrl_canOpen(String name, int baudrate) {
        return hwControl.canOpen(name, baudrate, 0);
    }

    public boolean hwctrl_canOpen(String name, int baudrate, int flag) {
        return hwControl.canOpen(name, baudrate, flag);
    }

    public void hwctrl_canClose(String name) {
        hwControl.canClose(name);
    }

    public boolean hwctrl_canSend(long id, byte[] data) {
        return hwControl.canWrite(id,data);
    }

    public CanResponseBean hwctrl_canReceive() {
        return hwControl.canRead();
    }

    public void afcctrl_uart485Close(){
        hwControl.uart485Close();
    }

    public boolean afcctrl_uart485Init(String device,int[] param) {
        return hwControl.uart485Init(device,param);
    }

    public boolean afcctrl_uart485OpenDoor(int cmd,int door) {
        return hwControl.uart485OpenDoor(cmd, door);
    }

    public int afcctrl_uart485ReadDoor(int cmd,int door) {
        return hwControl.uart485ReadDoor(cmd, door);
    }

    /**
     * The command goes to LoggerControl, and the resulting archive path is delivered later through
     * onLogMakeTarResult to this callback.
     */
    public void logctrl_setControlCmd(String cmd,LogMakeTarCallback callback) {
        logMakeTarCallback = callback;
        loggerControl.setLogControlCmd(cmd);
    }

    /**
     * Builds the string from two separate queries, e.g. width 1920 and height 1080 give
     * "1920x1080".
     */
    public String dispctrl_getResolution() {
        int width = displayControl.getWindowWidth();
        int height = displayControl.getWindowHeigh();

        return width + "x" + height;
    }

    public void dispctrl_setStatusbar(Boolean status) {
        displayControl.setStatusbar(status);
    }

    public void dispctrl_setNavigationbar(Boolean status) {
        displayControl.setNavigationbar(status);
    }

    public Boolean dispctrl_getStatusbar() {
        return displayControl.getStatusbar();
    }

    public Boolean dispctrl_getNavigationbar() {
        return displayControl.getNavigationbar();
    }

    public void dispctrl_setRotation(boolean rotation,int value) {
        displayControl.setRotation(rotation, value);
    }

    public int dispctrl_getRotation(boolean rotation) {
        return displayControl.getRotation(rotation);
    }

    public int dispctrl_getScreenMode() {return displayControl.getScreenMode();}

    public void dispctrl_setScreenMode(int mode) {displayControl.setScreenMode(mode);}

    public int dispctrl_getScreenBrightness() {return displayControl.getScreenBrightness();}

    public void dispctrl_setScreenBrightness(int value) {displayControl.setScreenBrightness(value);}

    public void dispctrl_setMaxScreenBrightness(int max) {displayControl.setMaxScreenBrightness(max);}

    /**
     * The error fields are copied right after each network call, so lorbezoAPILastErrorCode reflects
     * the most recent netctrl_ call, including a successful one.
     */
    public String netctrl_getIMEIInfo(){
        String info = networkControl.getIMEIInfo();
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return info;
    }

    public String netctrl_getEthMacAddress(){
        String info = networkControl.getEthMacAddress();
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return info;
    }

    public String netctrl_getWifiMacAddress(){
        String info = networkControl.getWifiMacAddress();
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return info;
    }

    public String netctrl_getMobilePhoneNumber(){
        String info = networkControl.getMobilePhoneNumber();
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return info;
    }

    /**
     * No value is returned, so a failure can only be seen through lorbezoAPILastErrorCode and
     * lorbezoAPILastErrorString afterwards.
     */
    public void netctrl_setAirplaneMode(boolean enable){
        networkControl.setAirplaneMode(enable);
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();
    }

    /**
     * The success flag is returned and the error state is also copied, so callers can read the
     * reason after a false result.
     */
    public boolean netctrl_setEthNetworkMode(int mode,String ipaddr,String netmask,String gateway,String dns1,String dns2,String dns3){
        boolean bRet = networkControl.setEthNetworkMode(mode,ipaddr,netmask,gateway,dns1,dns2,dns3);
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return bRet;
    }

    public boolean netctrl_openNetWork(int type,String ifname){
        boolean bRet = networkControl.openNetWork(type,ifname);
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return bRet;
    }

    public boolean netctrl_closeNetWork(int type,String ifname){
        boolean bRet = networkControl.closeNetWork(type,ifname);
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return bRet;
    }

    public int netctrl_getCurrentNetworkType(){
        int type = networkControl.getCurrentNetworkType();
        lastErrorCode = networkControl.getLastErrorCode();
        lastErrorString = networkControl.getLastErrorString();

        return type;
    }

    /**
     * Private so that the holder is the only creator. It reads the static appContext, which
     * lorbezoAPICreate must set first.
     */
    private LorbezoAPI() {
        // Every control object gets the application context stored by lorbezoAPICreate; if
        // appContext were still null here, each would be built with null.
        hwControl = new HWControl(appContext);
        systemControl = new SystemControl(appContext);
        hwInformation = new HWInformation(appContext);
        upgradeControl = new UpgradeControl(appContext);
        displayControl = new DisplayControl(appContext);
        networkControl = new NetworkControl(appContext);
        loggerControl = new LoggerControl(appContext);
        animationControl = new AnimationControl(appContext);
    }

    /**
     * Fixed suffix appended by lorbezoAPIVersion.
     */
    private String getBuildTag() {
        return "-7537b49";
    }

    /**
     * Each call overwrites appContext, but only the first access to SingletonHolder runs the
     * constructor, so later contexts do not reach the existing control objects. Using the
     * application context keeps the singleton from holding on to a shorter-lived context such as
     * an Activity.
     */
    public static LorbezoAPI lorbezoAPICreate(Context context) {
        appContext = context.getApplicationContext();
        return SingletonHolder.instance;
    }

    /**
     * The JVM initialises this holder class on first access to instance and does so only once,
     * even under concurrent calls, which gives lazy, single construction without explicit locking.
     */
    private static final class SingletonHolder {
        private static final LorbezoAPI instance = new LorbezoAPI();
    }

}
