package com.lorbezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.norco.NorcoManager;

import com.lorbezo.API.LorbezoAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric (Android here) by "mvn test -Dtest=LorbezoExample".
 * It does the host's part: the board's system service, here the NorcoManager stand-in, is
 * registered as "lorbezo". Then it calls the API as an app would and prints what comes back. No
 * board model is set, so the licence check refuses the guarded calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LorbezoExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setSystemService("lorbezo", new NorcoManager(app));

        LorbezoAPI api = LorbezoAPI.lorbezoAPICreate(app);
        api.lorbezoAPIRegister();
        System.out.println("lorbezoAPIVersion: " + api.lorbezoAPIVersion());
        System.out.println("hwctrl_uartAvailableDevices: " + api.hwctrl_uartAvailableDevices());
        System.out.println("netctrl_getEthMacAddress: " + api.netctrl_getEthMacAddress()
                + " (error " + api.lorbezoAPILastErrorCode() + ": " + api.lorbezoAPILastErrorString() + ")");
        System.out.println("hwinfo_getDeviceModel: " + api.hwinfo_getDeviceModel());
        System.out.println("netctrl_getCurrentNetworkType: " + api.netctrl_getCurrentNetworkType());
        api.lorbezoAPIUnregister();
    }
}
