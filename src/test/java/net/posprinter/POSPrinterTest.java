/*
 * Checks the exact ESC/POS bytes POSPrinter writes through a USB connection made by POSConnect,
 * and how it turns the printer's replies into status codes and info objects. setUp attaches a
 * permitted device, connects synchronously and wraps the connection. sent() hex-encodes everything
 * received so far, so later assertions in a test use endsWith or matches. Replies are queued on
 * the device before a query is made, and await blocks until the callback fires. The static helpers
 * connect, bitmap and await are shared with TSPLPrinterTest.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import examples.PluginHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.Inflater;

import net.posprinter.model.AlgorithmType;
import net.posprinter.model.PTable;
import net.posprinter.model.PrinterInfo;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.utils.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.NetPrinterStandIn;
import standins.UsbPrinterStandIn;

/** ESC/POS receipts on a stand-in USB printer. */
@RunWith(RobolectricTestRunner.class)
public class POSPrinterTest {
    private static final String NAME = "/dev/bus/usb/001/002";

    private UsbPrinterStandIn.Printer device;
    private IDeviceConnection connection;
    private POSPrinter printer;

    @Before
    public void setUp() {
        device = UsbPrinterStandIn.attach(RuntimeEnvironment.getApplication(), NAME, 0x1fc9, 0x2016, true);
        connection = connect(device);
        printer = new POSPrinter(connection);
    }

    /** A USB connection from POSConnect to the stand-in printer. */
    public static IDeviceConnection connect(UsbPrinterStandIn.Printer device) {
        // POSConnect is initialized with the application before the connection is created.
        // connectSync with a null listener returns whether the device opened.
        POSConnect.init(RuntimeEnvironment.getApplication());
        IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        assertTrue(connection.connectSync(device.device.getDeviceName(), null));
        return connection;
    }

    private String sent() {
        return ByteUtils.bytesToHex(device.received());
    }

    /** A bitmap of grey levels, row by row. */
    static Bitmap bitmap(int width, int... greys) {
        int[] pixels = new int[greys.length];
        for (int i = 0; i < greys.length; i++) {
            // Each grey level g becomes the opaque colour (g, g, g).
            pixels[i] = Color.rgb(greys[i], greys[i], greys[i]);
        }
        // The height is greys.length / width, so the count should be a multiple of width:
        // bitmap(2, 150, 200) is one row of two pixels.
        return Bitmap.createBitmap(pixels, width, greys.length / width, Bitmap.Config.ARGB_8888);
    }

    /** What the query hands its callback, on the main Looper. */
    public static <T> T await(Consumer<Consumer<T>> query) throws InterruptedException {
        AtomicReference<T> answer = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback stores the answer before releasing the latch, so the value is already set
        // when the wait ends. A null answer still counts, so await can return null, as the
        // closed-connection read shows.
        query.accept(value -> {
            answer.set(value);
            done.countDown();
        });
        // Waits up to ten seconds and fails the test if the callback never runs.
        assertTrue(PluginHost.await(done, 10000));
        return answer.get();
    }

    private int status(Consumer<IStatusCallback> query, byte[]... replies) throws InterruptedException {
        // All replies are queued before the query is issued, so the printer can answer as soon as
        // the request arrives.
        for (byte[] reply : replies) {
            device.reply(reply);
        }
        // code::accept adapts the Consumer that await supplies into the IStatusCallback the query
        // takes.
        return POSPrinterTest.<Integer>await(code -> query.accept(code::accept));
    }

    @Test
    public void printsStyledTextThenResetsTheStyle() {
        printer.printText("A", 1, 0x01 | 0x08 | 0x10 | 0x80, 0x11);
        // With all four flags, bold, reverse, underline and font each get 01, and size 0x11 goes
        // to GS ! unchanged. After the text each command is sent again with 00, and alignment
        // returns to 0, so the next print starts unstyled.
        assertEquals("1B6101" + "1B4501" + "1D4201" + "1B2D01" + "1B4D01" + "1D2111" + "41"
                + "1B6100" + "1B4500" + "1D4200" + "1B2D00" + "1B4D00" + "1D2100", sent());
    }

    @Test
    public void connectsAndClosesThroughPOSConnect() throws Exception {
        IDeviceConnection other = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        // A path with no attached device reports CONNECT_FAIL through the listener, and the same
        // connection object can then connect to NAME.
        assertEquals(IConnectListener.CONNECT_FAIL, (int) POSPrinterTest.<Integer>await(
                code -> other.connect("/dev/bus/usb/009/009", (status, info, msg) -> code.accept(status))));
        assertEquals(IConnectListener.CONNECT_SUCCESS, (int) POSPrinterTest.<Integer>await(
                code -> other.connect(NAME, (status, info, msg) -> code.accept(status))));
        other.close();
        // After close, readData hands its callback null instead of bytes.
        assertNull(POSPrinterTest.<byte[]>await(data -> other.readData(10, data::accept)));
    }

