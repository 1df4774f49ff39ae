/*
 * Drives the plug-in through the method names the host calls, passing JSON options. The printer is
 * a USB device attached through Robolectric's USB manager, and it records every byte it receives.
 * Each test starts with a fresh attached printer and an initialized SDK, and connect must come
 * before anything is printed. sent() hex-encodes everything received so far, so later assertions
 * in a test use endsWith or compare the whole stream. Results come back as JSObject, except that
 * calls rejected while disconnected return a bare message string.
 */
package com.galterel.mujoy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import examples.PluginHost;

import net.posprinter.utils.ByteUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.UsbPrinterStandIn;

/** The plug-in's calls as the host makes them, on a stand-in USB printer. */
@RunWith(RobolectricTestRunner.class)
public class XinyePrinterPluginTest {
    /**
     * NAME is attached with permission in setUp. LOCKED is attached without permission by the
     * tests that need a device the app may not open.
     */
    private static final String NAME = "/dev/bus/usb/001/002";
    private static final String LOCKED = "/dev/bus/usb/001/003";

    private Application app;
    private UsbPrinterStandIn.Printer printer;
    private Plugin plugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The last argument grants the app USB permission for this device.
        printer = UsbPrinterStandIn.attach(app, NAME, 0x1fc9, 0x2016, true);
        plugin = PluginHost.load("XinyePrinterPlugin", app);
        // Every test needs the SDK initialized first, and setUp fails at once if it is not.
        assertTrue(result("initXinyeSDK", "{}").getBoolean("success"));
    }

    /**
     * Returns whatever the host hands back: a JSObject for results, or a plain string when the
     * plug-in rejects the call.
     */
    private Object call(String method, String options) throws Exception {
        return PluginHost.call(plugin, method, new JSONObject(options));
    }

    private JSObject result(String method, String options) throws Exception {
        return (JSObject) call(method, options);
    }

    private void connect() throws Exception {
        // connectionInfo is a string holding a JSON array with one device path.
        assertTrue(result("connect", "{connectionInfo: '[\"" + NAME + "\"]'}").getBoolean("success"));
    }

    /**
     * Covers every byte the printer has received since it was attached, not only the bytes from
     * the last call.
     */
    private String sent() {
        return ByteUtils.bytesToHex(printer.received());
    }

    @Test
    public void connectsAndPrintsText() throws Exception {
        connect();
        assertTrue(result("isConnected", "{}").getBoolean("connected"));
        assertTrue(result("printText", "{content: 'Hi', copies: 2}").getBoolean("success"));
        // Each of the two copies arrives as the text followed by a line feed (0A), with no style
        // commands around it.
        assertEquals("48690A48690A", sent());
    }

    @Test
    public void detachingThePrinterDisconnects() throws Exception {
        connect();
        // The detach broadcast goes to the receiver through the main Looper, so the looper must be
        // idled before isConnected sees the disconnect.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result("isConnected", "{}").getBoolean("connected"));
    }

    @Test
    public void reportsSupportAndNoSerialPorts() throws Exception {
        assertTrue(result("checkSupport", "{}").getBoolean("supported"));
        assertEquals(0, result("getSerialPorts", "{}").getJSONArray("ports").length());
    }

    @Test
    public void connectReportsNoDeviceAnUnknownOneAndOneWithoutPermission() throws Exception {
        // With every device removed, connect fails before it looks at the requested path.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(printer.device);
        assertEquals("No USB devices found", result("connect", "{connectionInfo: '" + NAME + "'}").getString("message"));
        // Reattaching restores the device list, so the next failure is about the unknown path.
        UsbPrinterStandIn.attach(app, NAME, 0x1fc9, 0x2016, true);
        assertEquals("Specified USB device not found in available devices list",
                result("connect", "{connectionInfo: '/dev/bus/usb/009/009'}").getString("message"));
        UsbPrinterStandIn.attach(app, LOCKED, 0x1fc9, 0x2017, false);
        JSObject locked = result("connect", "{connectionInfo: '" + LOCKED + "'}");
        assertFalse(locked.getBoolean("success"));
        // A device without permission fails with error code -1 and leaves the plug-in
        // disconnected.
        assertEquals(-1, locked.getInt("errorCode"));
        assertFalse(result("isConnected", "{}").getBoolean("connected"));
    }

    @Test
    public void connectsToAnyUsbDevice() throws Exception {
        // With no path given, the call opens an attached device and returns its name.
        assertEquals(NAME, result("connectToAnyUsbDevice", "{}").getString("deviceInfo"));
        result("cutPaper", "{}");
        // cutPaper sends GS V 1.
        assertEquals("1D5601", sent());
        // still connected, and neither device may be opened: every device is tried, and the call fails
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .revokePermission(printer.device, app.getPackageName());
        UsbPrinterStandIn.attach(app, LOCKED, 0x1fc9, 0x2017, false);
        assertFalse(result("connectToAnyUsbDevice", "{}").getBoolean("success"));
    }

    @Test
    public void printsBarCodesOfBothKinds() throws Exception {
        connect();
        result("printBarCode", "{content: '12345', type: 73, width: 3, height: 80}");
        // The bytes run: align left, HRI position 00, width 3, height 0x50 = 80, then GS k type 73
        // with length 05 and the digits, then left alignment again.
        assertEquals("1B61001D48001D77031D68501D6B49053132333435" + "1B6100", sent());
        result("printBarcode", "{data: '123', codeType: 4}");
        // With only codeType 4, width defaults to 2 and height to 0x32 = 50, and the data ends in
        // NUL because types up to 6 carry no length. endsWith skips the first barcode, which is
        // still in the stream.
        assertTrue(sent().endsWith("1B61001D48001D77021D68321D6B0431323300" + "1B6100"));
    }

    @Test
    public void printsQrCodeWithItsModuleSizeAndAlignment() throws Exception {
        connect();
        result("printQRCode", "{data: 'QR', moduleSize: 5, alignment: 2}");
        // Alignment 2 comes first and is reset to 0 at the end. Module size 5 appears as 05, the
        // error level byte is 30, and the store length 05 is the two letters plus three.
        assertEquals("1B6102" + "1D286B0300314305" + "1D286B0300314530" + "1D286B05003150305152"
                + "1D286B0300315130" + "1B6100", sent());
    }

    @Test
    public void printsImageAtFullWidth() throws Exception {
        connect();
        assertTrue(result("printImage", "{image: 'examples/logo.png'}").getBoolean("success"));
        // GS v 0, 72 bytes (576 dots) a row, 288 rows: the 64 x 32 image scaled to 576 dots
        assertTrue(sent().startsWith("1B6100" + "1D76300048002001"));
        // Some raster bytes are fully set, so the image did not go out blank.
        assertTrue(sent().contains("FFFFFFFF"));
    }

    @Test
    public void cutsPaperAndOpensCashBox() throws Exception {
        connect();
        result("cutPaper", "{}");
        result("openCashBox", "{}");
        // Without options, openCashBox uses port 0, an on time of 0x1E and an off time of 0xFF.
        assertEquals("1D5601" + "1B70001EFF", sent());
    }

    @Test
    public void statusFollowsConnectAndDisconnect() throws Exception {
        // Before connect, the call is rejected with a plain message string instead of a result
        // object.
        assertEquals("Printer not connected", call("cutPaper", "{}"));
        connect();
        assertEquals("Connected Printer", result("getPrinters", "{}").getJSONArray("printers").getString(0));
        JSObject status = result("getStatus", "{}");
        assertEquals("normal", status.getString("paperStatus"));
        // A connected status carries no error key.
        assertFalse(status.has("error"));
        assertTrue(result("disconnect", "{}").getBoolean("success"));
        assertEquals("Printer not connected", result("getStatus", "{}").getString("error"));
        assertEquals("No Connected Printer", result("getPrinters", "{}").getJSONArray("printers").getString(0));
        assertEquals("Printer not connected", call("printText", "{content: 'Hi'}"));
        // Neither connecting, the status query, disconnecting nor the rejected print put any byte
        // on the printer.
        assertEquals("", sent());
        connect();
        // A failed connect to an unknown path also drops the working connection, so printing is
        // rejected again.
        result("connect", "{connectionInfo: '/dev/bus/usb/009/009'}");
        assertEquals("Printer not connected", call("printText", "{content: 'Hi'}"));
    }

    @Test
    public void listsUsbDevicesWithBusAndDevice() throws Exception {
        assertEquals(NAME, result("getUsbDevices", "{}").getJSONArray("devices").getString(0));
        assertEquals(NAME, result("getUsbDeviceList", "{}").getJSONArray("devices").getString(0));
        JSONObject info = result("getUsbDeviceInfo", "{}").getJSONArray("devices").getJSONObject(0);
        // bus and device match the last two path segments of NAME.
        assertEquals("001", info.getString("bus"));
        assertEquals("002", info.getString("device"));
        // One attached device is counted.
        assertEquals(1, result("checkUsbPermission", "{}").getInt("deviceCount"));
    }

    @Test
    public void requestsUsbPermissionSoThatConnectSucceeds() throws Exception {
        UsbPrinterStandIn.attach(app, LOCKED, 0x1fc9, 0x2017, false);
        // LOCKED is attached without permission, so the check reports false until the request is
        // answered.
        assertFalse(result("checkUsbPermission", "{}").getBoolean("hasPermission"));
        assertEquals("USB permission request initiated for device: " + LOCKED,
                result("requestUsbPermission", "{devicePath: '" + LOCKED + "'}").getString("message"));
        // The permission answer is delivered on the main Looper. Only after idling is the grant
        // logged under the plug-in's tag, and only then can connect succeed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("XinyePrinterPlugin").stream()
                .anyMatch(log -> log.msg.equals("USB permission granted for device: " + LOCKED)));
        assertTrue(result("checkUsbPermission", "{}").getBoolean("hasPermission"));
        assertTrue(result("connect", "{connectionInfo: '" + LOCKED + "'}").getBoolean("success"));
    }

    @Test
    public void testsUsbConnectionFormat() throws Exception {
        // The path arrives wrapped in single quotes and comes back without them, flagged as valid.
        JSObject format = result("testUsbConnectionFormat", "{connectionInfo: \"'" + NAME + "'\"}");
        assertEquals(NAME, format.getString("processedInfo"));
        assertTrue(format.getBoolean("formatValid"));
    }
}
