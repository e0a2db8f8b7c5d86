/*
 * Exercises hardware control through LorbezoAPI. The UART and RS-485 tests run over a socat
 * pseudo-terminal pair: the API opens one end while the test reads and writes the other, and
 * receive tasks are counted by the log line each one prints when cancelled. The GPIO, I2C, SPI and
 * CAN tests check that calls fail before open or export and after close, and that written data
 * comes back. One check runs a root command with long output on its own thread, so a blocked pipe
 * shows up as a timeout rather than a hang.
 */
package com.lorbezo.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorbezo.API.util.CanResponseBean;
import com.lorbezo.API.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** UART, GPIO, I2C, SPI, CAN and RS-485 through LorbezoAPI, on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HWControlTest {

    // A serial cable: a socat pty pair, its two ends linked at dir/ttyA and dir/ttyB
    private static Process cable(File dir) throws Exception {
        // socat must be on the PATH; its two raw, non-echoing ptys are reached through symlinks in
        // dir, which appear only a moment after the process starts.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/ttyA",
                "pty,raw,echo=0,link=" + dir + "/ttyB").start();
        // Polls for both links every 10 ms, at most 200 times (about two seconds); if they never
        // appear the method still returns, and the later open fails.
        for (int i = 0; i < 200 && !(new File(dir, "ttyA").exists() && new File(dir, "ttyB").exists()); i++) {
            Thread.sleep(10);
        }
        return socat;
    }

    private static long receiveTasksEnded() {
        // Counts every receive-task cancel message logged so far, so the checks below compare
        // running totals.
        return ShadowLog.getLogsForTag(Util.TAG).stream()
                .filter(item -> item.msg.equals("UartControl ReceiveThread onCanceled")).count();
    }

    @Test
    public void uartSendsAndReceivesOverACable() throws Exception {
        LorbezoAPI api = Host.createApi();
        File dir = Files.createTempDirectory("uart").toFile();
        Process socat = cable(dir);
        try (FileInputStream otherIn = new FileInputStream(dir + "/ttyB");
             FileOutputStream otherOut = new FileOutputStream(dir + "/ttyB")) {
            String port = dir + "/ttyA";
            assertTrue(api.hwctrl_uartOpen(port, 115200, 8, 1, 0, 0, 1, 0));
            assertTrue(api.hwctrl_uartOpened(port));

            api.hwctrl_uartSend(port, "OPEN 3\r\n".getBytes());
            byte[] got = new byte[8];
            // read may return fewer bytes than asked for, so it loops until all 8 have arrived.
            for (int n = 0; n < 8; ) n += otherIn.read(got, n, 8 - n);
            assertEquals("OPEN 3\r\n", new String(got));

            ByteArrayOutputStream received = new ByteArrayOutputStream();
            List<String> nodes = new CopyOnWriteArrayList<>();
            api.hwctrl_uartReceiveDelayMillis(port, 10);
            // The test only sleeps while waiting, so deliveries must come from a thread other than
            // the main looper; each one carries the bytes and the port they came from.
            api.hwctrl_uartReceive(port, bean -> {
                received.write(bean.mReceiveData, 0, bean.mReceiveData.length);
                nodes.add(bean.mNode);
            });
            otherOut.write("DOOR 3 OPEN".getBytes());
            // Waits up to 300 × 10 ms, about three seconds, for all 11 bytes, which may arrive
            // over several deliveries.
            for (int i = 0; i < 300 && received.size() < 11; i++) Thread.sleep(10);
            assertEquals("DOOR 3 OPEN", received.toString());
            assertEquals(port, nodes.get(0));

            api.hwctrl_uartReceiveStop(port);
            otherOut.write("LATE".getBytes());
            // After stop, bytes written to the other end must not reach the old callback within
            // 100 ms.
            Thread.sleep(100);
            assertEquals("DOOR 3 OPEN", received.toString());

            // A replaced receive task ends with the stopped one, and a running one ends on close
            api.hwctrl_uartReceive(port, bean -> { });
            api.hwctrl_uartReceive(port, bean -> { });
            api.hwctrl_uartReceiveStop(port);
            // Three cancels in all: the first stopped task, the task replaced by the second
            // receive, and that second task stopped here.
            Host.idleUntil(() -> receiveTasksEnded() == 3);
            api.hwctrl_uartReceive(port, bean -> { });
            api.hwctrl_uartClose(port);
            // Closing the port also cancels its running receive task, which makes four.
            Host.idleUntil(() -> receiveTasksEnded() == 4);
            assertFalse(api.hwctrl_uartOpened(port));
        } finally {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void uartRefusesWhatIsNoSerialPort() throws Exception {
        LorbezoAPI api = Host.createApi();
        File plain = File.createTempFile("not-a-tty", "");
        // Neither a regular file nor a missing device node opens as a serial port.
        assertFalse(api.hwctrl_uartOpen(plain.getPath(), 115200, 8, 1, 0, 0, 1, 0));
        assertFalse(api.hwctrl_uartOpen("/dev/ttyNONE", 115200, 8, 1, 0, 0, 1, 0));
        assertFalse(api.hwctrl_uartOpened(plain.getPath()));

        // The device list is the /dev entries of the serial drivers in /proc/tty/drivers
        List<String> expected = new ArrayList<>();
        // Builds the expected list the way the API must: for each driver line whose last field is
        // serial, take the /dev entries starting with the fourth field from the end. For example,
        // "serial /dev/ttyS 4 64-111 serial" gives /dev/ttyS, which matches /dev/ttyS0.
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] w = line.split(" +");
            if (w.length >= 5 && w[w.length - 1].equals("serial")) {
                for (File f : new File("/dev").listFiles()) {
                    if (f.getPath().startsWith(w[w.length - 4])) expected.add(f.getPath());
                }
            }
        }
        assertEquals(expected, api.hwctrl_uartAvailableDevices());
    }

    @Test
    public void gpioFollowsTheSysfsRulesAndInterrupts() {
        LorbezoAPI api = Host.createApi();
        // Pin 0 is refused, and pin 17 exports once while a second export fails, as in sysfs.
        assertFalse(api.hwctrl_gpioExport(0));
        assertTrue(api.hwctrl_gpioExport(17));
        assertFalse(api.hwctrl_gpioExport(17));
        assertTrue(api.hwctrl_gpioDirection(17, "out"));
        assertTrue(api.hwctrl_gpioWrite(17, 1));
        assertEquals(1, api.hwctrl_gpioRead(17));
        assertTrue(api.hwctrl_gpioSetEdge(17, "rising"));
        // An edge name sysfs does not know is refused, and the edge stays rising.
        assertFalse(api.hwctrl_gpioSetEdge(17, "up"));
        assertEquals("rising", api.hwctrl_gpioGetEdge(17));

        List<String> events = new ArrayList<>();
        // The listener gets a running count and an ISO-8601 UTC timestamp with milliseconds; the
        // events are checked right after the writes with no waiting.
        assertTrue(api.hwctrl_gpioStartInterrupt(17, 1000,
                (count, ms, iso) -> events.add(count + " " + iso)));
        api.hwctrl_gpioWrite(17, 0);   // falling: no event
        api.hwctrl_gpioWrite(17, 1);   // rising
        api.hwctrl_gpioWrite(17, 1);   // no change
        api.hwctrl_gpioWrite(17, 0);
        api.hwctrl_gpioWrite(17, 1);
        api.hwctrl_gpioStopInterrupt(17);
        api.hwctrl_gpioWrite(17, 0);
        api.hwctrl_gpioWrite(17, 1);
        // While armed, only 0→1 transitions count, which gives two rising edges; the repeated 1
        // and the writes after stop add nothing.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).matches("1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertTrue(events.get(1).startsWith("2 "));

        assertTrue(api.hwctrl_gpioDirection(17, "in"));
        // A pin set to input refuses writes, and after unexport a read gives -1.
        assertFalse(api.hwctrl_gpioWrite(17, 0));
        assertTrue(api.hwctrl_gpioUnExport(17));
        assertFalse(api.hwctrl_gpioUnExport(17));
        assertEquals(-1, api.hwctrl_gpioRead(17));
    }

    @Test
    public void i2cRegistersReadBackWhatWasWritten() {
        LorbezoAPI api = Host.createApi();
        assertFalse(api.hwctrl_i2cOpen("/dev/spidev0.0"));
        // A SPI device path is refused as an I2C bus, and a write with no bus open returns -1.
        assertEquals(-1, api.hwctrl_i2cWrite(0x50, 0x10, new byte[] {1}));
        assertTrue(api.hwctrl_i2cOpen("/dev/i2c-1"));
        assertEquals(3, api.hwctrl_i2cWrite(0x50, 0x10, new byte[] {7, 8, 9}));
        // Reading 5 bytes from 0x0f spans one unwritten register on each side of the three written
        // at 0x10: 0x0f gives 0, 0x10 to 0x12 give 7, 8, 9, and 0x13 gives 0.
        assertArrayEquals(new byte[] {0, 7, 8, 9, 0}, api.hwctrl_i2cRead(0x50, 0x0f, 5));
        api.hwctrl_i2cClose();
        // After close, reads return null rather than an empty array.
        assertNull(api.hwctrl_i2cRead(0x50, 0x10, 3));
    }

    @Test
    public void spiTransferReturnsWhatItSent() {
        LorbezoAPI api = Host.createApi();
        assertFalse(api.hwctrl_spiOpen("/dev/i2c-1", 0, 1000000, 8));
        assertTrue(api.hwctrl_spiOpen("/dev/spidev1.0", 0, 1000000, 8));
        byte[] frame = {(byte) 0x9f, 1, 2, 3};
        // A transfer returns exactly the bytes sent, and a read after a write returns the written
        // bytes.
        assertArrayEquals(frame, api.hwctrl_spiTransfer(frame, 0, 1000000, 8, 4));
        assertEquals(2, api.hwctrl_spiWrite(new byte[] {5, 6}));
        assertArrayEquals(new byte[] {5, 6}, api.hwctrl_spiRead(2));
        api.hwctrl_spiClose();
        assertNull(api.hwctrl_spiRead(2));
    }

    @Test
    public void canFramesComeBackOnTheOpenLink() throws Exception {
        LorbezoAPI api = Host.createApi();
        assertFalse(api.hwctrl_canOpen("vcan9", 500000));
        assertTrue(api.hwctrl_canOpen("can0", 500000));
        assertTrue(api.hwctrl_canSend(0x123, new byte[] {1, 2, 3}));
        assertTrue(api.hwctrl_canSend(0x7ff, new byte[] {4}));
        // Frames come back one per call in send order, and null means none is left.
        CanResponseBean first = api.hwctrl_canReceive();
        assertEquals(0x123, first.getCanid());
        assertEquals(3, first.getDataLen());
        assertArrayEquals(new byte[] {1, 2, 3}, first.getData());
        assertEquals(0x7ff, api.hwctrl_canReceive().getCanid());
        assertNull(api.hwctrl_canReceive());
        api.hwctrl_canClose("can0");
        // Sending after the link is closed fails.
        assertFalse(api.hwctrl_canSend(0x123, new byte[] {1}));

        assertTrue(api.hwctrl_canOpen("can1", 500000, 2000000));
        api.hwctrl_canClose("can1");

        // The link commands run through a shell whose output may be longer than a pipe holds
        Future<Integer> longOutput = Executors.newSingleThreadExecutor()
                .submit(() -> Util.retRootCommand("seq 100000"));
        assertEquals(0, (int) longOutput.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void rs485DoorBoardsOpenAndReadDoors() throws Exception {
        LorbezoAPI api = Host.createApi();
        // Before init, reading a door gives -1.
        assertEquals(-1, api.afcctrl_uart485ReadDoor(1, 3));
        File dir = Files.createTempDirectory("rs485").toFile();
        Process socat = cable(dir);
        try {
            assertTrue(api.afcctrl_uart485Init(dir + "/ttyA", new int[] {9600}));
            // Door 3 reads 0 until the open command succeeds, then reads 1.
            assertEquals(0, api.afcctrl_uart485ReadDoor(1, 3));
            assertTrue(api.afcctrl_uart485OpenDoor(1, 3));
            assertEquals(1, api.afcctrl_uart485ReadDoor(1, 3));
            api.afcctrl_uart485Close();
            // After close, opening another door fails.
            assertFalse(api.afcctrl_uart485OpenDoor(1, 4));
        } finally {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
