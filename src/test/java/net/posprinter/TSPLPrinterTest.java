package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import net.posprinter.model.AlgorithmType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UsbPrinterStandIn;

/** TSPL labels on a stand-in USB printer. */
@RunWith(RobolectricTestRunner.class)
public class TSPLPrinterTest {
    private static final String NAME = "/dev/bus/usb/001/003";

    private UsbPrinterStandIn.Printer device;
    private IDeviceConnection connection;
    private TSPLPrinter printer;

    @Before
    public void setUp() {
        device = UsbPrinterStandIn.attach(RuntimeEnvironment.getApplication(), NAME, 0x1fc9, 0x2017, true);
        connection = POSPrinterTest.connect(device);
        printer = new TSPLPrinter(connection);
    }

    private String sent() {
        return new String(device.received(), StandardCharsets.ISO_8859_1);
    }

    /** The zlib data of the compressed BITMAP command, inflated. */
    private byte[] inflatedBitmap(int length) throws Exception {
        Matcher header = Pattern.compile("BITMAP \\d+,\\d+,\\d+,\\d+,3,(\\d+),").matcher(sent());
        assertTrue(header.find());
        Inflater inflater = new Inflater();
        inflater.setInput(device.received(), header.end(), Integer.parseInt(header.group(1)));
        byte[] bits = new byte[length];
        assertEquals(length, inflater.inflate(bits));
        return bits;
    }

    @Test
    public void writesLabelCommandsOneLineEach() {
        printer.sizeMm(40, 30).gapMm(2, 0).text(20, 20, "TSS24.BF2", "A").barcode(20, 60, "128", 60, "A-1");
        printer.print(2);
        assertEquals("SIZE 40.0,30.0\r\nGAP 2.0,0.0\r\nTEXT 20,20,\"TSS24.BF2\",0,1,1,\"A\"\r\n"
                + "BARCODE 20,60,\"128\",60,1,0,2,2,\"A-1\"\r\nPRINT 2\r\n", sent());
    }

    @Test
    public void writesBitmapsWithWhiteAsOne() throws Exception {
        printer.bitmap(0, 0, 0, 8, POSPrinterTest.bitmap(8, 0, 0, 0, 0, 255, 255, 255, 255));
        assertEquals("BITMAP 0,0,1,1,0,\u000F\r\n", sent());
        printer.bitmapCompression(0, 0, 3, 8, POSPrinterTest.bitmap(8, 255, 255, 255, 255, 0, 0, 0, 0), AlgorithmType.None);
        assertArrayEquals(new byte[]{(byte) 0xF0}, inflatedBitmap(1));
    }

    @Test
    public void writesABase64ImageCompressed() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        POSPrinterTest.bitmap(8, 0, 0, 255, 255, 255, 255, 255, 255).compress(Bitmap.CompressFormat.PNG, 100, png);
        printer.bitmapBase64(0, 0, 3, 8, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT),
                AlgorithmType.None);
        assertArrayEquals(new byte[]{0x3F}, inflatedBitmap(1));
    }

    @Test
    public void printWithResponseHearsThePrinterTheTimeoutOrTheClosedConnection() throws Exception {
        assertEquals(0, (int) POSPrinterTest.<Integer>await(code -> printer.printWithResponse(1, 3000, code::accept)));
        assertTrue(sent().matches("(?s)SET RESPONSE \\d+,\"\\{%d,%d\\}\",BATCH\r\nPRINT 1\r\nSET RESPONSE OFF\r\n"));
        // while the connection holds the lines in a transaction, the printer hears no PRINT and does not answer
        connection.setTransaction(true);
        assertEquals(-1, (int) POSPrinterTest.<Integer>await(code -> printer.printWithResponse(1, 600, code::accept)));
        connection.closeSync();
        assertEquals(-2, (int) POSPrinterTest.<Integer>await(code -> printer.printWithResponse(1, 3000, code::accept)));
    }

    @Test
    public void queriesStatusAndModel() throws Exception {
        device.reply(new byte[]{0x04});
        assertEquals(4, (int) POSPrinterTest.<Integer>await(code -> printer.printerStatus(code::accept)));
        device.reply("TSPL-1".getBytes());
        assertEquals("TSPL-1", POSPrinterTest.<String>await(model -> printer.getPrinterModel(model::accept)));
    }

    @Test
    public void printsEachPdfPageAsACompressedBitmap() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(100, 50));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 0, 50, 50);
                content.fill();
            }
            document.save(pdf);
        }
        printer.pdfBase64(0, 0, 80, Base64.encodeToString(pdf.toByteArray(), Base64.DEFAULT), AlgorithmType.None);
        assertTrue(sent().startsWith("SIZE 10.0,5.0\r\n"));
        assertTrue(sent().contains("BITMAP 0,0,10,40,3,"));
        assertTrue(sent().endsWith("PRINT 1\r\n"));
        byte[] firstRow = Arrays.copyOf(inflatedBitmap(400), 10);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, -1, -1, -1, -1, -1}, firstRow);
    }
}
