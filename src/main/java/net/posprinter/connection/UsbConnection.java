/*
 * connectSync closes any earlier device and picks an attached device by name. After a permission
 * check, open claims the first interface with a bulk OUT endpoint and keeps that interface's bulk
 * IN endpoint, if any, for reads. Every outcome goes out through notifyStatus. While a device is
 * open, a receiver reports attaches and closes the connection when its own device is detached.
 * sendSync and readSync read usbConnection once into a local, so a concurrent closeSync leaves
 * them holding either the open connection or null.
 */
package net.posprinter.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import net.posprinter.IConnectListener;
import net.posprinter.POSConnect;

/**
 * A USB printer: its interface with a bulk OUT endpoint is claimed, written with bulkTransfer
 * OUT and read with bulkTransfer IN.
 */
public class UsbConnection extends SyncConnection {
    /**
     * Bounds each bulk write; reads use the caller's timeout instead.
     */
    private static final int TIMEOUT_MS = 3000;

    private final Context context;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private String deviceName;

    /**
     * Registered in connectSync only after a successful open and unregistered in closeSync, which
     * keeps the two calls paired.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A broadcast without a device gives an empty name rather than null, so the equals
            // below cannot throw.
            String name = device != null ? device.getDeviceName() : "";
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                notifyStatus(IConnectListener.USB_ATTACHED, name);
            } else if (name.equals(deviceName)) {
                closeSync();
                notifyStatus(IConnectListener.USB_DETACHED, name);
            }
        }
    };

    public UsbConnection(Context context) {
        this.context = context;
    }

    /** Connects to the attached device of that name, or to the first one when the name is empty. */
    @Override
    public boolean connectSync(String info, IConnectListener listener) {
        // Closing first releases a device and receiver registration left by an earlier connect, so
        // one connection holds at most one of each.
        closeSync();
        this.listener = listener;
        this.connectInfo = info;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // An empty info matches the first device the map yields. The first match ends the
            // search whatever the outcome, so a device without permission fails the connect
            // instead of trying the next.
            if (info.isEmpty() || device.getDeviceName().equals(info)) {
                if (!usbManager.hasPermission(device)) {
                    notifyStatus(IConnectListener.CONNECT_FAIL, "no permission for " + device.getDeviceName());
                    return false;
                }
                if (open(usbManager, device)) {
                    IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    // The receiver is registered only after a successful open, matching the early
                    // return in closeSync.
                    context.registerReceiver(usbReceiver, filter);
                    notifyStatus(IConnectListener.CONNECT_SUCCESS, "connected to " + deviceName);
                    return true;
                }
                notifyStatus(IConnectListener.CONNECT_FAIL, "cannot open " + device.getDeviceName());
                return false;
            }
        }
        // Reached when no device matches, including when none is attached.
        notifyStatus(IConnectListener.CONNECT_FAIL, "no USB device " + info);
        return false;
    }

    private boolean open(UsbManager usbManager, UsbDevice device) {
        // Interfaces without a bulk OUT endpoint are skipped; when several bulk endpoints share a
        // direction, the last one listed is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            if (out == null) {
                continue;
            }
            // The device is opened only once a usable interface is found; a failed open or claim
            // ends the search instead of trying later interfaces.
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (opened == null) {
                return false;
            }
            // force true lets Android detach a kernel driver holding the interface; a failed claim
            // closes the just-opened connection so it is not left open.
            if (!opened.claimInterface(intf, true)) {
                opened.close();
                return false;
            }
            usbConnection = opened;
            usbInterface = intf;
            endpointOut = out;
            endpointIn = in;
            deviceName = device.getDeviceName();
            return true;
        }
        return false;
    }

    @Override
    public synchronized void closeSync() {
        // Returns early when nothing is open, so closeSync may run before the first connect or
        // repeatedly; this also keeps unregisterReceiver, which throws for an unregistered
        // receiver, paired with the registration.
        if (usbConnection == null) {
            return;
        }
        context.unregisterReceiver(usbReceiver);
        usbConnection.releaseInterface(usbInterface);
        usbConnection.close();
        usbConnection = null;
        deviceName = null;
    }

    @Override
    public int sendSync(byte[] data) {
        UsbDeviceConnection current = usbConnection;
        // Gives -1 without a connection, else bulkTransfer's byte count or a negative value. An
        // empty array raises no SEND_FAIL even though nothing is written.
        int written = current == null ? -1 : current.bulkTransfer(endpointOut, data, data.length, TIMEOUT_MS);
        if (written < 1 && data.length > 0) {
            notifyStatus(IConnectListener.SEND_FAIL, "USB write failed");
        }
        return written;
    }

    @Override
    public byte[] readSync(int timeoutMs) {
        UsbDeviceConnection current = usbConnection;
        if (current == null || endpointIn == null) {
            return null;
        }
        // The buffer is 1024 bytes, or the endpoint's max packet size when that is larger, so one
        // read takes at most that much. A failed or timed-out transfer gives an empty array; null
        // means closed or no IN endpoint.
        byte[] buffer = new byte[Math.max(endpointIn.getMaxPacketSize(), 1024)];
        int read = current.bulkTransfer(endpointIn, buffer, buffer.length, timeoutMs);
        return read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
    }

    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_USB;
    }
}
