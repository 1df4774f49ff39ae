/*
 * Drives PosFirmwareUpdate over a USB connection to a simulated printer that records every byte
 * written to it and answers each write with the next queued reply. Each test queues the echoes it
 * wants and runs an update through update(), which writes the firmware to a temporary file and
 * collects every progress code until a negative one ends the run. The tests then check the codes
 * and the bytes the printer got. The last test asks for the firmware version with an answer queued
 * in XOR-coded form.
 */
package net.posprinter.esc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examples.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSPrinterTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UsbPrinterStandIn;

/** Firmware updates on a stand-in USB printer. */
@RunWith(RobolectricTestRunner.class)
public class PosFirmwareUpdateTest {
    private static final String NAME = "/dev/bus/usb/001/002";

    private UsbPrinterStandIn.Printer device;
    private IDeviceConnection connection;

    @Before
    public void setUp() {
        // The printer is attached with permission already given and is registered under NAME,
        // which the shadowed UsbDeviceConnection uses to find it.
        device = UsbPrinterStandIn.attach(RuntimeEnvironment.getApplication(), NAME, 0x1fc9, 0x2016, true);
        connection = POSPrinterTest.connect(device);
    }

    private List<Integer> update(byte[] firmware) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), firmware);
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Only a negative code counts the latch down, so this helper suits only runs that end in
        // an error or failure; a run that reports progress alone leaves the latch up and fails the
        // assertTrue.
        CountDownLatch done = new CountDownLatch(1);
        new PosFirmwareUpdate(connection, file.getPath(), code -> {
            progress.add(code);
            if (code < 0) {
                done.countDown();
            }
        }).startUpdate();
        assertTrue(PluginHost.await(done, 10000));
        return progress;
    }

    @Test
    public void refusesAShortFileAndAHeadThePrinterDoesNotEcho() throws Exception {
        // The short file ends the run before any progress is reported, while the longer one
        // reports 0 and fails only after its head goes out unanswered, as no reply is queued.
        assertEquals(List.of(PosFirmwareUpdate.UPDATE_FMW_ERROR), update(new byte[12]));
        byte[] firmware = "HEADLENGTH-AND-THE-FIRMWARE-ITSELF".getBytes();
        assertEquals(List.of(0, PosFirmwareUpdate.UPDATE_FMW_ERROR), update(firmware));
        // received() holds the bytes of both runs, so these leading bytes also show that the first
        // run wrote nothing.
        assertTrue(new String(device.received()).startsWith("HEAD"));
    }

    @Test
    public void sendsHeadAndLengthThatThePrinterEchoes() throws Exception {
        byte[] firmware = "HEADLENGthe-firmware-of-32-bytes".getBytes();
        // Each write moves the next queued reply into the readable queue, so these replies echo
        // the writes in order; nothing is written after LENG, so the third reply stays queued.
        device.reply("HEAD".getBytes());
        device.reply("LENG".getBytes());
        device.reply("ytes".getBytes());
        // 4 and then 8 of the 32 + 8 bytes are through; the first chunk is the hidden empty
        // command, which writes nothing, so the update stops there
        assertEquals(List.of(0, 10, 20, PosFirmwareUpdate.UPDATE_FAIL), update(firmware));
        assertEquals("HEADLENG", new String(device.received()));
    }

    @Test
    public void readsTheBuildOfTheFirmware() throws Exception {
        byte[] answer = "Loader,BuildData:20240131,".getBytes();
        for (int i = 0; i < answer.length; i++) {
            // The test expects the version query to undo this XOR with 0x13 and return the field
            // between BuildData: and the next comma.
            answer[i] ^= 0x13;
        }
        // Queued before any write, so it answers the first command the query sends.
        device.reply(answer);
        // The path names no file, so this test expects the version query to use only the
        // connection.
        PosFirmwareUpdate update = new PosFirmwareUpdate(connection, "unused", code -> { });
        String build = POSPrinterTest.<String>await(version -> update.getGd427PrinterVersion(version::accept));
        assertEquals("20240131", build);
    }
}
