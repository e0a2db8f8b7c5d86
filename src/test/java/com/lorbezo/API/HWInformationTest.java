/*
 * Compares each hardware information getter with what Robolectric or this machine reports. Memory,
 * storage and the serial number are seeded through Robolectric shadows before the API is created.
 * CPU values are recomputed from /proc and /sys, so the test holds on any machine, and the
 * temperature check takes the branch that matches whether a thermal zone exists.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Hardware information: what Robolectric (the Android here) and this machine report, through LorbezoAPI. */
@RunWith(RobolectricTestRunner.class)
public class HWInformationTest {

    // The highest reading of a cpufreq file over the cores, 0 where this machine has none
    private static int sysfsMax(int cores, String name) throws Exception {
        int max = 0;
        for (int i = 0; i < cores; i++) {
            Path p = Paths.get("/sys/devices/system/cpu/cpu" + i + "/cpufreq/" + name);
            // A missing file leaves max unchanged, so a machine without cpufreq yields 0.
            if (Files.exists(p)) max = Math.max(max, Integer.parseInt(Files.readString(p).trim()));
        }
        return max;
    }

    @Test
    public void reportsTheBoardAndItsResources() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // That is 2 GiB total and 1 GiB available; the API reports memory in KiB, hence 2097152
        // and 1048576 below.
        mem.totalMem = 2147483648L;
        mem.availMem = 1073741824L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        // StatFs is read when the API is created: 1000 blocks of 4096 bytes, 250 available
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        ShadowBuild.setSerial("SN0042");
        LorbezoAPI api = Host.createApi("3530");

        assertEquals(Build.VERSION.RELEASE, api.hwinfo_getAndroidVersion());
        assertEquals("3530", api.hwinfo_getDeviceModel());
        assertEquals(Build.DISPLAY, api.hwinfo_getBuildNumber());
        assertEquals(Files.readString(Paths.get("/proc/version")), api.hwinfo_getKernelVersion());
        // Counts the cpuN entries with a single digit, which is the count the API must also
        // return.
        int cores = new File("/sys/devices/system/cpu/").listFiles((d, n) -> n.matches("cpu[0-9]")).length;
        assertEquals(cores, api.hwinfo_getCpuCores());
        assertEquals(sysfsMax(cores, "cpuinfo_max_freq"), api.hwinfo_getCPUMaxFreqKHz());
        assertEquals(sysfsMax(cores, "cpuinfo_min_freq"), api.hwinfo_getCPUMinFreqKHz());
        // The current frequency keeps changing, so only whether it is positive is compared.
        assertEquals(sysfsMax(cores, "scaling_cur_freq") > 0, api.hwinfo_getCPUCurFreqKHz() > 0);
        assertEquals(2097152L, api.hwinfo_getTotalMem());
        assertEquals(1048576L, api.hwinfo_getAvailMem());
        // Storage sizes are in KiB: 1000 × 4096 bytes is 4000 KiB total, and 250 × 4096 is 1000
        // KiB available.
        assertEquals(4000L, api.hwinfo_getStorageTotalSize());
        assertEquals(1000L, api.hwinfo_getStorageAvailableSize());
        assertEquals("SN0042", api.hwinfo_getSerialNum());
        // Robolectric's StorageManager has no volume list, so the volume scan fails
        assertNull(api.hwinfo_getUsbStoragePath());
        assertNull(api.hwinfo_getSdStoragePath());

        String zone;
        try {
            zone = Files.readString(Paths.get("/sys/class/thermal/thermal_zone0/temp")).trim();
        } catch (IOException e) {
            zone = "";
        }
        if (zone.isEmpty()) {
            // Without the board's thermal zone, cat prints nothing and the reading cannot be parsed
            assertThrows(NumberFormatException.class, api::hwinfo_getCPUTemp);
        } else {
            int t = Integer.parseInt(zone);
            // Zones that report millidegrees are scaled, so 45000 becomes 45; the reading moves
            // over time, so up to 2 degrees of difference is allowed.
            assertTrue(Math.abs((t > 1000 ? t / 1000 : t) - api.hwinfo_getCPUTemp()) <= 2);
        }
    }
}
