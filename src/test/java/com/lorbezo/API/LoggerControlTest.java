/*
 * Checks two log commands: a new log archive request hands the archive's path to the callback once
 * the main looper runs, and a save-size command reaches the board's service, whose recorded log
 * must end with it.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbezo.API.log.LogCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Log control through LorbezoAPI on a listed board. */
@RunWith(RobolectricTestRunner.class)
public class LoggerControlTest {

    @Test
    public void logTarPathReachesTheCallback() throws Exception {
        LorbezoAPI api = Host.createApi();
        String[] tar = {null};
        api.logctrl_setControlCmd(LogCommand.SET_MAKE_NEW_LOG_TAR, path -> tar[0] = path);
        Host.idleUntil(() -> tar[0] != null);
        File file = new File(tar[0]);
        assertTrue(file.isFile() && file.length() > 0);

        // The size is appended to the command string, a null callback is accepted, and the
        // service's last log line must show the command with 64.
        api.logctrl_setControlCmd(LogCommand.SET_LOG_SAVE_SIZE + "64", null);
        List<String> log = Host.serviceLog();
        assertEquals("setLogControlCmd SET_LOG_SAVE_SIZE:64", log.get(log.size() - 1));
    }
}
