/*
 * Writes data to the Android debug log, with each byte array logged as one hex line. The tag is
 * PrintDataLogger unless the caller passes its own.
 */
package net.posprinter.utils;

import android.util.Log;

import java.util.List;

/**
 * Logs what is sent to the printers, as hex, to android.util.Log.
 */
public class PrintDataLogger {
    private static final String TAG = "PrintDataLogger";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(byte[] data) {
        log(ByteUtils.bytesToHex(data));
    }

    public static void logData(List<byte[]> data) {
        for (byte[] bytes : data) {
            log(bytes);
        }
    }
}
