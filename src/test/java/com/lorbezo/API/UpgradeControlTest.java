/*
 * Runs the OTA path of LorbezoAPI in order: check against a manifest URL, download from a local
 * FileServer, cancel, then install. The install's service call is read from the last service log
 * line. DownloadUpgradeCallback events are recorded as strings in a CopyOnWriteArrayList, so the
 * test can read the list while callbacks add to it.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbezo.API.callback.DownloadUpgradeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OTA upgrade against a server on this machine. The check answers a fixed update (its size and MD5); the
 * server here serves 1 MiB an answer, so the download resumes with Range, retries and fails.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeControlTest {

    private static DownloadUpgradeCallback recorder(List<String> events) {
        return new DownloadUpgradeCallback() {
            public void onProgress(int progress) { events.add("progress " + progress); }
            public void onSuccess(String path) { events.add("success " + path); }
            public void onFailed() { events.add("failed"); }
            public void onCancel() { events.add("cancel"); }
        };
    }

    @Test
    public void checkDownloadAndCancel() throws Exception {
        LorbezoAPI api = Host.createApi();
        // 316904164 is the size the check reports, so every requested range ends at 316904163,
        // which is the size minus one.
        FileServer server = new FileServer(316904164L, 1 << 20);
        try {
            Boolean[] upgrade = {null};
            api.sysctrl_upgradeCheck("http://update-server.example:8070/manifest", ok -> upgrade[0] = ok);
            Host.idleUntil(() -> upgrade[0] != null);
            assertTrue(upgrade[0]);

            List<String> events = new CopyOnWriteArrayList<>();
            api.sysctrl_upgradeDownload("", recorder(events));
            Host.idleUntil(() -> events.contains("failed"));
            // each retry reports its progress again from 0
            assertEquals("failed", events.get(events.size() - 1));
            // The events are compared as a set, so repeats from the retries do not matter, but no
            // progress other than 1 and 2 and no success or cancel may appear.
            assertEquals(Set.of("progress 1", "progress 2", "failed"), new HashSet<>(events));
            // There are eight requests, each resuming 1 MiB further on, so the eighth starts at 7
            // × 1048576 = 7340032.
            assertEquals(8, server.ranges.size());
            assertEquals("bytes=0-316904163", server.ranges.get(0));
            assertEquals("bytes=7340032-316904163", server.ranges.get(7));

            events.clear();
            server.slow = true;
            api.sysctrl_upgradeDownload("", recorder(events));
            // The ninth range request is the first of this second download; cancelling once it
            // arrives must leave cancel as the only event.
            Host.idleUntil(() -> server.ranges.size() == 9);
            api.sysctrl_upgradeDownloadCancel();
            Host.idleUntil(() -> events.contains("cancel"));
            assertEquals(List.of("cancel"), events);

            api.sysctrl_upgradeInstall("/data/media/0/update_lorbezo.zip");
            List<String> log = Host.serviceLog();
            // Install must reach the service as installUpdateZip with the same path unchanged.
            assertEquals("installUpdateZip /data/media/0/update_lorbezo.zip", log.get(log.size() - 1));
        } finally {
            // The server is stopped in finally so a failing assertion does not leave it running.
            server.stop();
        }
    }
}
