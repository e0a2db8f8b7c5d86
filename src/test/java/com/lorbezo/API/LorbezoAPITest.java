/*
 * Creates the API with an unlisted board model and checks what still works there: the version
 * string and one shared instance. Each guarded call then returns its refusal value and records
 * error 1, while asynchronous calls never answer.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lorbezo.API.log.LogCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creating the API, its version and the device check, on a board that the licence check does not list. */
@RunWith(RobolectricTestRunner.class)
public class LorbezoAPITest {

    @Test
    public void createsOneApiAndReportsItsVersion() {
        LorbezoAPI api = Host.createApi("Pixel 8");
        assertEquals("1.4-7537b49", api.lorbezoAPIVersion());
        // A second create returns the same object, even after the service is registered again.
        assertSame(api, Host.createApi("Pixel 8"));
    }

    @Test
    public void everyControlRefusesAnUnlistedBoard() throws Exception {
        LorbezoAPI api = Host.createApi("Pixel 8");
        // Each refused getter returns its own default: null, an empty serial, false, or 0x0 for
        // the resolution.
        assertNull(api.netctrl_getEthMacAddress());
        assertEquals(1, api.lorbezoAPILastErrorCode());
        assertEquals("Authentified failed!", api.lorbezoAPILastErrorString());
        assertNull(api.hwinfo_getDeviceModel());
        assertEquals("", api.sysctrl_readSN());
        assertFalse(api.sysctrl_setAlarmPowerOffTime(7, 5));
        assertFalse(api.hwctrl_gpioExport(5));
        assertEquals("0x0", api.dispctrl_getResolution());

        boolean[] answered = {false};
        api.sysctrl_upgradeCheck("", isUpgrade -> answered[0] = true);
        api.logctrl_setControlCmd(LogCommand.SET_MAKE_NEW_LOG_TAR, path -> answered[0] = true);
        // Gives any worker time to finish and then runs the main looper, so a late callback would
        // already have been delivered before the check.
        Thread.sleep(100);
        Host.idle();
        assertFalse(answered[0]);
    }
}
