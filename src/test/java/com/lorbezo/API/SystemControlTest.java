/*
 * Drives the system-control calls of LorbezoAPI and reads their effects back. Power calls are
 * checked in the log from Host.serviceLog. Serial number and MAC are checked by reading back after
 * a write. Install, uninstall and setTime are checked through their result callbacks. Timed power
 * is checked through the "lorbezoAPI" log tag and the get methods. Each test makes its own API
 * with Host.createApi. Asynchronous answers land in Boolean array slots that the lambdas fill, and
 * Host.idleUntil is given the slot being non-null before the assertions run.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Power, serial number, MAC, install, time and timed power through LorbezoAPI on a listed board. */
@RunWith(RobolectricTestRunner.class)
public class SystemControlTest {

    @Test
    public void powerCallsReachTheBoardService() throws Exception {
        LorbezoAPI api = Host.createApi();
        api.sysctrl_poweroff();
        api.sysctrl_reboot();
        api.sysctrl_factoryReset();
        List<String> log = Host.serviceLog();
        // Only the last three entries are compared, so earlier entries in the log do not matter,
        // but the order must be exactly poweroff, reboot, factoryReset.
        assertEquals(List.of("poweroff", "reboot", "factoryReset"), log.subList(log.size() - 3, log.size()));
    }

    @Test
    public void serialNumberAndMacAreReadBackAfterAWrite() {
        LorbezoAPI api = Host.createApi();
        assertEquals(0, api.sysctrl_writeSN("BOARD-0042"));
        assertEquals("BOARD-0042", api.sysctrl_readSN());
        assertEquals(0, api.sysctrl_writeMAC("00:11:22:AA:BB:CC"));
        assertEquals("00:11:22:AA:BB:CC", api.sysctrl_readMAC());

        // A MAC with three of six octets must give a nonzero code and leave the stored MAC as it
        // was.
        assertNotEquals(0, api.sysctrl_writeMAC("00:11:22"));
        assertEquals("00:11:22:AA:BB:CC", api.sysctrl_readMAC());
        // writeURLMAC is shown to work only by the read no longer matching the MAC written above.
        assertEquals(0, api.sysctrl_writeURLMAC());
        assertNotEquals("00:11:22:AA:BB:CC", api.sysctrl_readMAC());
    }

    @Test
    public void silentInstallAndUninstallAnswerThroughTheirCallbacks() throws Exception {
        LorbezoAPI api = Host.createApi();
        File apk = File.createTempFile("door", ".apk");
        // Slot 0 takes the answer for an existing file and slot 1 the answer for a path that does
        // not exist; null means no answer yet.
        Boolean[] installed = {null, null};
        api.sysctrl_silenceInstall(apk.getPath(), ok -> installed[0] = ok);
        Host.idleUntil(() -> installed[0] != null);
        api.sysctrl_silenceInstall(apk.getPath() + ".missing", ok -> installed[1] = ok);
        Host.idleUntil(() -> installed[1] != null);
        assertTrue(installed[0]);
        assertFalse(installed[1]);
        // A follow-up install made from inside a callback gets its own answer
        Boolean[] followUp = {null};
        // The outer answer is ignored and only the inner callback fills followUp, so the test
        // passes only if the nested call's result reaches the inner callback.
        api.sysctrl_silenceInstall(apk.getPath(),
                ok -> api.sysctrl_silenceInstall(apk.getPath(), again -> followUp[0] = again));
        Host.idleUntil(() -> followUp[0] != null);
        assertTrue(followUp[0]);

        PackageInfo door = new PackageInfo();
        door.packageName = "com.example.door";
        // Registering the package with the shadow PackageManager gives the uninstall an installed
        // package to find.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(door);
        Boolean[] removed = {null, null};
        api.sysctrl_silenceUninstall("com.example.door", ok -> removed[0] = ok);
        Host.idleUntil(() -> removed[0] != null);
        assertTrue(removed[0]);
        // A package that is not installed never reaches the service (3005): no answer comes
        api.sysctrl_silenceUninstall("com.example.absent", ok -> removed[1] = ok);
        // With no answer expected there is nothing to wait on, so a fixed sleep plus one idle pass
        // gives a late callback time to arrive before the slot is checked for null.
        Thread.sleep(100);
        Host.idle();
        assertNull(removed[1]);
        // The service log is checked as well, so the test fails if the name reached the service
        // even though no callback fired.
        assertFalse(String.join("\n", Host.serviceLog()).contains("com.example.absent"));

        // Unregistered, the API hears no more results
        api.lorbezoAPIUnregister();
        Boolean[] late = {null};
        api.sysctrl_silenceInstall(apk.getPath(), ok -> late[0] = ok);
        Thread.sleep(100);
        Host.idle();
        assertNull(late[0]);
    }

    @Test
    public void setTimeSetsAndroidsClock() throws Exception {
        LorbezoAPI api = Host.createApi();
        long time = 1797465600000L;  // 2026-12-17
        Boolean[] set = {null};
        api.sysctrl_setTime(time, ok -> set[0] = ok);
        Host.idleUntil(() -> set[0] != null);
        assertTrue(set[0]);
        // ShadowSystem.currentTimeMillis reads Robolectric's clock, so equality shows that the
        // exact value passed to setTime was applied.
        assertEquals(time, ShadowSystem.currentTimeMillis());
    }

    @Test
    public void alarmTimesAreReadBackAndMinusOneDisarms() {
        LorbezoAPI api = Host.createApi();
        // A zone on summer time today: one of the two always is
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        if (!zone.inDaylightTime(new Date())) zone = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone saved = TimeZone.getDefault();
        // The zone is the default only while the alarm is set; finally restores the old default so
        // later tests are not affected.
        TimeZone.setDefault(zone);
        try {
            assertTrue(api.sysctrl_setAlarmPowerOnTime(7, 5));
        } finally {
            TimeZone.setDefault(saved);
        }
        // The RTC keeps UTC: it gets the next 07:05 there in UTC
        Calendar next = Calendar.getInstance(zone);
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 5);
        next.set(Calendar.SECOND, 0);
        // If 07:05 has already passed today in that zone, the expected alarm moves to tomorrow; at
        // 09:00 local, for example, the day advances by one.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_MONTH, 1);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(next.getTimeInMillis());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lorbezoAPI")) logged.add(item.msg);
        // The expected line uses the UTC fields of that instant. In Berlin on summer time (UTC+2),
        // 07:05 gives hour=5 minute=5. In Sydney on summer time (UTC+11), it gives hour=20 on the
        // previous UTC day.
        assertTrue(logged.toString(), logged.contains("Set RTC AlarmTime:day=" + utc.get(Calendar.DAY_OF_MONTH)
                + " hour=" + utc.get(Calendar.HOUR_OF_DAY) + " minute=" + utc.get(Calendar.MINUTE)));
        // Hour and minute are joined by a colon without zero padding, so 7 and 5 read back as
        // "7:5".
        assertEquals("7:5", api.sysctrl_getAlarmPowerOnTime());
        assertTrue(api.sysctrl_setAlarmPowerOffTime(22, 30));
        assertEquals("22:30", api.sysctrl_getAlarmPowerOffTime());
        // -1, -1 is accepted and reads back unchanged as "-1:-1".
        assertTrue(api.sysctrl_setAlarmPowerOnTime(-1, -1));
        assertEquals("-1:-1", api.sysctrl_getAlarmPowerOnTime());
    }
}
