/*
 * Bitmap helpers for printing: scaling to a dot width, slicing into strips, and zlib-compressing
 * dot data.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

public class BitmapUtil {

    /** The bitmap scaled to that width, keeping its aspect; the same bitmap when it has that width. */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap.getWidth() == width) {
            return bitmap;
        }
        // Height scales by integer division, at least 1: 600 by 300 scaled to width 384 gives 300
        // * 384 / 600 = 192.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap cut into strips of that height, the last one shorter; every strip is new, for the caller to recycle. */
    public static List<Bitmap> splitByHeight(int height, Bitmap bitmap) {
        List<Bitmap> strips = new ArrayList<>();
        // Strips start every height rows: height 1000 on a 2500 high bitmap gives strips of 1000,
        // 1000 and 500.
        for (int y = 0; y < bitmap.getHeight(); y += height) {
            Bitmap strip = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(height, bitmap.getHeight() - y));
            // createBitmap may hand back the bitmap itself when the strip is all of it
            strips.add(strip == bitmap ? bitmap.copy(bitmap.getConfig(), false) : strip);
        }
        return strips;
    }

    /** zlib, as TSPL's compressed BITMAP (mode 3) takes it. */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            // deflate fills chunk and returns how many bytes it wrote; the loop runs until the end
            // of stream that finish asked for is written, whatever the output size.
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // end frees the deflater's native memory at once, before garbage collection.
        deflater.end();
        return out.toByteArray();
    }
}
