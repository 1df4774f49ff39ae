/*
 * Builds ESC/POS command byte arrays. Each static method returns a fresh array and sends nothing,
 * so callers append the results to the printer stream in the order they should take effect. Most
 * commands are a prefix byte (ESC, FS or GS), a command byte and the caller's parameters, packed
 * by cmd. The QR code, barcode and NV image commands also carry encoded text or bitmap data.
 * Two-byte numbers go out low byte first, as in length % 256 followed by length / 256.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.posprinter.model.AlgorithmType;

/**
 * The ESC/POS commands that POSPrinter sends.
 */
public class EscCommand {
    private static final int ESC = 0x1B;
    private static final int FS = 0x1C;
    private static final int GS = 0x1D;

    /**
     * Only the low eight bits of each value are kept, so 300 (0x12C) becomes 0x2C. Callers split
     * larger numbers into low and high bytes themselves.
     */
    private static byte[] cmd(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * An unknown charset name becomes an unchecked RuntimeException, so qrCode and barcode throw
     * instead of returning bytes.
     */
    private static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** ESC p: a pulse of on and off times (2 ms units) on the cash drawer's pin. */
    public static byte[] openCashBox(int port, int onTime, int offTime) {
        // With port 0, onTime 30 and offTime 255 this yields 1B 70 00 1E FF, the bytes the plug-in
        // test expects from openCashBox.
        return cmd(ESC, 0x70, port, onTime, offTime);
    }

    /** ESC L */
    public static byte[] pageMode() {
        return cmd(ESC, 0x4C);
    }

    /** ESC S */
    public static byte[] standardMode() {
        return cmd(ESC, 0x53);
    }

    /** ESC W: the print area in page mode. */
    public static byte[] printArea(int xL, int xH, int yL, int yH, int dxL, int dxH, int dyL, int dyH) {
        // Every coordinate arrives already split into low and high bytes. For example, an area 512
        // dots wide and 300 high is dxL 0, dxH 2, dyL 0x2C, dyH 1.
        return cmd(ESC, 0x57, xL, xH, yL, yH, dxL, dxH, dyL, dyH);
    }

    /** ESC T: the print direction in page mode. */
    public static byte[] printDirection(int n) {
        return cmd(ESC, 0x54, n);
    }

    /** ESC $ */
    public static byte[] absoluteHorizontal(int nL, int nH) {
        return cmd(ESC, 0x24, nL, nH);
    }

    /** GS $ */
    public static byte[] absoluteVertical(int nL, int nH) {
        return cmd(GS, 0x24, nL, nH);
    }

    /** ESC \ */
    public static byte[] relativeHorizontal(int nL, int nH) {
        return cmd(ESC, 0x5C, nL, nH);
    }

    /** GS \ */
    public static byte[] relativeVertical(int nL, int nH) {
        return cmd(GS, 0x5C, nL, nH);
    }

    /** FS q: stores the bitmaps, each scaled to width kc, as NV images 1 to n. */
    public static byte[] downloadNVImage(List<Bitmap> bitmaps, int kc, AlgorithmType type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FS);
        out.write(0x71);
        // The image count goes out as a single byte, because ByteArrayOutputStream.write keeps
        // only the low eight bits.
        out.write(bitmaps.size());
        for (Bitmap bitmap : bitmaps) {
            Bitmap scaled = BitmapUtil.scaleToWidth(bitmap, kc);
            // x is the width in whole bytes, rounded up: kc 8 gives 1 and kc 9 gives 2. y is the
            // height in blocks of eight dots, rounded up the same way.
            int x = (kc + 7) / 8;
            int y = (scaled.getHeight() + 7) / 8;
            // Each image has its own four-byte header, x and then y, each low byte first. An 8 x 8
            // image gives 01 00 01 00.
            byte[] header = cmd(x % 256, x / 256, y % 256, y / 256);
            out.write(header, 0, header.length);
            // The image is binarized as columns over the padded width x * 8, with y blocks of
            // height. In the test, an 8 x 8 black image yields eight FF bytes.
            byte[] data = BitmapBinarizer.columns(scaled, x * 8, y, type);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** FS p */
    public static byte[] printNVImage(int n, int mode) {
        return cmd(FS, 0x70, n, mode);
    }

    /** ESC *: the bit image header, then its column data. */
    public static byte[] selectBitImageMode(int m, int nL, int nH, byte[] data) {
        // nL and nH give the column count, low byte first, and data must already hold the column
        // bytes. In the test, m 33 carries three bytes for each column, so two columns take six
        // bytes.
        return ByteUtils.concat(cmd(ESC, 0x2A, m, nL, nH), data);
    }

    /** ESC { */
    public static byte[] upsideDown(int n) {
        return cmd(ESC, 0x7B, n);
    }

    /** ESC a: 0 left, 1 centre, 2 right. */
    public static byte[] alignment(int n) {
        return cmd(ESC, 0x61, n);
    }

    /** GS ( k: module size, error correction level, store the data, print it. */
    public static byte[] qrCode(int moduleSize, int level, String content, String charset) {
        byte[] data = encode(content, charset);
        // The store length counts the data plus the three bytes 31 50 30 that precede it inside
        // the store command. "QR" therefore gives 5, sent as 05 00.
        int length = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] size = cmd(GS, 0x28, 0x6B, 3, 0, 0x31, 0x43, moduleSize);
        byte[] errorLevel = cmd(GS, 0x28, 0x6B, 3, 0, 0x31, 0x45, level);
        byte[] store = cmd(GS, 0x28, 0x6B, length % 256, length / 256, 0x31, 0x50, 0x30);
        byte[] print = cmd(GS, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
        // Module size and error level are set before the data is stored, and the print command
        // comes last, after the stored data.
        for (byte[] part : new byte[][]{size, errorLevel, store, data, print}) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** GS H: where the human readable text goes. */
    public static byte[] hriSize(int n) {
        return cmd(GS, 0x48, n);
    }

    /** GS w */
    public static byte[] barcodeWidth(int n) {
        return cmd(GS, 0x77, n);
    }

    /** GS h */
    public static byte[] barcodeHeight(int n) {
        return cmd(GS, 0x68, n);
    }

    /** GS k: types 0 to 6 end in NUL, types 65 to 73 carry the length. */
    public static byte[] barcode(int type, int length, String content, String charset) {
        byte[] data = encode(content, charset);
        // Types up to 6 send the data followed by a NUL terminator and ignore length. Higher types
        // put length before the data, so it must equal the encoded byte count: type 73 with
        // "12345" sends 49 05.
        if (type <= 6) {
            return ByteUtils.concat(ByteUtils.concat(cmd(GS, 0x6B, type), data), cmd(0));
        }
        return ByteUtils.concat(cmd(GS, 0x6B, type, length), data);
    }

    /** ESC FF */
    public static byte[] printPageModeData() {
        return cmd(ESC, 0x0C);
    }

    /** ESC J */
    public static byte[] feedDots(int n) {
        return cmd(ESC, 0x4A, n);
    }

    /** ESC @ */
    public static byte[] initialize() {
        return cmd(ESC, 0x40);
    }

    /** ESC SP */
    public static byte[] rightSpacing(int n) {
        return cmd(ESC, 0x20, n);
    }

    /**
     * Same bytes as codePage.
     */
    public static byte[] defaultCodePage(int n) {
        return codePage(n);
    }

    /** ESC t */
    public static byte[] codePage(int n) {
        return cmd(ESC, 0x74, n);
    }

    /** ESC M */
    public static byte[] characterFont(int n) {
        return cmd(ESC, 0x4D, n);
    }

    /**
     * Same bytes as characterFont.
     */
    public static byte[] fontMode(int n) {
        return characterFont(n);
    }

    /** GS V m n: cut after feeding n. */
    public static byte[] cutAndFeed(int m, int n) {
        return cmd(GS, 0x56, m, n);
    }

    /** GS V m */
    public static byte[] cut(int m) {
        return cmd(GS, 0x56, m);
    }

    /** ESC E */
    public static byte[] bold(int n) {
        return cmd(ESC, 0x45, n);
    }

    /** GS B */
    public static byte[] reverse(int n) {
        return cmd(GS, 0x42, n);
    }

    /** ESC - */
    public static byte[] underline(int n) {
        return cmd(ESC, 0x2D, n);
    }

    /** GS ! */
    public static byte[] characterSize(int n) {
        return cmd(GS, 0x21, n);
    }

    /** ESC 2 */
    public static byte[] defaultLineSpacing() {
        return cmd(ESC, 0x32);
    }

    /** ESC 3 */
    public static byte[] lineSpacing(int n) {
        return cmd(ESC, 0x33, n);
    }

    /** GS a */
    public static byte[] autoReturnPrintState(int n) {
        return cmd(GS, 0x61, n);
    }

    /** FS & for 0x80, else FS . */
    public static byte[] chineseMode(int n) {
        // n only chooses between the two commands and is never sent. Any value other than 0x80
        // gives FS .
        return n == 0x80 ? cmd(FS, 0x26) : cmd(FS, 0x2E);
    }

    /** DLE EOT */
    public static byte[] realTimeStatus(int n) {
        return cmd(0x10, 0x04, n);
    }
}
