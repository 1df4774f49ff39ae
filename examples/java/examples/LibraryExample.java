/*
 * Runs the printer library end to end under Robolectric. Two USB devices are attached through
 * UsbPrinterStandIn, and each gets its own USB connection. A receipt is built and its status
 * queried through POSPrinter, then a label is built and printed through TSPLPrinter. Finally the
 * bytes each device received are printed as hex.
 */
package examples;

import android.app.Application;
import android.graphics.BitmapFactory;

import java.util.concurrent.CountDownLatch;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;
import net.posprinter.TSPLPrinter;
import net.posprinter.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UsbPrinterStandIn;

/**
 * The printer library's example, on two stand-in USB printers: a receipt and its status with
 * POSPrinter, a label with TSPLPrinter. Run it with {@code mvn -B test -Dtest=LibraryExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbPrinterStandIn.Printer receiptPrinter = UsbPrinterStandIn.attach(app, "/dev/bus/usb/001/002", 0x1fc9, 0x2016, true);
        UsbPrinterStandIn.Printer labelPrinter = UsbPrinterStandIn.attach(app, "/dev/bus/usb/001/003", 0x1fc9, 0x2017, true);
        // Must come before createDevice, which hands the context stored here to UsbConnection;
        // without it connectSync would call getSystemService on a null context.
        POSConnect.init(app);

        IDeviceConnection receiptConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        // connectSync runs on this thread and picks the device by its name. The lambda hears
        // CONNECT_SUCCESS or CONNECT_FAIL posted to the main thread, so it prints only once the
        // main Looper is idled later, in await.
        receiptConnection.connectSync("/dev/bus/usb/001/002",
                (code, info, msg) -> System.out.println("receipt printer: " + code + " " + msg));
        POSPrinter receipt = new POSPrinter(receiptConnection);
        receipt.initializePrinter()
                .printText("RECEIPT\n", 1, 0x01, 0x11)
                .printString("Coffee        3.50\n")
                .printBarCode("012345678905", 0, 2, 60, 1)
                .printQRCode("https://example.com/r/1", 6, 1)
                .printBitmap(BitmapFactory.decodeFile("examples/logo.png"), 1, 64)
                .cutPaper();
        // the receipt printer answers both status queries: online, paper present
        receiptPrinter.reply(new byte[]{0x12});
        receiptPrinter.reply(new byte[]{0x12});
        // printerStatus answers through a callback, so the latch lets this thread wait for it.
        CountDownLatch status = new CountDownLatch(1);
        receipt.printerStatus(code -> {
            System.out.println("receipt printer status: " + code);
            status.countDown();
        });
        // await idles the main Looper while it waits, so callbacks posted through
        // POSConnect.mainThreadExecutor can run; blocking on the latch alone would keep them
        // queued. Its false result after 15 s is ignored, so the test goes on either way.
        PluginHost.await(status, 15000);

        IDeviceConnection labelConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        // A null listener is allowed here; notifyStatus then drops every status of this
        // connection.
        labelConnection.connectSync("/dev/bus/usb/001/003", null);
        TSPLPrinter label = new TSPLPrinter(labelConnection);
        label.sizeMm(40, 30).gapMm(2, 0).cls()
                .text(20, 20, "TSS24.BF2", "LABEL 1")
                .barcode(20, 60, "128", 60, "A-0001");
        CountDownLatch printed = new CountDownLatch(1);
        label.printWithResponse(1, 5000, code -> {
            System.out.println("label printed, response: " + code);
            printed.countDown();
        });
        PluginHost.await(printed, 15000);

        // Printed only after both waits, once the status and label calls have answered or timed
        // out.
        System.out.println("receipt printer received: " + ByteUtils.bytesToHex(receiptPrinter.received()));
        System.out.println("label printer received: " + ByteUtils.bytesToHex(labelPrinter.received()));
    }
}