    @Test
    public void laysOutTextInStandardAndPageMode() {
        printer.setTextStyle(0x10 | 0x100, 0x01).setAlignment(2).setLineSpacing(40).setLineSpacing(-1)
                .selectCodePage(16).selectCharacterFont(1).feedLine(2);
        // Here the styles come out as bold 00, reverse 00, underline 01, font 02 and size 01.
        // setLineSpacing(40) sends ESC 3 with 0x28, while -1 sends ESC 2 for the default spacing.
        // feedLine(2) sends two line feeds.
        assertEquals("1B4500" + "1D4200" + "1B2D01" + "1B4D02" + "1D2101" + "1B6102" + "1B3328" + "1B32"
                + "1B7410" + "1B4D01" + "0A0A", sent());
        printer.setPageModel(true).setPrintArea(512, 300).setPrintDirection(1).setAbsoluteHorizontal(300)
                .setRelativeVertical(24).printString("B").printPageModelData().setPageModel(false);
        // The page mode sequence is ESC L, then a print area at origin 0,0 of 512 x 300 dots (00
        // 02, 2C 01), direction 1, absolute x 300 (2C 01), relative y 24 (18 00), the text, ESC FF
        // to print the page, and ESC S back to standard mode.
        assertTrue(sent().endsWith("1B4C" + "1B57000000000002" + "2C01" + "1B5401" + "1B242C01" + "1D5C1800" + "42"
                + "1B0C" + "1B53"));
    }

    @Test
    public void printsBarcodesAndQrCodesWithTheirDefaults() {
        printer.printBarCode("1", 73).printQRCode("Q");
        // With defaults, the barcode is centred with HRI 02, width 3 and height 0xA2 = 162. The QR
        // code is centred with module size 8 and level byte 30, and its store length 04 is one
        // character plus three. Each is followed by a reset to left alignment.
        assertEquals("1B6101" + "1D4802" + "1D7703" + "1D68A2" + "1D6B490131" + "1B6100" + "1B6101"
                + "1D286B0300314308" + "1D286B0300314530" + "1D286B040031503051" + "1D286B0300315130" + "1B6100", sent());
    }

