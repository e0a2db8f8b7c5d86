package com.lorbezo.API;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.norco.NorcoManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests, as a board's app would have it: a listed board model, the board's
 * system service (one NorcoManager stand-in for the whole JVM, since LorbezoAPI keeps the first),
 * then LorbezoAPI itself. Surefire gives each test class its own JVM.
 */
final class Host {
    private static NorcoManager manager;

    static LorbezoAPI createApi(String model) {
        Application app = RuntimeEnvironment.getApplication();
        if (manager == null) {
            manager = new NorcoManager(app);
        }
        shadowOf(app).setSystemService("lorbezo", manager);
        ShadowBuild.setModel(model);
        LorbezoAPI api = LorbezoAPI.lorbezoAPICreate(app);
        api.lorbezoAPIRegister();
        return api;
    }

    static LorbezoAPI createApi() {
        return createApi("3530");
    }

    /** Runs what waits on the main looper, where service and task results arrive. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The lines that the service stand-in recorded (the board's power, network and log calls). */
    static List<String> serviceLog() throws IOException {
        return Files.readAllLines(new File(System.getenv("LORBEZO_BOARD_STATE"), "service.log").toPath());
    }
}
