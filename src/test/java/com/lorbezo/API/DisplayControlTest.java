/*
 * Checks display control through LorbezoAPI. The resolution is compared with Robolectric's system
 * display metrics, bar visibility is set and read back once the main looper has delivered the
 * broadcasts, and rotation, screen mode and brightness are read back directly, with brightness
 * held under a settable maximum.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Display control. One test: the bars' broadcasts reach the receiver that the service stand-in registered
 * with the first test's application only.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayControlTest {

    @Test
    public void displaySettingsAreReadBack() throws Exception {
        LorbezoAPI api = Host.createApi();
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        assertEquals(dm.widthPixels + "x" + dm.heightPixels, api.dispctrl_getResolution());

        api.dispctrl_setStatusbar(false);
        api.dispctrl_setNavigationbar(false);
        // The bar state changes only after its broadcast is handled on the main looper, so the
        // test idles until both bars read false.
        Host.idleUntil(() -> !api.dispctrl_getStatusbar() && !api.dispctrl_getNavigationbar());
        api.dispctrl_setStatusbar(true);
        Host.idleUntil(api::dispctrl_getStatusbar);
        assertFalse(api.dispctrl_getNavigationbar());

        api.dispctrl_setRotation(true, 90);
        api.dispctrl_setRotation(false, 180);
        // The boolean selects one of two separate rotation values, so setting one leaves the other
        // and both 90 and 180 read back.
        assertEquals(90, api.dispctrl_getRotation(true));
        assertEquals(180, api.dispctrl_getRotation(false));

        api.dispctrl_setScreenMode(1);
        assertEquals(1, api.dispctrl_getScreenMode());
        api.dispctrl_setScreenBrightness(200);
        assertEquals(200, api.dispctrl_getScreenBrightness());
        api.dispctrl_setMaxScreenBrightness(120);
        // Lowering the maximum to 120 pulls the current 200 down to it, and a later request for
        // 150 is still capped at 120.
        assertEquals(120, api.dispctrl_getScreenBrightness());
        api.dispctrl_setScreenBrightness(150);
        assertEquals(120, api.dispctrl_getScreenBrightness());
        assertTrue(api.dispctrl_getStatusbar());
    }
}
