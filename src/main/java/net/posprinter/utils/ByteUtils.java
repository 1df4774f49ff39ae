/*
 * Two byte helpers: concat returns a new array holding the first array and then the second, and
 * bytesToHex writes each byte as two uppercase hex digits.
 */
package net.posprinter.utils;

public class ByteUtils {

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps a negative byte such as -1 as FF rather than a sign-extended
            // value.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
