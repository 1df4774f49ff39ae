/*
 * Holds the library's shared state: the application context that init stores and createDevice
 * passes to new connections, one background thread for blocking work, and an executor that posts
 * to the main Looper. init must run before createDevice, or the new UsbConnection gets a null
 * context.
 */
package net.posprinter;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.connection.UsbConnection;

public class POSConnect {
    public static final int DEVICE_TYPE_USB = 1;

    public static Context appCtx;

    /** One thread, so that sends and reads keep their order. */
    public static final ExecutorService backgroundThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each command is posted through a new Handler on the main Looper, so callbacks run on the
     * main thread in the order they were posted.
     */
    public static final Executor mainThreadExecutor = command -> new Handler(Looper.getMainLooper()).post(command);

    public static void init(Context context) {
        appCtx = context.getApplicationContext();
    }

    public static Context getAppCtx() {
        return appCtx;
    }

    /** The names, such as /dev/bus/usb/001/002, of the attached USB devices. */
    public static List<String> getUsbDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A copy of the key set, so the caller may change the list without touching the manager's
        // map.
        return new ArrayList<>(usbManager.getDeviceList().keySet());
    }

    /** A new connection of that type, or null for a type that has none. */
    public static IDeviceConnection createDevice(int type) {
        // Only DEVICE_TYPE_USB has a connection; any other number gives null.
        if (type == DEVICE_TYPE_USB) {
            return new UsbConnection(appCtx);
        }
        return null;
    }
}
