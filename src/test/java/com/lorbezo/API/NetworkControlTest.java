/*
 * Drives network control through LorbezoAPI. Airplane mode is checked in Android's global
 * settings, and Ethernet mode changes are validated before they reach the board's service, whose
 * recorded log holds the last applied call. Opening and closing take a type number that is checked
 * the same way, and error code 4014 follows each rejected argument.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Network settings through LorbezoAPI on a listed board. */
@RunWith(RobolectricTestRunner.class)
public class NetworkControlTest {

    @Test
    public void networkSettingsAreCheckedAndApplied() throws Exception {
        LorbezoAPI api = Host.createApi();
        api.netctrl_setAirplaneMode(true);
        assertEquals(1, Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON));

        // Mode 1 is accepted with every address empty.
        assertTrue(api.netctrl_setEthNetworkMode(1, "", "", "", "", "", ""));
        assertTrue(api.netctrl_setEthNetworkMode(2, "192.168.1.20", "255.255.255.0", "192.168.1.1",
                "8.8.8.8", "8.8.4.4", "1.1.1.1"));
        assertEquals(0, api.lorbezoAPILastErrorCode());
        List<String> log = Host.serviceLog();
        // The service records the mode and all six addresses in argument order.
        assertEquals("setEthNetworkMode 2 192.168.1.20 255.255.255.0 192.168.1.1 8.8.8.8 8.8.4.4 1.1.1.1",
                log.get(log.size() - 1));
        assertFalse(api.netctrl_setEthNetworkMode(2, "abc", "255.255.255.0", "192.168.1.1",
                "8.8.8.8", "8.8.4.4", "1.1.1.1"));
        assertEquals(4014, api.lorbezoAPILastErrorCode());
        // A mask octet above 255 is refused as well.
        assertFalse(api.netctrl_setEthNetworkMode(2, "192.168.1.20", "300.0.0.0", "192.168.1.1",
                "8.8.8.8", "8.8.4.4", "1.1.1.1"));
        // Mode 3 is refused, even with empty addresses.
        assertFalse(api.netctrl_setEthNetworkMode(3, "", "", "", "", "", ""));

        assertTrue(api.netctrl_openNetWork(2, "eth0"));
        assertTrue(api.netctrl_closeNetWork(1, "wlan0"));
        // Type 5 is refused, while types 2 and 1 were accepted above.
        assertFalse(api.netctrl_openNetWork(5, "eth0"));
        assertEquals(4014, api.lorbezoAPILastErrorCode());

        // Robolectric's ConnectivityManager reports a connected mobile network
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertEquals(ConnectivityManager.TYPE_MOBILE, cm.getActiveNetworkInfo().getType());
        // The API reports the mobile network as type 3.
        assertEquals(3, api.netctrl_getCurrentNetworkType());
    }
}
