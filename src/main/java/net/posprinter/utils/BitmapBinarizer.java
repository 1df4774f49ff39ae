/*
 * Every public method gets its dots from darkDots, which greys each pixel, blends it toward white
 * by its alpha and compares it to a threshold. binarize packs the dots row by row behind an 8 byte
 * GS v 0 header, and columns packs them column by column for ESC * strips. The raster forms differ
 * only in what surrounds the header: plain dots, zlib-compressed dots, or plain dots after an ESC
 * r prefix.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.posprinter.model.AlgorithmType;

/**
 * Turns bitmaps into the dot data of the printers' image commands.
 */
public class BitmapBinarizer {

    /** GS v 0: the whole bitmap as a raster image, m its scale mode. */
    public static byte[] raster(int m, Bitmap bitmap, AlgorithmType type) {
        return ByteUtils.concat(rasterHeader(m, bitmap), binarize(bitmap, type, false));
    }

    /** A raster image whose data BitmapUtil.compress has packed. */
    public static byte[] compressedRaster(int type, Bitmap bitmap) {
        // The header is built before compression, so only the dot data is deflated; type becomes
        // the header's mode byte, and the dots always use the fixed threshold.
        return ByteUtils.concat(rasterHeader(type, bitmap), BitmapUtil.compress(binarize(bitmap, AlgorithmType.None, false)));
    }

    /** ESC r colorMode, then the strip as a raster image. */
    public static byte[] twoColorRaster(int m, Bitmap bitmap, int colorMode) {
        return ByteUtils.concat(new byte[]{0x1B, 0x72, (byte) colorMode}, raster(m, bitmap, AlgorithmType.None));
    }

    /** The nl columns of an 8 dot strip, one byte a column, as ESC * takes them. */
    public static byte[] columns8(Bitmap bitmap, int nl) {
        return columns(bitmap, nl, 1, AlgorithmType.None);
    }

    /** The nl columns of a 24 dot strip, three bytes a column, as ESC * takes them. */
    public static byte[] columns24(Bitmap bitmap, int nl) {
        return columns(bitmap, nl, 3, AlgorithmType.None);
    }

    /** Each of the nl columns as bytesPerColumn bytes, the top dot in the high bit, 1 for black. */
    static byte[] columns(Bitmap bitmap, int nl, int bytesPerColumn, AlgorithmType type) {
        int width = bitmap.getWidth();
        boolean[] dark = darkDots(bitmap, type);
        byte[] data = new byte[nl * bytesPerColumn];
        // Columns past the bitmap's width stay zero, and rows below bytesPerColumn * 8 are
        // dropped: a 30 dot high bitmap in 24 dot mode loses rows 24 to 29.
        for (int x = 0; x < Math.min(nl, width); x++) {
            for (int y = 0; y < Math.min(bitmap.getHeight(), bytesPerColumn * 8); y++) {
                if (dark[y * width + x]) {
                    // Row y lands in byte y / 8 of its column at mask 0x80 >> (y % 8): y = 10 sets
                    // 0x20 in the column's second byte.
                    data[x * bytesPerColumn + y / 8] |= (byte) (0x80 >> (y % 8));
                }
            }
        }
        return data;
    }

    /**
     * Rows of dots, (width + 7) / 8 bytes a row, the left dot in the high bit; 1 is black, or
     * white when whiteIsOne (as TSPL's BITMAP reads it).
     */
    public static byte[] binarize(Bitmap bitmap, AlgorithmType type, boolean whiteIsOne) {
        int width = bitmap.getWidth();
        int rowBytes = (width + 7) / 8;
        boolean[] dark = darkDots(bitmap, type);
        byte[] data = new byte[rowBytes * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Rows are padded to whole bytes, and padding dots count as not black, so with
            // whiteIsOne they become 1: width 10 gives 2 bytes a row with 6 padding bits.
            for (int x = 0; x < rowBytes * 8; x++) {
                boolean black = x < width && dark[y * width + x];
                // Sets the bit for black normally, and for white when whiteIsOne.
                if (black != whiteIsOne) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static byte[] rasterHeader(int m, Bitmap bitmap) {
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        // Width in bytes and height in dots, each as low byte then high byte: 384 dots wide gives
        // 48, 0, and 600 high gives 88, 2.
        return new byte[]{0x1D, 0x76, 0x30, (byte) m,
                (byte) (rowBytes % 256), (byte) (rowBytes / 256), (byte) (height % 256), (byte) (height / 256)};
    }

    /** Whether each pixel, row by row, is darker than the threshold; transparency counts as white. */
    private static boolean[] darkDots(Bitmap bitmap, AlgorithmType type) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Weights 0.299, 0.587 and 0.114, in thousandths; pure red gives 255 * 299 / 1000 =
            // 76.
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            // Blends the grey toward 255 by alpha: black at alpha 128 gives 255 - 255 * 128 / 255
            // = 127, just dark under the fixed 128; full transparency gives 255.
            pixels[i] = 255 - (255 - grey) * Color.alpha(c) / 255;
            sum += pixels[i];
        }
        // Threshold uses the mean blended grey; since the test is strictly less, an all-white
        // image gets threshold 255 and no dark dot.
        int threshold = type == AlgorithmType.Threshold ? (int) (sum / pixels.length) : 128;
        boolean[] dark = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            dark[i] = pixels[i] < threshold;
        }
        return dark;
    }
}
