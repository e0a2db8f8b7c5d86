/*
 * Wraps UART, GPIO, I2C, SPI, CAN and RS-485 door-controller access behind a device check that
 * runs once in the constructor. UART sessions are kept per device path in a map of UartControl
 * objects. The other peripherals go through one LorbezoNative instance, so I2C, SPI, CAN and
 * RS-485 calls act on whatever device that instance last opened. CAN links are first configured
 * with root `ip link` shell commands and only then opened natively. When the check has failed,
 * every public method except getUartDevices records an error code and text, logs them, and returns
 * false, -1, null or nothing without touching hardware.
 */
package com.lorbezo.API;

import android.content.Context;
import android.util.Log;

import com.lorbezo.API.callback.UartReceiveDataCallback;
import com.lorbezo.API.peripheral.uart.UartControl;
import com.lorbezo.API.peripheral.uart.UartNode;
import com.lorbezo.API.util.CanResponseBean;
import com.lorbezo.API.util.DeviceIdentifier;
import com.lorbezo.API.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * Every public method apart from getUartDevices starts with the same authentication guard, so a
 * refused device gets the same error code and log line whichever peripheral is called.
 */
public class HWControl {
    private Context context;
    /**
     * Set once from DeviceIdentifier.identify() in the constructor and never reassigned, so an
     * instance that fails the check refuses every guarded call for its whole lifetime.
     */
    private Boolean authenticated;
    private LorbezoNative lorbezoNative;
    /**
     * Keyed by the exact path string given to uartOpenAdvance. Only UartControl objects whose
     * open() succeeded are stored, and uartClose removes them, so a present entry means a session
     * this class opened.
     */
    private HashMap<String, UartControl> uartControls;
    private UartNode uartNode;
    /**
     * Both fields are written only in the authentication-failure branches and are never cleared by
     * a later successful call, so they describe the most recent refusal.
     */
    private int lastErrorCode = 0;
    private String lastErrorString = "";

    public HWControl(Context context) {
        this.context = context;
        uartControls = new HashMap<>();
        uartNode = new UartNode();
        lorbezoNative = new LorbezoNative();
        // identify() is called here only, so identification happens at construction and not again.
        authenticated = new DeviceIdentifier(context).identify();
    }

    // Brings the CAN interface up; a non-zero dbitrate enables CAN FD
    private int configureCanLink(String device, int bitrate, int dbitrate) {
        String command;
        // With device "can0", bitrate 500000 and dbitrate 2000000 the command is "ip link set
        // 'can0' up type can bitrate 500000 dbitrate 2000000 fd on". With dbitrate 0 it is "ip
        // link set 'can0' up type can bitrate 500000".
        if (dbitrate != 0)
            command = String.format("ip link set %s up type can bitrate %d dbitrate %d fd on", shellQuote(device), bitrate, dbitrate);
        else
            command = String.format("ip link set %s up type can bitrate %d", shellQuote(device), bitrate);
        // canOpen treats a return value of 0 from Util.retRootCommand as success and anything else
        // as failure.
        return Util.retRootCommand(command, true);
    }

    /**
     * The command's result is discarded, so taking down a link that is already down does not stop
     * canOpen or canClose.
     */
    private void shutdownCanLink(String device) {
        String command = String.format("ip link set %s down", shellQuote(device));
        Util.retRootCommand(command, true);
    }

