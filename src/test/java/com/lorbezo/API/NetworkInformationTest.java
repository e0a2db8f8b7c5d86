/*
 * Checks the network queries of LorbezoAPI against Robolectric's TelephonyManager shadow and
 * against the /sys/class/net address files of the machine running the test. Before any IMEI is
 * set, the IMEI query must fail with 4004. After the shadow is given an IMEI and a line number,
 * those values must come back and the error code must drop to 0.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Network information through LorbezoAPI on a listed board. One test: the service stand-in reads the
 * TelephonyManager of the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkInformationTest {

    // The MAC that this machine gives the interface, or the error where it has none
    private static void assertMac(String iface, String mac, int missing, LorbezoAPI api) throws Exception {
        // The expected MAC comes from the kernel's sysfs file for the interface, so the test
        // follows whatever machine runs it.
        Path address = Paths.get("/sys/class/net/" + iface + "/address");
        if (Files.exists(address)) {
            // The file's text is trimmed of its newline and upper-cased, so the API must answer in
            // upper case.
            assertEquals(Files.readString(address).trim().toUpperCase(), mac);
            assertEquals(0, api.lorbezoAPILastErrorCode());
        } else {
            // With no such interface the API must give null and set the given code: 4001 for eth0
            // and 4002 for wlan0 below.
            assertNull(mac);
            assertEquals(missing, api.lorbezoAPILastErrorCode());
        }
    }

    @Test
    public void networkInformationAndItsErrors() throws Exception {
        LorbezoAPI api = Host.createApi();
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        assertNull(api.netctrl_getIMEIInfo());
        assertEquals(4004, api.lorbezoAPILastErrorCode());
        assertEquals(ErrorMsg.NetworkControl_STR_GETIMEIINFO_NO_MOBILE_MODULE, api.lorbezoAPILastErrorString());
        shadowOf(tm).setImei("860000000000017");
        shadowOf(tm).setLine1Number("+8613800000000");
        assertEquals("860000000000017", api.netctrl_getIMEIInfo());
        // A successful query resets the last error code, so the 4004 from above does not stick.
        assertEquals(0, api.lorbezoAPILastErrorCode());
        assertEquals("+8613800000000", api.netctrl_getMobilePhoneNumber());

        assertMac("eth0", api.netctrl_getEthMacAddress(), 4001, api);
        assertMac("wlan0", api.netctrl_getWifiMacAddress(), 4002, api);
    }
}
