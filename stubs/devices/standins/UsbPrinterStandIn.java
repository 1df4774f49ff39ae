/*
 * Stand-in for a USB printer (none is attached here). attach() puts a printer on Robolectric's
 * UsbManager: a device whose one interface holds a bulk OUT and a bulk IN endpoint. As a shadow
 * of UsbDeviceConnection this class plays the device's end: it keeps every byte written to it,
 * answers each write with the next of the replies given to it, in order, for the reads that
 * follow, and answers {0,id} after a TSPL "SET RESPONSE id,..." line and a PRINT line, as a TSPL
 * printer does. As a shadow of UsbManager, PermissionDialog plays the user who allows a
 * permission request.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterStandIn {
    private static final Pattern SET_RESPONSE = Pattern.compile("SET RESPONSE (\\d+),");
    private static final Map<String, Printer> printers = new LinkedHashMap<>();

    /** The device's end of one attached printer. */
    public static class Printer {
        public final UsbDevice device;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Deque<byte[]> replies = new ArrayDeque<>();
        private final Deque<byte[]> readable = new ArrayDeque<>();
        private final StringBuilder line = new StringBuilder();
        private String responseId;

        Printer(UsbDevice device) {
            this.device = device;
        }

        /** Gives the reply that answers the next write. */
        public synchronized void reply(byte[] data) {
            replies.add(data);
        }

        private void answer(byte[] data) {
            readable.add(data);
            notifyAll();
        }

        public synchronized byte[] received() {
            return received.toByteArray();
        }

        synchronized void write(byte[] data, int length) {
            received.write(data, 0, length);
            if (!replies.isEmpty()) {
                answer(replies.poll());
            }
            for (char c : new String(data, 0, length, StandardCharsets.ISO_8859_1).toCharArray()) {
                if (c != '\n') {
                    line.append(c);
                    continue;
                }
                Matcher set = SET_RESPONSE.matcher(line);
                if (set.lookingAt()) {
                    responseId = set.group(1);
                } else if (line.toString().startsWith("SET RESPONSE OFF")) {
                    responseId = null;
                } else if (line.toString().startsWith("PRINT ") && responseId != null) {
                    answer(("{0," + responseId + "}").getBytes(StandardCharsets.US_ASCII));
                }
                line.setLength(0);
            }
        }

        synchronized int read(byte[] buffer, int length, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (readable.isEmpty() && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] next = readable.poll();
            if (next == null) {
                return -1;
            }
            System.arraycopy(next, 0, buffer, 0, Math.min(length, next.length));
            return Math.min(length, next.length);
        }
    }

    /** Attaches a printer of that name and VID:PID, with or without the app's permission. */
    public static Printer attach(Context context, String name, int vendorId, int productId, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        Printer printer = new Printer(device);
        printers.put(name, printer);
        return printer;
    }

    /** The user, who allows each permission request: the app gets the grant broadcast. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            // Grants at once and sends the result on the calling thread, with no dialog, while
            // Android's asks the user and may report a denial.
            grantPermission(device);
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    @Resetter
    public static void reset() {
        printers.clear();
    }

    private Printer printer;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        // A device not attached through attach() gets a null printer here, so transfers on it
        // throw, unlike Android, where any opened device can transfer.
        printer = printers.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Always true here, for any interface, where Android's claims it on the device and may
        // return false.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            printer.write(buffer, length);
            return length;
        }
        return printer.read(buffer, length, timeout);
    }
}