    @Test
    public void printsBitmapsAsRasterPlainTwoColourOrCompressed() throws Exception {
        // One row of 16 pixels: eight black, then eight white.
        Bitmap leftBlack = bitmap(16, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 255, 255, 255, 255, 255, 255);
        printer.printBitmap(leftBlack, 0, 16);
        // GS v 0 with 2 bytes a row and 1 row. Black pixels become set bits, so the row is FF 00.
        assertEquals("1B6100" + "1D76300002000100" + "FF00" + "1B6100", sent());
        printer.printTwoColorBitmap(leftBlack, 1, 16, 0, 1);
        // Alignment 1 centres the image, and ESC r 01 comes before the same raster header and
        // data.
        assertTrue(sent().endsWith("1B6101" + "1B7201" + "1D76300002000100" + "FF00" + "1B6100"));
        assertFalse("printing recycled the caller's bitmap", leftBlack.isRecycled());
        printer.printBitmapCompress(leftBlack, 0, 16);
        byte[] all = device.received();
        // Halving the hex index gives the byte offset of the last GS v header, and its 8 bytes are
        // skipped to reach the compressed data.
        int data = sent().lastIndexOf("1D76300002000100") / 2 + 8;
        Inflater inflater = new Inflater();
        // The final three bytes are the trailing 1B 61 00, so they are cut off before inflating.
        inflater.setInput(Arrays.copyOfRange(all, data, all.length - 3));
        byte[] rows = new byte[4];
        // Only the 2-byte row FF 00 comes out, and the rest of the buffer stays zero.
        assertEquals(2, inflater.inflate(rows));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0, 0}, rows);
        printer.printBitmap("examples/logo.png", 1, 32);
        // the 64 x 32 file scaled to 32 dots: 4 bytes a row, 16 rows
        assertTrue(sent().matches(".*" + "1B6101" + "1D76300004001000" + "[0-9A-F]{128}" + "1B6100"));
    }

    @Test
    public void thresholdAlgorithmTakesTheMeanGrey() {
        Bitmap greys = bitmap(2, 150, 200);
        printer.printBitmap(greys, 0, 2, 0, AlgorithmType.None);
        printer.printBitmap(greys, 0, 2, 0, AlgorithmType.Threshold);
        // With None, both greys 150 and 200 print white (00). With Threshold, the darker pixel
        // turns black, giving 80, which has only the first bit set.
        assertEquals("1B6100" + "1D76300001000100" + "00" + "1B6100"
                + "1B6100" + "1D76300001000100" + "80" + "1B6100", sent());
    }

    @Test
    public void printsBitImageColumnsAndDownloadsNvImages() {
        int[] column = new int[48];
        for (int y = 0; y < 24; y++) {
            // The pixels run row by row, two per row, so every odd index is the right column. That
            // leaves the left column black in all 24 rows.
            column[y * 2 + 1] = 255;
        }
        printer.selectBitmapModel(33, 2, bitmap(2, column));
        // Mode 33 with two columns: the black column is three FF bytes and the white column three
        // 00 bytes.
        assertEquals("1B2A210200" + "FFFFFF" + "000000", sent());
        printer.downloadNVImage(List.of(bitmap(8, new int[64])), 8);
        // An all-black 8 x 8 bitmap stored as one NV image: count 01, header 01 00 01 00, then
        // eight FF bytes.
        assertTrue(sent().endsWith("1C7101" + "01000100" + "FFFFFFFFFFFFFFFF"));
        printer.printNVImage(1, 0);
        assertTrue(sent().endsWith("1C700100"));
    }

    @Test
    public void printsTableCellsCutOrPaddedToTheirWidths() {
        printer.printTable(new PTable(List.of(new String[]{"Tea", "3.5"}, new String[]{"Coffee!", "4"}), new int[]{6, 4}));
        // Each cell is padded with spaces or cut to its column width, 6 and 4, and each row ends
        // in a line feed. That is why "Coffee!" becomes "Coffee".
        assertEquals(ByteUtils.bytesToHex("Tea   3.5 \nCoffee4   \n".getBytes()), sent());
    }

    @Test
    public void statusQueriesReadTheAnswer() throws Exception {
        // A reply of 08 gives 8, a cash box reply of 04 gives 1, and the five-byte ping reply 10
        // 80 00 00 00 gives 0.
        assertEquals(8, status(printer::printerStatus, new byte[]{0x08}));
        assertEquals(1, status(printer::cashBoxCheck, new byte[]{0x04}));
        assertEquals(0, status(printer::pingPrinter, new byte[]{0x10, (byte) 0x80, 0, 0, 0}));
        // sendData reports 1 when the printer answers with the byte 01, and 0 when no reply is
        // queued.
        assertEquals(1, status(answer -> printer.sendData(new byte[]{0x41}, answer), new byte[]{0x01}));
        assertEquals(0, status(answer -> printer.sendData(new byte[]{0x41}, answer)));
        device.reply("SN-7".getBytes());
        // The serial number is the reply bytes, returned as they are.
        assertEquals("SN-7", new String(POSPrinterTest.<byte[]>await(data -> printer.getSerialNumber(data::accept))));
    }

    @Test
    public void printerStatusTakesTheFirstBitOfOneByteOrJoinsLongerReplies() throws Exception {
        // Single-byte replies map as shown: 04 to 16, 20 to 1, 40 to 64, 10 to -1 and 80 to -128.
        assertEquals(16, status(printer::printerStatus, new byte[]{0x04}));
        assertEquals(1, status(printer::printerStatus, new byte[]{0x20}));
        assertEquals(64, status(printer::printerStatus, new byte[]{0x40}));
        assertEquals(-1, status(printer::printerStatus, new byte[]{0x10}));
        assertEquals(-128, status(printer::printerStatus, new byte[]{(byte) 0x80}));
        // When 12 is followed by a second reply, the result follows the second byte: 0C gives 12
        // and 01 gives 0.
        assertEquals(12, status(printer::printerStatus, new byte[]{0x12}, new byte[]{0x0C}));
        assertEquals(0, status(printer::printerStatus, new byte[]{0x12}, new byte[]{0x01}));
        // A two-byte reply 01 02 is read low byte first, 0x0201 = 513.
        assertEquals(0x0201, status(printer::printerStatus, new byte[]{0x01, 0x02}));
        // An empty reply gives -4, and a two-byte cash box reply gives -1.
        assertEquals(-4, status(printer::printerStatus, new byte[0]));
        assertEquals(-1, status(printer::cashBoxCheck, new byte[]{0x04, 0x00}));
        connection.closeSync();
        // Once the connection is closed, the query answers -3.
        assertEquals(-3, status(printer::printerStatus));
    }

    @Test
    public void printerStatusTwoSetsFlagsAndPingReportsTheFirst() throws Exception {
        byte[] upperFlags = {0x10, (byte) 0xC0, 0x08, 0x04, 0};
        // The reply 10 C0 08 04 00 gives 0xF0, and 00 26 00 00 gives 0x1F.
        assertEquals(0xF0, status(printer::printerStatusII, upperFlags));
        assertEquals(0x1F, status(printer::printerStatusII, new byte[]{0x00, 0x26, 0, 0}));
        // For the same five bytes, ping gives 4. A second byte of 00 gives 2, and a three-byte
        // reply gives -4.
        assertEquals(4, status(printer::pingPrinter, upperFlags));
        assertEquals(2, status(printer::pingPrinter, new byte[]{0x10, 0x00, 0, 0, 0}));
        assertEquals(-4, status(printer::pingPrinter, new byte[]{0x00, 0, 0}));
        connection.closeSync();
        assertEquals(-3, status(printer::printerStatusII));
    }

    @Test
    public void transactionHoldsDataUntilPrintedAndDropsItWhenCleared() throws Exception {
        printer.setTransaction(true);
        printer.printString("A");
        // While the transaction is on, printString writes nothing to the printer.
        assertEquals("", sent());
        // transactionPrint sends the held 41 and returns 1 on the reply 01.
        assertEquals(1, status(printer::transactionPrint, new byte[]{0x01}));
        assertEquals("41", sent());
        printer.clearTransaction();
        // After clearTransaction, transactionPrint returns 0 and sends nothing more, so sent() is
        // unchanged.
        assertEquals(0, status(printer::transactionPrint));
        assertEquals("41", sent());
    }

    @Test
    public void readsPrinterInfo() throws Exception {
        for (String field : new String[]{"M1", "V2", "XP", "SN9", "Model"}) {
            // The five replies answer the info queries in order. The fourth, SN9, fills both
            // serialNumber and printerUniqueId.
            device.reply(field.getBytes());
        }
        PrinterInfo info = POSPrinterTest.<PrinterInfo>await(answer -> printer.getPrinterInfo(answer::accept));
        assertEquals(Arrays.asList("M1", "V2", "XP", "SN9", "SN9", "Model"), Arrays.asList(info.modelId,
                info.firmwareVersion, info.markerName, info.serialNumber, info.printerUniqueId, info.modelName));
    }

    @Test
    public void sendsNetworkSettingsOverTheConnection() {
        byte[] ip = {10, 0, 0, 7};
        byte[] mask = {(byte) 255, 0, 0, 0};
        byte[] gateway = {10, 0, 0, 1};
        printer.setNetAll(ip, mask, gateway, true);
        // setNetAll sends 01 5A, then the IP, mask and gateway bytes as given.
        assertEquals("015A" + "0A000007" + "FF000000" + "0A000001", sent());
        printer.wifiConfig(ip, mask, gateway, "net", "pw", (byte) 0);
        // wifiConfig ends with the same twelve bytes, the byte argument 00, and each string
        // NUL-terminated, so "net" is 6E 65 74 00.
        assertTrue(sent().endsWith("0A000007" + "FF000000" + "0A000001" + "00" + "6E657400" + "707700"));
    }

    @Test
    public void findsAndConfiguresNetworkPrinter() throws Exception {
        // Points the UDP traffic at the loopback address, where the network printer listens.
        System.setProperty("posprinter.udp.host", "127.0.0.1");
        // The layout is six MAC bytes, four each for IP, mask and gateway, and a DHCP flag at
        // index 18. The search callback rebuilds these same 19 bytes from its arguments.
        byte[] settings = {0, 17, 34, 51, 68, 85, (byte) 192, (byte) 168, 1, 50, (byte) 255, (byte) 255, (byte) 255, 0,
                (byte) 192, (byte) 168, 1, 1, 0};
        try (NetPrinterStandIn netPrinter = new NetPrinterStandIn(settings)) {
            byte[] found = POSPrinterTest.<byte[]>await(answer -> {
                try {
                    POSPrinter.searchNetDevice((mac, ip, mask, gateway, dhcp) -> answer.accept(ByteUtils.concat(
                            ByteUtils.concat(ByteUtils.concat(mac, ip), ByteUtils.concat(mask, gateway)),
                            new byte[]{(byte) (dhcp ? 1 : 0)})));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertArrayEquals(settings, found);
            byte[] ip = {10, 0, 0, 7};
            POSPrinter.udpNetConfig(Arrays.copyOf(settings, 6), ip, new byte[]{(byte) 255, 0, 0, 0}, new byte[]{10, 0, 0, 1}, true);
            long end = System.currentTimeMillis() + 5000;
            // The change arrives asynchronously, so the test polls for up to five seconds until
            // the DHCP flag at index 18 becomes 1.
            while (netPrinter.settings()[18] != 1 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Bytes 6 to 9 of the printer's settings now hold the new IP.
            assertArrayEquals(ip, Arrays.copyOfRange(netPrinter.settings(), 6, 10));
        }
    }
}
