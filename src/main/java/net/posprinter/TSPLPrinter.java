/*
 * Builds TSPL label-printer command text and sends it to the printer through the connection held
 * by BasePrinter. Each command is built up in one shared byte buffer: writeCommand appends the
 * keyword and a space, writeParam and writeStringParam append comma-terminated arguments, and
 * writeLine or writeIntLine appends the last argument with CRLF and flushes the whole buffer
 * through sendData, which also logs the bytes. A command must therefore end with writeLine or
 * writeIntLine, or its partial text is sent in front of the next command. Builder methods return
 * this for chaining. printWithResponse reads "{status,id}" replies on a background executor and
 * reports the result on the main executor.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.posprinter.utils.BitmapBinarizer;
import net.posprinter.utils.PrintDataLogger;
import net.posprinter.utils.BitmapUtil;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public class TSPLPrinter extends BasePrinter {

    /**
     * Holds the command being assembled; flushBuffer empties it after every completed line, so it
     * only carries text between a writeCommand and the next writeLine/writeIntLine.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public TSPLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    /**
     * Appends the number followed by a comma and sends nothing yet; the closing
     * writeIntLine/writeLine supplies the last argument without a trailing comma.
     */
    protected void writeParam(int param) {
        appendBytes(buffer, encode(param + ","));
    }

    protected void writeStringParam(String param) {
        appendBytes(buffer, encode(param + ","));
    }

    /**
     * backFeed(40) sends "BACKFEED 40\r\n".
     */
    public TSPLPrinter backFeed(int outLen) {
        writeCommand("BACKFEED");
        writeIntLine(outLen);
        return this;
    }

    /**
     * bar(10, 20, 100, 5) sends "BAR 10,20,100,5\r\n".
     */
    public TSPLPrinter bar(int x, int y, int width, int height) {
        writeCommand("BAR");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    /**
     * Fills in readable 1 and rotation 0, which in turn adds narrow and wide widths of 2.
     */
    public TSPLPrinter barcode(int x, int y, String type, int height, String content) {
        return barcode(x, y, type, height, 1, 0, content);
    }

    public TSPLPrinter bitmap(int x, int y, int mode, int nWidth, Bitmap bmp) {
        return bitmap(x, y, mode, nWidth, bmp, AlgorithmType.Threshold);
    }

    /**
     * A data-URI prefix is dropped by keeping the piece after the first comma, so
     * "data:image/png;base64,AAAA" becomes "AAAA". Every failure is rethrown as a
     * RuntimeException, including an undecodable image, because decodeByteArray then returns null
     * and the width lookup in bitmapCompression throws.
     */
    public TSPLPrinter bitmapBase64(int x, int y, int mode, int nWidth, String imageStr,
            AlgorithmType algorithmType) {

        if (imageStr.contains(",")) {
            imageStr = imageStr.split(",")[1];
        }

        byte[] decoded;
        try {
            decoded = Base64.decode(imageStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            bitmapCompression(x, y, mode, nWidth, bitmap, algorithmType);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("parse image fail:"+e.getMessage());
        }
    }

    /**
     * Images are only scaled down, never up. A narrower bitmap is used as is, and maxWidth takes
     * its width so that the width argument matches the pixel data. The width argument is in bytes,
     * rounded up: 203 px gives (203 + 7) / 8 = 26. The header ends with the compressed byte count,
     * then the raw bytes follow, and writeLine("") adds CRLF and flushes everything together.
     */
    public TSPLPrinter bitmapCompression(int x, int y, int mode, int maxWidth, Bitmap bitmap,
            AlgorithmType algorithm) {
        Bitmap newBitmap;

        int bitmapWidth = bitmap.getWidth();
        if (bitmapWidth < maxWidth) {
            newBitmap = bitmap;
            maxWidth = bitmapWidth;//无需缩放
        } else {
            newBitmap = BitmapUtil.scaleToWidth(bitmap, maxWidth);
        }
        byte[] bits = BitmapBinarizer.binarize(newBitmap, algorithm, true);
        byte[] bytes = BitmapUtil.compress(bits);
        int width = (maxWidth + 7) / 8;
        int height = newBitmap.getHeight();
        writeCommand("BITMAP");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeParam(height);
        writeParam(mode);
        // Tells the printer how many compressed data bytes follow the header.
        writeParam(bytes.length);
        writeBytes(bytes);
        writeLine("");

        // Only the scaled copy made here is recycled; the caller's bitmap stays usable.
        if (newBitmap != bitmap && !newBitmap.isRecycled()) {
            newBitmap.recycle();
        }
        return this;
    }

    /**
     * blineInch(2.0, 0.0) sends "BLINE 2.0,0.0\r\n".
     */
    public TSPLPrinter blineInch(double gap, double offset) {
        writeCommand("BLINE");
        writeStringParam(String.valueOf(gap));
        writeLine(String.valueOf(offset));
        return this;
    }

    public TSPLPrinter blineMm(double gap, double offset) {
        writeCommand("BLINE");
        writeStringParam(gap + "");
        writeLine(offset + "");
        return this;
    }

    /**
     * xEnd and yEnd are added to the origin, so they act as width and height: box(10, 10, 100, 50,
     * 2) sends "BOX 10,10,110,60,2".
     */
    public TSPLPrinter box(int x, int y, int xEnd, int yEnd, int lineThickness) {
        writeCommand("BOX");
        writeParam(x);
        writeParam(y);
        writeParam(x + xEnd);
        writeParam(y + yEnd);
        writeIntLine(lineThickness);
        return this;
    }

    /**
     * Writes only a bare CRLF; because writeLine flushes, any pending partial command is sent with
     * it.
     */
    public TSPLPrinter cls() {
        writeLine("");
        return this;
    }

    /**
     * codePage(850) delegates to the String form and sends "CODEPAGE 850\r\n".
     */
    @Deprecated
    public TSPLPrinter codePage(int code) {
        return codePage(String.valueOf(code));
    }

    public TSPLPrinter cut() {
        writeLine("");
        return this;
    }

    public TSPLPrinter density(int density) {
        writeCommand("DENSITY");
        writeIntLine(density);
        return this;
    }

    /**
     * Defaults to no mirroring, sending "DIRECTION d,0".
     */
    public TSPLPrinter direction(int direction) {
        return direction(direction, false);
    }

    /**
     * Argument order matches bar: origin, then width and height.
     */
    public TSPLPrinter erase(int x, int y, int width, int height) {
        writeCommand("ERASE");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    public TSPLPrinter feed(int outLen) {
        writeCommand("FEED");
        writeIntLine(outLen);
        return this;
    }

    public TSPLPrinter formFeed() {
        writeLine("FORMFEED");
        return this;
    }

    public TSPLPrinter gapInch(double gap, double offset) {
        writeCommand("GAP");
        writeStringParam(String.valueOf(gap));
        writeLine(String.valueOf(offset));
        return this;
    }

    public TSPLPrinter gapMm(double gap, double offset) {
        writeCommand("GAP");
        writeStringParam(gap + "");
        writeLine(offset + "");
        return this;
    }

    /**
     * An empty payload is sent before reading. The reply is decoded with the platform default
     * charset, and a null or empty reply is reported as "".
     */
    public void getPrinterModel(IStrCallback callback) {
        sendData(new byte[] {});
        connection.readData(bytes -> notifyStringResponse(callback, bytes));
    }

    public TSPLPrinter home() {
        writeLine("HOME");
        return this;
    }

    public TSPLPrinter limitFeedInch(int length) {
        writeCommand("LIMITFEED");
        writeIntLine(length);
        return this;
    }

    public TSPLPrinter limitFeedMm(int length) {
        writeCommand("LIMITFEED");
        writeLine(length + "");
        return this;
    }

    public TSPLPrinter offsetInch(double len) {
        writeCommand("OFFSET");
        writeLine(String.valueOf(len));
        return this;
    }

    public TSPLPrinter offsetMm(double len) {
        writeCommand("OFFSET");
        writeLine(len + "");
        return this;
    }

    /**
     * The decoded PDF is written to a fixed file in the app cache so PdfRenderer can open it. Each
     * page is rendered pdfPx wide, with its height scaled by the page's aspect ratio, and then
     * printed as its own label: SIZE, a bare line, BITMAP in mode 3, then PRINT 1. Exceptions are
     * printed and swallowed, so the caller gets no signal, and any pages already sent stay
     * printed.
     */
    public void pdfBase64(int x, int y, int pdfPx, String base64, AlgorithmType algorithmType) {
        // 将 Base64 转换为 PDF 文件
        byte[] pdfBytes = Base64.decode(base64, Base64.DEFAULT);
        File pdfFile = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            FileOutputStream fos = new FileOutputStream(pdfFile);
            fos.write(pdfBytes);
            fos.close();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // 使用 PdfRenderer 渲染 PDF
            PdfRenderer renderer = new PdfRenderer(descriptor);
            for (int pageIndex = 0; pageIndex < renderer.getPageCount(); pageIndex++) {
                PdfRenderer.Page page = renderer.openPage(pageIndex);
                // Multiplying before dividing keeps precision: a 612x792 page at pdfPx 576 gives
                // 456192 / 612 = 745 px.
                int pageHeight = page.getHeight() * pdfPx / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(pdfPx, pageHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT); // 渲染为位图
                // 8 dots per mm
                sizeMm(pdfPx / 8.0, pageHeight / 8.0);
                cls();
                bitmapCompression(x, y, 3, pdfPx, bitmap, algorithmType);
                print();
                bitmap.recycle();
                page.close();
            }
            renderer.close();
            // 删除文件
            pdfFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same page loop as the other overload, but the label size comes from the caller's millimetre
     * values instead of the rendered pixel size.
     */
    public void pdfBase64(int x, int y, double pdfWmm, double pdfHmm, int pdfPx, String base64,
            AlgorithmType algorithmType) {
        // 将 Base64 转换为 PDF 文件
        byte[] pdfBytes = Base64.decode(base64, Base64.DEFAULT);
        File pdfFile = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            FileOutputStream fos = new FileOutputStream(pdfFile);
            fos.write(pdfBytes);
            fos.close();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdfFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // 使用 PdfRenderer 渲染 PDF
            PdfRenderer renderer = new PdfRenderer(descriptor);
            for (int pageIndex = 0; pageIndex < renderer.getPageCount(); pageIndex++) {
                PdfRenderer.Page page = renderer.openPage(pageIndex);
                int pageHeight = page.getHeight() * pdfPx / page.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(pdfPx, pageHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT); // 渲染为位图
                sizeMm(pdfWmm, pdfHmm);
                cls();
                bitmapCompression(x, y, 3, pdfPx, bitmap, algorithmType);
                print();
                bitmap.recycle();
                page.close();
            }
            renderer.close();
            // 删除文件
            pdfFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void print() {
        print(1);
    }

    /**
     * The response id is the start time modulo 10,000,000, so it lies in 0..9,999,999. Replies are
     * read in 500 ms slices. The callback receives -2 when a read returns null, -1 when the
     * timeout (counted from the start and checked after each read) passes, or else the matched
     * status. For example, with id 1234567 the reply "{0,1234567}" yields 0.
     */
    public void printWithResponse(int copies, int timeout, IStatusCallback callback) {
        long timeMillis = System.currentTimeMillis();
        int responseId = (int) (timeMillis % 10000000);
        writeLine("SET RESPONSE " + responseId + ",\"{%d,%d}\",BATCH");// SET RESPONSE RESPONSE_ID,"RESPONSE_STRING",PRINTER_EVENT
        print(copies);
        // Turns reporting back off, so later jobs don't produce replies.
        writeLine("SET RESPONSE OFF");
        POSConnect.backgroundThreadExecutor.execute(() -> {
            int status = -1;
            while (true) {
                byte[] bytes = connection.readSync(500);
                if (bytes == null) {
                    status = -2;
                    break;
                } else {
                    if (bytes.length > 0) {
                        // Bytes are decoded with the platform default charset before matching.
                        int matched = findResponseIndex(new String(bytes), responseId, copies);
                        if (matched >= 0) {
                            status = matched;
                            break;
                        }
                    }
                }
                if (System.currentTimeMillis() - timeMillis > timeout) {
                    status = -1;
                    break;// 超时
                }
            }
            int finalStatus = status;
            POSConnect.mainThreadExecutor.execute(() -> {
                notifyStatusCode(callback, finalStatus);
            });
        });
    }

    public void printerStatus(IStatusCallback callback) {
        printerStatus(5000, callback);
    }

    /**
     * putBmp(10, 20, "LOGO.BMP") sends PUTBMP 10,20,"LOGO.BMP".
     */
    public TSPLPrinter putBmp(int x, int y, String name) {
        writeCommand("PUTBMP");
        writeParam(x);
        writeParam(y);
        writeLine("\"" + name + "\"");
        return this;
    }

    /**
     * The empty type and mask become empty fields: qrcode(10, 10, 2, 4, "abc") sends QRCODE
     * 10,10,,2,,4,"abc".
     */
    public TSPLPrinter qrcode(int x, int y, int ecLevel, int cellWidth, String content) {
        return qrcode(x, y, "", ecLevel, cellWidth, content);
    }

    public TSPLPrinter reference(int x, int y) {
        writeCommand("REFERENCE");
        writeParam(x);
        writeIntLine(y);
        return this;
    }

    public TSPLPrinter reverse(int x, int y, int width, int height) {
        writeCommand("REVERSE");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    /**
     * Other negative numbers, such as -2, are sent as their plain number.
     */
    public TSPLPrinter setCutter(int num) {// -1:BATCH;0:OFF;1-n:number of Label
        String param = String.valueOf(num);
        if (num == 0) {
            param = "OFF";
        } else if (num == -1) {
            param = "BATCH";
        }
        writeLine("SET CUTTER " + param);
        return this;
    }

    public TSPLPrinter setPeel(boolean b) {
        if (b) {
            writeLine("SET PEEL ON");
            return this;
        } else {
            writeLine("SET PEEL OFF");
            return this;
        }
    }

    public TSPLPrinter setPrinterModel(String name) {
        writeLine("SET PRINTER_NAME \"" + name + "\"");
        return this;
    }

    public TSPLPrinter setTear(boolean b) {
        if (b) {
            writeLine("SET TEAR ON");
            return this;
        } else {
            writeLine("SET TEAR OFF");
            return this;
        }
    }

    /**
     * sizeInch(4.0, 6.0) sends "SIZE 4.0,6.0\r\n"; the doubles are written as Java prints them.
     */
    public TSPLPrinter sizeInch(double width, double length) {
        writeCommand("SIZE");
        writeStringParam(String.valueOf(width));
        writeLine(String.valueOf(length));
        return this;
    }

    public TSPLPrinter sizeMm(double width, double length) {
        writeCommand("SIZE");
        writeStringParam(width + "");
        writeLine(length + "");
        return this;
    }

    public TSPLPrinter sound(int level, int interval) {
        writeCommand("SOUND");
        writeParam(level);
        writeIntLine(interval);
        return this;
    }

    /**
     * String.valueOf gives "4.0" for 4, so the speed argument always has a decimal part.
     */
    public TSPLPrinter speed(double speed) {
        writeCommand("SPEED");
        writeLine(String.valueOf(speed));
        return this;
    }

    /**
     * Uses multipliers 1 and 1, which in turn adds rotation 0.
     */
    public TSPLPrinter text(int x, int y, String font, String content) {
        return text(x, y, font, 1, 1, content);
    }

    protected void writeBytes(byte[] bytes) {
        appendBytes(buffer, bytes);
    }

    /**
     * Ends the current command line and sends it.
     */
    protected void writeIntLine(int param) {
        appendBytes(buffer, encode(param + "\r\n"));
        flushBuffer();
    }

    public TSPLPrinter barcode(int x, int y, String type, int height, int readable, int rotation,
            String content) {
        return barcode(x, y, type, height, readable, rotation, 2, 2, content);
    }

    /**
     * Same scaling rules as bitmapCompression. Here the binarized bytes are sent uncompressed,
     * with no byte-count argument after mode.
     */
    public TSPLPrinter bitmap(int x, int y, int mode, int nWidth, Bitmap bmp,
            AlgorithmType algorithmType) {
        Bitmap newBitmap;

        int bitmapWidth = bmp.getWidth();
        if (bitmapWidth < nWidth) {
            newBitmap = bmp;
            nWidth = bitmapWidth;
        } else {
            newBitmap = BitmapUtil.scaleToWidth(bmp, nWidth);
        }

        int width = (nWidth + 7) / 8;
        int height = newBitmap.getHeight();
        writeCommand("BITMAP");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeParam(height);
        writeParam(mode);
        writeBytes(BitmapBinarizer.binarize(newBitmap, algorithmType, true));
        writeLine("");

        if (newBitmap != bmp && !newBitmap.isRecycled()) {
            newBitmap.recycle();
        }
        return this;
    }

    /**
     * Like writeIntLine, ends the line and flushes the whole pending command.
     */
    protected void writeLine(String param) {
        appendBytes(buffer, encode(param + "\r\n"));
        flushBuffer();
    }

    public TSPLPrinter codePage(String code) {
        writeCommand("CODEPAGE");
        writeLine(code);
        return this;
    }

    /**
     * Only the keyword and a space are appended; parameters follow.
     */
    protected void writeCommand(String command) {
        appendBytes(buffer, encode(command + " "));
    }

    public TSPLPrinter direction(int direction, boolean mirror) {
        writeCommand("DIRECTION");
        writeParam(direction);
        writeIntLine(mirror ? 1 : 0);
        return this;
    }

    /**
     * print(2) sends "PRINT 2\r\n".
     */
    public void print(int copies) {
        writeCommand("PRINT");
        writeIntLine(copies);
    }

    /**
     * An empty payload is sent first, then readData waits up to timeout for the reply, which
     * notifyStatusBytes reduces to one status code.
     */
    public void printerStatus(int timeout, final IStatusCallback callback) {
        sendData(new byte[] {});
        connection.readData(timeout, acceptData -> {
            notifyStatusBytes(callback, acceptData);
        });

    }

    public TSPLPrinter qrcode(int x, int y, String type, int ecLevel, int cellWidth, String content) {
        return qrcode(x, y, type, ecLevel, "", cellWidth, content);
    }

    public TSPLPrinter text(int x, int y, String font, int xMul, int yMul, String content) {
        return text(x, y, font, 0, xMul, yMul, content);
    }

    // Collects responses of the form "{status,id}" and returns the first status whose id is in range
    private int findResponseIndex(String resp, int printIndex, int printCount) {
        // A reply split across reads is joined here. Once more than 128 characters have built up,
        // the text is cleared before the new read is appended, which bounds its growth.
        if (responseBuffer.length() > 128) {
            responseBuffer.delete(0, responseBuffer.length());
        }

        responseBuffer.append(resp);

        while (true) {
            int end = responseBuffer.indexOf("}");
            // With no closing brace yet, the partial text is kept for the next read.
            if (end <= 0) {
                return -1;
            }
            // Each complete segment is removed before parsing, so a reply for another job is not
            // checked again.
            String line = responseBuffer.substring(0, end + 1);
            responseBuffer.delete(0, end + 1);

            int status = parseResponseId(line, printIndex, printCount);
            if (status >= 0) {
                return status;
            }
        }

    }

    /**
     * Sends everything buffered since the last flush, then empties the buffer.
     */
    private void flushBuffer() {
        sendData(buffer.toByteArray());
        resetBuffer();
    }

    /**
     * text-like example: barcode(10, 20, "128", 50, 1, 0, 2, 2, "123") sends BARCODE
     * 10,20,"128",50,1,0,2,2,"123".
     */
    public TSPLPrinter barcode(int x, int y, String type, int height, int readable, int rotation,
            int narrowWidth, int wideWidth, String content) {
        writeCommand("BARCODE");
        writeParam(x);
        writeParam(y);
        writeStringParam("\"" + type + "\"");
        writeParam(height);
        writeParam(readable);
        writeParam(rotation);
        writeParam(narrowWidth);
        writeParam(wideWidth);
        writeLine("\"" + content + "\"");
        return this;
    }

    /**
     * The type and mask strings are written raw, without quotes, unlike the content.
     */
    public TSPLPrinter qrcode(int x, int y, String type, int ecLevel, String mask, int cellWidth,
            String content) {
        writeCommand("QRCODE");
        writeParam(x);
        writeParam(y);
        writeStringParam(type);
        writeParam(ecLevel);
        writeStringParam(mask);
        writeParam(cellWidth);
        writeLine("\"" + content + "\"");
        return this;
    }

    @Override
    public TSPLPrinter sendData(byte[] buffer) {
        super.sendData(buffer);
        PrintDataLogger.log(buffer);
        return this;
    }

    /**
     * text(10, 20, "3", 0, 1, 1, "Hi") sends TEXT 10,20,"3",0,1,1,"Hi".
     */
    public TSPLPrinter text(int x, int y, String font, int rotation, int xMul, int yMul,
            String content) {
        writeCommand("TEXT");
        writeParam(x);
        writeParam(y);
        writeStringParam("\"" + font + "\"");
        writeParam(rotation);
        writeParam(xMul);
        writeParam(yMul);
        writeLine("\"" + content + "\"");
        return this;
    }

    /**
     * The text after the first '{' is kept and its last character (the '}') is dropped, so
     * "{0,1234567}" becomes "0,1234567", giving status 0 and id 1234567. The id range is inclusive
     * at both ends, so two copies accept printIndex to printIndex + 2.
     */
    private int parseResponseId(String resp, int printIndex, int printCount) {
        int idx = resp.indexOf('{');
        if (idx < 0) {
            return -1;
        }
        String substring = resp.substring(idx + 1, resp.length() - 1);
        String[] split = substring.split(",");
        if (split.length < 2) {
            return -1;
        }
        int status = Integer.parseInt(split[0].trim());
        int id = Integer.parseInt(split[1]);

        if (id >= printIndex && id <= printIndex + printCount) {
            return status;
        }
        return -1;
    }

    protected void resetBuffer() {
        buffer.reset();
    }

    @Override
    public TSPLPrinter sendData(List<byte[]> buffer) {
        super.sendData(buffer);
        PrintDataLogger.logData(buffer);
        return this;
    }

    /**
     * Shared by every printWithResponse call, so leftover text stays for the next call.
     */
    private final StringBuilder responseBuffer = new StringBuilder();

    @Override
    protected void sendEmptyData() {
        sendData(new byte[] {});
    }

    /**
     * Adds model and mask pattern fields after the cell width; the other fields keep the same
     * order as the shorter overload.
     */
    public TSPLPrinter qrcode(int x, int y, String type, int ecLevel, String mask, int cellWidth,
            String model, String maskPattern, String content) {
        writeCommand("QRCODE");
        writeParam(x);
        writeParam(y);
        writeStringParam(type);
        writeParam(ecLevel);
        writeStringParam(mask);
        writeParam(cellWidth);
        writeStringParam(model);
        writeStringParam(maskPattern);
        writeLine("\"" + content + "\"");
        return this;
    }

    private static void notifyStatusCode(IStatusCallback callback, int status) {
        callback.receive(status);
    }

    private static void notifyStringResponse(IStrCallback callback, byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            callback.receive(new String(bytes));
        } else {
            callback.receive("");
        }
    }

    /**
     * A single byte is used directly, and a longer reply uses its second byte. Bytes are signed,
     * so 0xFF reports -1, the same as no data.
     */
    private static void notifyStatusBytes(IStatusCallback callback, byte[] acceptData) {
        int status = -1;
        if (acceptData == null || acceptData.length == 0) {
            status = -1;
        } else if (acceptData.length == 1) {
            status = acceptData[0];
        } else {
            status = acceptData[1];
        }
        callback.receive(status);
    }

}