    // Wraps an argument in single quotes so the shell passes it through literally
    private static String shellQuote(String arg) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen). For
        // example, a'b becomes 'a'\''b'. A null argument becomes the literal text null through
        // String.valueOf, giving 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    public List<String> getUartDevices() {
        // This method has no authentication guard, so device paths can be listed even on a refused
        // device.
        return uartNode.getAllDevicesPath();
    }

    public boolean uartIsOpen(String device) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // An unknown path returns false, as does an authentication refusal. A false result
        // therefore does not show whether the port was never opened or the call was refused.
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return false;
        }
        return uart.isOpen();
    }

    public boolean uartOpenAdvance(String device, int baud, int dataBits, int stopBits, int parity, int flowControl, int vmin, int vtime) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // A new UartControl is built on every call with all line settings. Reopening a path
        // therefore applies the new settings to a fresh object rather than changing the existing
        // one.
        UartControl uart = new UartControl(device, baud, dataBits, stopBits, parity, flowControl,	vmin, vtime);
        try {
            uart.open();
            // The entry is stored only after open() succeeds, so a failed open leaves any earlier
            // entry for the same path in place. A successful open replaces and closes that entry.
            UartControl replaced = uartControls.put(device, uart);
            if (replaced != null) {
                replaced.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void uartClose(String device) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return;
        }
        // The port is closed before its map entry is removed. A path that was never opened is a
        // silent no-op.
        uart.close();
        uartControls.remove(device);
    }

    public void uartSend(String device, byte[] data) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        // Data for a path without a successful uartOpenAdvance is dropped without error.
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return;
        }
        uart.send(data);
    }

    public void uartReceive(String device, UartReceiveDataCallback callback) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return;
        }
        // The callback is attached to the stored UartControl, so receiving requires a prior
        // successful uartOpenAdvance on the same path string.
        uart.receive(callback);
    }

    public void uartReceiveDelayMillis(String device, int delay_ms) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return;
        }
        // Applies the delay to the stored UartControl. Like the other UART calls, this does
        // nothing for an unopened path.
        uart.receiveDelay(delay_ms);
    }

    public void uartStopReceive(String device) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        UartControl uart = uartControls.get(device);
        if (uart == null) {
            return;
        }
        uart.stopReceive();
    }

    public boolean gpioExport(int pin) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // Pin numbers of zero or below are rejected here before reaching native code. This pin
        // check is repeated in every GPIO method.
        if (pin <= 0)
            return false;
        // The native call returns 0 on success, and any non-zero result becomes false.
        if (lorbezoNative.gpioExport(pin) != 0)
            return false;
        else
            return true;
    }

    public boolean gpioUnExport(int pin) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        if (pin <= 0)
            return false;
        if (lorbezoNative.gpioUnexport(pin) != 0)
            return false;
        else
            return true;
    }

    public boolean gpioDirection(int pin, String direction) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        if (pin <= 0)
            return false;
        int dir;
        // Only the exact string "in" selects 0. Any other string, such as "IN", "input" or "out",
        // selects 1.
        dir = direction.equals("in") ? 0 : 1;
        if (lorbezoNative.gpioDirection(pin, dir) != 0)
            return false;
        else
            return true;
    }

    public int gpioRead(int pin) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return -1;
        }
        if (pin <= 0)
            return -1;
        // The native value is returned as is. -1 is also returned for refusal or a pin of zero or
        // below.
        return lorbezoNative.gpioRead(pin);
    }

    public boolean gpioWrite(int pin, int value) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        if (pin <= 0)
            return false;
        // The value is passed to the native call unchecked, so any range rule belongs to
        // lorbezoNative.gpioWrite.
        if (lorbezoNative.gpioWrite(pin, value) != 0)
            return false;
        else
            return true;
    }

    public boolean gpioSetEdge(int pin, String mode) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        if (pin <= 0)
            return false;
        // The mode string is passed to native code unchanged.
        if (lorbezoNative.gpioSetEdge(pin, mode) != 0)
            return false;
        else
            return true;
    }

    public String gpioGetEdge(int pin) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return null;
        }
        if (pin <= 0)
            return null;
        // Newlines are stripped from the native result, so "rising\n" is returned as "rising".
        return lorbezoNative.gpioGetEdge(pin).replace("\n", "");
    }

    public boolean gpioPollStart(int pin, int timeout, LorbezoNative.IGpioEventsCallback callback) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        if (pin <= 0)
            return false;
        // The timeout and callback go straight to native polling. Events reach the caller through
        // the callback rather than through this return value.
        if (lorbezoNative.gpioPollStart(pin, timeout, callback) != 0)
            return false;
        else
            return true;
    }

    public void gpioPollStop(int pin) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        if (pin <= 0)
            return;
        // The native result is ignored, so stopping a pin that is not being polled reports
        // nothing.
        lorbezoNative.gpioPollStop(pin);
    }


    /**
     * Takes no device, so it closes whatever I2C device lorbezoNative currently holds open.
     */
    public void i2cClose() {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        lorbezoNative.i2cClose();
    }

    public boolean i2cOpen(String device) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // No handle is returned. i2cWrite and i2cRead take no device and act on the device most
        // recently opened here.
        return lorbezoNative.i2cOpen(device);
    }

    public int i2cWrite(int addr, int reg, byte[] data) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return -1;
        }
        // The result from native code is returned unchanged, with -1 meaning an authentication
        // refusal.
        return lorbezoNative.i2cWrite(addr, reg, data);
    }

    public byte[] i2cRead(int addr, int reg, int readNum) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return null;
        }
        // null is returned on refusal. Otherwise the array comes from native code for readNum
        // bytes at register reg of address addr.
        return lorbezoNative.i2cRead(addr, reg, readNum);
    }

    /**
     * Takes no device, so it closes whatever SPI device lorbezoNative currently holds open.
     */
    public void spiClose() {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        lorbezoNative.spiClose();
    }

    public boolean spiOpen(String device, int clockMode, int MaxSpeedHz, int bitsPerWord) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // Clock mode, speed and word size are set once at open. spiWrite and spiRead carry no
        // settings and rely on this configuration.
        return lorbezoNative.spiOpen(device, clockMode, MaxSpeedHz, bitsPerWord);
    }

    public int spiWrite(byte[] data) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return -1;
        }
        return lorbezoNative.spiWrite(data);
    }

    public byte[] spiRead(int readNum) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return null;
        }
        return lorbezoNative.spiRead(readNum);
    }

    public byte[] spiTransfer(byte[] data, int delay, int speed, int bitsPerWord, int len) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return null;
        }
        // Unlike spiWrite and spiRead, each transfer passes its own delay, speed, word size and
        // length to native code.
        return lorbezoNative.spiTransfer(data, delay, speed, bitsPerWord, len);
    }

    public void canClose(String device) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        // The link is taken down through the shell before the native close, so the interface is
        // down even if the native close fails.
        shutdownCanLink(device);
        lorbezoNative.canClose(device);
    }

    public boolean canOpen(String device, int bitrate, int dbitrate) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // The link is taken down first so the bitrate settings are applied to a down interface,
        // which lets canOpen reconfigure a link that is already up.
        shutdownCanLink(device);
        // The native open runs only when the shell command returned 0. If it returns any other
        // value, the link may stay down and false is returned without a native call.
        if (configureCanLink(device, bitrate, dbitrate) == 0) {
            return lorbezoNative.canOpen(device);
        } else {
            return false;
        }
    }

    public boolean canWrite(long id, byte[] data) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // No device is passed, so the frame goes out on the CAN device last opened through
        // canOpen.
        return lorbezoNative.canWrite(id, data);
    }

    public CanResponseBean canRead() {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return null;
        }
        // The result object comes from native code unchanged. null means an authentication
        // refusal.
        return lorbezoNative.canRead();
    }

    public void uart485Close() {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return;
        }
        // Takes no device and closes whatever RS-485 link lorbezoNative currently holds.
        lorbezoNative.uart485Close();
    }

    /**
     * The contents and order of param are defined by lorbezoNative.uart485Init and are passed
     * through unchanged.
     */
    public boolean uart485Init(String device, int[] param) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        return lorbezoNative.uart485Init(device, param);
    }

    public boolean uart485OpenDoor(int controlNum, int openNum) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return false;
        }
        // Both numbers are passed to native code unchecked. The boolean result reflects only the
        // native call.
        return lorbezoNative.uart485OpenDoor(controlNum, openNum);
    }

    public int uart485ReadDoor(int controlNum, int doorNum) {
        if(!authenticated) {
            lastErrorCode = ErrorMsg.Authentify_FAIL_ERR_01;
            lastErrorString = ErrorMsg.Authentify_FAIL_ERR_01_DES;
            Log.d("lorbezoAPI","last_error_code = "+lastErrorCode+" last_error_String = "+lastErrorString);
            return -1;
        }
        // Returns the native door reading directly, with -1 meaning an authentication refusal.
        return lorbezoNative.uart485ReadDoor(controlNum, doorNum);
    }

}
