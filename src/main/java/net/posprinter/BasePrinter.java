/*
 * Base of the printers: holds the connection they write through and the charset that encode uses,
 * GBK unless changed. The list form of sendData joins all parts into one array before a single
 * connection.sendData, so the parts go out together and in order.
 */
package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class BasePrinter {
    protected IDeviceConnection connection;
    protected String charset = "GBK";

    public BasePrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    public BasePrinter sendData(byte[] data) {
        connection.sendData(data);
        return this;
    }

    /**
     * An empty list still sends one empty array.
     */
    public BasePrinter sendData(List<byte[]> data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] bytes : data) {
            appendBytes(out, bytes);
        }
        connection.sendData(out.toByteArray());
        return this;
    }

    public byte[] encode(String text) {
        try {
            // Every call encodes with the current charset field.
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // The checked UnsupportedEncodingException is wrapped, so callers of encode need not
            // declare it.
            throw new RuntimeException(e);
        }
    }

    public void appendBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    /** Sends an empty command; the printers override it. */
    protected void sendEmptyData() {
    }

    /** Keeps an idle connection open; the printers override it. */
    protected void sendHeartbeat() {
    }
}
