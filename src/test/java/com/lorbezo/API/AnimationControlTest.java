/*
 * Tests the boot animation download end to end. A local FileServer serves a 300000-byte file at
 * update-server.example, the API downloads it, and a recording callback collects progress,
 * success, failure and cancel events in order. The test runs the main looper until a non-progress
 * event arrives, then checks the saved file's size, sampled bytes and permissions, and finally
 * that a 404 ends in a single failure event.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbezo.API.callback.DownloadAnimationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Boot animation download from a server on this machine into the board's /data/local (made by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class AnimationControlTest {

    @Test
    public void bootAnimationIsDownloadedWholeOrFails() throws Exception {
        LorbezoAPI api = Host.createApi();
        // A chunk of Integer.MAX_VALUE means even a ranged request gets the whole rest of the file
        // in one answer.
        FileServer server = new FileServer(300000, Integer.MAX_VALUE);
        try {
            List<String> events = new CopyOnWriteArrayList<>();
            DownloadAnimationCallback recorder = new DownloadAnimationCallback() {
                public void onProgress(int progress) { events.add("progress"); }
                public void onSuccess(String path) { events.add("success " + path); }
                public void onFailed() { events.add("failed"); }
                public void onCancel() { events.add("cancel"); }
            };
            api.sysctrl_bootanimationDownload("http://update-server.example:8070/bootanimation.zip", recorder);
            // Progress events can keep arriving, so the wait ends only when the last recorded
            // event is something other than progress.
            Host.idleUntil(() -> events.size() > 0 && !events.get(events.size() - 1).equals("progress"));
            assertEquals("success /data/local/bootanimation.zip", events.get(events.size() - 1));
            assertTrue(events.contains("progress"));
            Path zip = Paths.get("/data/local/bootanimation.zip");
            byte[] data = Files.readAllBytes(zip);
            assertEquals(300000, data.length);
            // Samples every 997th byte against the server's i % 251 pattern; byte 997, for
            // example, must equal 997 % 251 = 244 cast to a byte.
            for (int i = 0; i < data.length; i += 997) assertEquals(FileServer.at(i), data[i]);
            // The saved zip must be readable by everyone and writable only by its owner.
            assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(zip)));

            events.clear();
            api.sysctrl_bootanimationDownload("http://update-server.example:8070/missing", recorder);
            Host.idleUntil(() -> events.size() > 0);
            // A 404 yields exactly one failure event, with no progress before it.
            assertEquals(List.of("failed"), events);
        } finally {
            server.stop();
        }
    }
}
