/*
 * Exposes a USB receipt printer, driven through the net.posprinter SDK, to the JavaScript side of
 * a Capacitor app; each @PluginMethod reads options from its PluginCall and answers with resolve
 * or reject. Device discovery goes through POSConnect.getUsbDevices, and caller-supplied
 * connection text is normalised by preprocessUsbConnectionInfo before it is matched against those
 * list entries. The fields deviceConnection, isConnected and posPrinter are shared by every
 * method: connect and connectToAnyUsbDevice set them from SDK status callbacks, and disconnect
 * clears them. Print, cut and cash box calls act only while isConnected is true and posPrinter is
 * set, and reject otherwise. USB permission can be requested separately, and its system reply
 * reaches usbPermissionReceiver, which only logs it.
 */
package com.galterel.mujoy.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;

import org.json.JSONArray;

@CapacitorPlugin(name = "XinyePrinterPlugin")
public class XinyePrinterPlugin extends Plugin {
    /**
     * Log tag shared by every Log call in the class, so one logcat filter shows all of the
     * plugin's output.
     */
    private static final String TAG = "XinyePrinterPlugin";
    /**
     * The same string builds the permission PendingIntent in requestUsbPermission and the
     * IntentFilter that registers usbPermissionReceiver, so the two must stay equal for the
     * system's reply to be received.
     */
    private static final String ACTION_USB_PERMISSION = "com.galterel.mujoy.USB_PERMISSION";

    // 设备类型常量
    private static final int DEVICE_TYPE_USB = 1;
    private static final int DEVICE_TYPE_BLUETOOTH = 2;
    private static final int DEVICE_TYPE_ETHERNET = 3;
    private static final int DEVICE_TYPE_SERIAL = 4;
    private static final int DEVICE_TYPE_NFC = 5;

    /**
     * Set in load and null before it; every method that lists USB devices or asks for UsbManager
     * reads it.
     */
    private Context context;
    /**
     * The SDK connection the plugin currently owns. connect replaces it before connecting,
     * connectToAnyUsbDevice swaps it only after a successful test connection, and disconnect
     * closes it and sets it to null.
     */
    private IDeviceConnection deviceConnection;
    /**
     * Only CONNECT_SUCCESS callbacks set this to true. Failure, detach, statuses 4 and 7, and
     * disconnect set it to false. The timeout task, the print methods, getStatus, getPrinters and
     * isConnected all read it.
     */
    private boolean isConnected = false;
    /**
     * Built over deviceConnection when a connection succeeds. If the constructor throws, the field
     * keeps whatever value it held before.
     */
    private POSPrinter posPrinter;

    // 创建线程池
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * Capacitor calls this once when it loads the plugin, so the cached context is available to
     * every later plugin method.
     */
    @Override
    public void load() {
        super.load();
        this.context = this.getContext();
        Log.d(TAG, "XinyePrinterPlugin loaded");
    }

    /**
     * Normalises the input through preprocessUsbConnectionInfo and then accepts the first list
     * entry that equals the result or contains it in either direction. For example,
     * "[/dev/bus/usb/001/002]" becomes /dev/bus/usb/001/002, which matches an entry with that same
     * path. A null input or a null list gives false.
     */
    private boolean isValidUsbConnectionFormat(String connectionInfo, List<String> availableDevices) {
        if (connectionInfo == null || availableDevices == null) {
            return false;
        }
        
        // 预处理连接信息，获取可能的原始设备路径
        String originalDevicePath = preprocessUsbConnectionInfo(connectionInfo);
        
        // Because containment is checked both ways, a fragment such as "001/002" also matches
        // /dev/bus/usb/001/002.
        for (String device : availableDevices) {
            if (device.equals(originalDevicePath) || device.contains(originalDevicePath) || originalDevicePath.contains(device)) {
                Log.d(TAG, "Found matching device: " + device);
                return true;
            }
        }

        return false;
    }

    /**
     * 预处理USB连接信息，提取出最可能的原始设备路径
     */
    private String preprocessUsbConnectionInfo(String connectionInfo) {
        // Null passes straight through. connect and testUsbConnectionFormat read the value with a
        // "" default, so they never pass null here.
        if (connectionInfo == null) {
            return null;
        }
        
        Log.d(TAG, "Original connection info: " + connectionInfo);
        
        // 去除首尾空格
        String trimmed = connectionInfo.trim();
        
        // 如果是以[开头]结尾的格式（可能包含多个设备信息）
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // 移除方括号
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        
        // 移除特殊字符
        trimmed = trimmed.replaceAll("^\"|\"$", ""); // 移除首尾的双引号
        // These steps run after the brackets are removed, so an input of ["/dev/bus/usb/001/002"]
        // ends as /dev/bus/usb/001/002. Each regex strips at most one leading and one trailing
        // quote.
        trimmed = trimmed.replaceAll("^'|'$", ""); // 移除首尾的单引号
        
        // 如果是Android格式路径，则提取/dev/bus/usb/部分
        if (!trimmed.startsWith("/dev/bus/usb/") && trimmed.contains("/dev/bus/usb/")) {
            // 提取/dev/bus/usb/开始的部分
            String[] parts = trimmed.split(",");
            // This applies to comma-separated input such as "name, /dev/bus/usb/001/002", where
            // the first part that starts with the path prefix is kept. If no part starts with the
            // prefix, trimmed is left unchanged.
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("/dev/bus/usb/")) {
                    trimmed = part;
                    break;
                }
            }
        }
        
        // 如果是VID:PID格式，则尝试转换为对应的设备路径
        if (trimmed.matches("^[0-9a-fA-F]{4}:[0-9a-fA-F]{4}$")) {
            // The regex accepts exactly four hex digits, a colon, and four more hex digits, as in
            // "0abc:1234". Any other shape skips this block.
            Log.d(TAG, "Detected VID:PID format, attempting to convert to device path");
            // 获取所有USB设备列表
            List<String> availableDevices = POSConnect.getUsbDevices(context);
            // Each device entry is searched case-insensitively for the VID:PID text. If no entry
            // contains it, or the list is null, the VID:PID string is returned unchanged.
            if (availableDevices != null) {
                // 查找匹配VID:PID的设备
                for (String device : availableDevices) {
                    // 简单的字符串匹配
                    if (device.toLowerCase().contains(trimmed.toLowerCase())) {
                        Log.d(TAG, "Converted VID:PID to device path: " + device);
                        trimmed = device;
                        break;
                    }
                }
            }
        }
        
        Log.d(TAG, "Processed connection info: " + trimmed);
        return trimmed;
    }

    /**
     * Resolves supported as true without querying any hardware. The false branch is reached only
     * if building the result itself throws.
     */
    @PluginMethod
    public void checkSupport(PluginCall call) {
        try {
            // 检查设备是否支持芯烨打印机操作
            JSObject result = new JSObject();
            result.put("supported", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error checking support", e);
            JSObject result = new JSObject();
            result.put("supported", false);
            call.resolve(result);
        }
    }

    /**
     * The device count and list come from the SDK, while the permission flag comes from
     * UsbManager. Every path resolves with success true unless something throws, in which case the
     * call is rejected.
     */
    @PluginMethod
    public void checkUsbPermission(PluginCall call) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            List<String> devices = POSConnect.getUsbDevices(context);

            JSObject result = new JSObject();
            result.put("success", true);

            // hasPermission is true when the SDK lists at least one device and the app has
            // UsbManager's permission for every listed device.
            if (usbManager != null && devices != null && !devices.isEmpty()) {
                // allMatch runs over UsbManager's own device list, not over the SDK's string list.
                result.put("hasPermission", usbManager.getDeviceList().values().stream()
                        .allMatch(usbManager::hasPermission));
                result.put("deviceCount", devices.size());
                result.put("devices", devices);
            } else {
                result.put("hasPermission", false);
                result.put("deviceCount", 0);
                // An empty JSONArray is used so that callers always get an array field under
                // devices, even when nothing is found.
                result.put("devices", new JSONArray());
            }

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Check USB permission exception", e);
            call.reject("Check USB permission exception: " + e.getMessage());
        }
    }

    /**
     * Closes any previous connection, builds a listener, creates a USB connection and starts a
     * 10-second timeout task. It then normalises the requested info and connects only if that info
     * matches an SDK-listed device. The final outcome arrives through the listener, not through
     * this method's return.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        try {
            String connectionInfo = call.getString("connectionInfo", "");
            // The type is always USB here. It is used to create the connection and is echoed in
            // the log and in some failure payloads.
            int deviceType = DEVICE_TYPE_USB; // 默认使用USB设备类型

            Log.d(TAG, "Attempting to connect to device. Type: " + deviceType + ", Info: " + connectionInfo);

            // 如果已有连接，先关闭
            if (deviceConnection != null) {
                // Closing comes first, so the old connection is released before deviceConnection
                // is reassigned below. Clearing isConnected means a late success from the old
                // connection's state cannot hide the new timeout.
                deviceConnection.close();
                isConnected = false;
            }

            // 创建连接监听器
            IConnectListener connectListener = new IConnectListener() {
                // Every branch resolves this same call with a success flag, a message and
                // logMessage. Which branch runs decides whether isConnected changes.
                @Override
                public void onStatus(int code, String connInfo, String msg) {
                    Log.d(TAG, "Received connection status: code=" + code + ", connInfo=" + connInfo + ", msg=" + msg);

                    // 根据状态码确定成功状态
                    boolean isSuccess = (code == IConnectListener.CONNECT_SUCCESS);
                    JSObject resultObj = new JSObject();

                    // 处理参数
                    String logMessage = "old deviceInfo =" + connectionInfo + ", connInfo=" + connInfo;

                    // 根据不同的连接状态码处理
                    switch (code) {
                        case IConnectListener.CONNECT_SUCCESS:
                            Log.d(TAG, "Connection successful: " + msg);
                            isConnected = true;
                            // 创建POSPrinter实例
                            try {
                                // Reads the deviceConnection field at callback time. This is the
                                // connection created below in this method, unless a later connect
                                // has replaced it.
                                posPrinter = new POSPrinter(deviceConnection);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to create POSPrinter instance", e);
                            }

                            resultObj.put("success", true);
                            resultObj.put("message", "Connection successful: " + msg);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;

                        case IConnectListener.CONNECT_FAIL:
                            Log.e(TAG, "Connection failed: " + msg);
                            isConnected = false;
                            resultObj.put("success", false);
                            resultObj.put("message", "Connection failed: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            resultObj.put("deviceType", deviceType);
                            call.resolve(resultObj);
                            break;

                        // Attach is reported as success but leaves isConnected unchanged, so print
                        // calls stay rejected until a real CONNECT_SUCCESS arrives.
                        case IConnectListener.USB_ATTACHED:
                            Log.d(TAG, "USB attached: " + msg);
                            resultObj.put("success", true);
                            resultObj.put("message", "USB attached: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;

                        case IConnectListener.USB_DETACHED:
                            Log.e(TAG, "USB detached: " + msg);
                            isConnected = false;
                            resultObj.put("success", false);
                            resultObj.put("message", "USB detached: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;

                        // Statuses 4 and 7 are matched by their literal values. Each clears
                        // isConnected and resolves failure with its own message.
                        case 4:
                            Log.e(TAG, "Connection interrupted: " + msg);
                            isConnected = false;
                            resultObj.put("success", false);
                            resultObj.put("message", "Connection interrupted: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;

                        // A send failure is reported but leaves isConnected as it was, so later
                        // print calls are still attempted.
                        case IConnectListener.SEND_FAIL:
                            Log.e(TAG, "Send failed: " + msg);
                            resultObj.put("success", false);
                            resultObj.put("message", "Send failed: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            resultObj.put("deviceType", deviceType);
                            call.resolve(resultObj);
                            break;

                        case 7:
                            Log.e(TAG, "Bluetooth interrupted: " + msg);
                            isConnected = false;
                            resultObj.put("success", false);
                            resultObj.put("message", "Bluetooth interrupted: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;

                        // Covers any status code not listed above. errorCode carries the raw value
                        // so callers can tell these cases apart.
                        default:
                            Log.d(TAG, "Other connection status: " + code + ", msg: " + msg);
                            resultObj.put("success", isSuccess);
                            resultObj.put("message", "Connection status: " + msg);
                            resultObj.put("errorCode", code);
                            resultObj.put("logMessage", logMessage);
                            call.resolve(resultObj);
                            break;
                    }
                }
            };

            // 根据设备类型创建连接
            deviceConnection = POSConnect.createDevice(deviceType);
            // A null connection means the SDK offered nothing for this type. The method returns
            // before the timeout task is started.
            if (deviceConnection == null) {
                Log.e(TAG, "Failed to create device connection for type: " + deviceType);
                JSObject resultObj = new JSObject();
                resultObj.put("success", false);
                resultObj.put("message", "Unsupported device type: " + deviceType);
                call.resolve(resultObj);
                return;
            }

            // 超时处理，实际连接状态由回调决定
            executorService.execute(() -> {
                try {
                    Thread.sleep(10000); // 10秒超时
                    if (!isConnected) {
                        Log.e(TAG, "Connection timeout after 10 seconds");
                        JSObject resultObj = new JSObject();
                        resultObj.put("success", false);
                        resultObj.put("message", "Connection timeout after 10 seconds");
                        call.resolve(resultObj);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the pool thread still sees the interrupt
                    // after the sleep is cut short.
                    Thread.currentThread().interrupt();
                }
            });

            Log.d(TAG, "Initializing USB connection...");
            Log.d(TAG, "Connecting to USB device with info: " + connectionInfo);
            // The normalised string is used both for matching below and as the argument to
            // deviceConnection.connect.
            String deviceInfo = preprocessUsbConnectionInfo(connectionInfo);
            Log.d(TAG, "Processed USB connection info: " + deviceInfo);

            // 在可用设备列表中查找指定的USB设备
            List<String> availableDevices = POSConnect.getUsbDevices(context);
            Log.d(TAG, "Available USB devices: " + (availableDevices != null ? availableDevices.toString() : "null"));

            if (availableDevices == null || availableDevices.isEmpty()) {
                Log.e(TAG, "No USB devices found");
                JSObject resultObj = new JSObject();
                resultObj.put("success", false);
                resultObj.put("message", "No USB devices found");
                call.resolve(resultObj);
                return;
            }

            for (String device : availableDevices) {
                // Only the first matching entry is tried. For example, a deviceInfo of "001/002"
                // matches /dev/bus/usb/001/002, and the normalised deviceInfo, not the list entry,
                // is what gets passed to connect.
                if (device.contains(deviceInfo) || deviceInfo.contains(device)) {
                    Log.d(TAG, "Found matching USB device in available devices list");
                    try {
                        // Blocks the calling thread for one second before connecting; the log
                        // message ties this pause to USB permission.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Interrupted while waiting for USB permission", e);
                        Thread.currentThread().interrupt();
                    }
                    try {
                        Log.d(TAG, "Calling deviceConnection.connect with: " + deviceInfo);
                        // The result comes later through connectListener, so the method returns
                        // right after this call whether or not the connection eventually succeeds.
                        deviceConnection.connect(deviceInfo, connectListener);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception when connecting to specified USB device: " + deviceInfo, e);
                        JSObject resultObj = new JSObject();
                        resultObj.put("success", false);
                        resultObj.put("message", "Exception when connecting to specified USB device: " + e.getMessage());
                        resultObj.put("processedConnectionInfo", deviceInfo);
                        // A synchronous exception from connect is resolved as a failure, and
                        // processedConnectionInfo shows which string was actually tried.
                        call.resolve(resultObj);
                    }
                    return;
                }
            }

            Log.e(TAG, "Specified USB device not found in available devices list");
            JSObject resultObj = new JSObject();
            resultObj.put("success", false);
            resultObj.put("message", "Specified USB device not found in available devices list");
            // Returning the list lets the caller pick a string that would pass the match above.
            resultObj.put("availableDevices", availableDevices);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Connection device exception", e);
            // Anything thrown before the listener takes over, for example while creating the
            // device or listing USB devices, rejects the call instead of resolving it.
            call.reject("Connection device exception: " + e.getMessage());
        }
    }

    /**
     * 连接到任意可用的USB设备
     */
    @PluginMethod
    public void connectToAnyUsbDevice(PluginCall call) {
        // Tries the SDK's devices in list order, each with a fresh temporary connection and its
        // own listener, waiting 5 seconds after each attempt. A success adopts the temporary
        // connection as deviceConnection and ends the loop. A failure closes that connection, and
        // only a failure on the last entry resolves the overall failure.
        try {
            Log.d(TAG, "Attempting to connect to any available USB device");
            
            // 获取USB设备列表
            List<String> usbDevices = POSConnect.getUsbDevices(context);
            
            if (usbDevices != null && !usbDevices.isEmpty()) {
                Log.d(TAG, "Found " + usbDevices.size() + " USB devices, attempting to connect to each");
                
                // 尝试连接所有发现的设备
                for (String device : usbDevices) {
                    Log.d(TAG, "Attempting to connect to device: " + device);
                    
                    // 尝试连接这个设备
                    String deviceInfo = preprocessUsbConnectionInfo(device);
                    
                    // 创建临时连接进行测试
                    IDeviceConnection tempConnection = POSConnect.createDevice(DEVICE_TYPE_USB);
                    if (tempConnection == null) {
                        Log.e(TAG, "Failed to create temporary device connection");
                        continue;
                    }
                    
                    // 设置临时连接监听器
                    IConnectListener tempListener = new IConnectListener() {
                        @Override
                        public void onStatus(int code, String connInfo, String msg) {
                            Log.d(TAG, "Temporary connection status: code=" + code + ", connInfo=" + connInfo + ", msg=" + msg);
                            
                            // The previously owned connection is closed before the swap, so the
                            // plugin never holds two open connections after a success.
                            if (code == IConnectListener.CONNECT_SUCCESS) {
                                // 连接成功，使用此设备
                                Log.d(TAG, "Successfully connected to device: " + deviceInfo);
                                
                                // 关闭之前的连接（如果存在）
                                if (deviceConnection != null) {
                                    deviceConnection.close();
                                }
                                
                                // 设置新的连接
                                deviceConnection = tempConnection;
                                isConnected = true;
                                
                                // 创建POSPrinter实例
                                try {
                                    posPrinter = new POSPrinter(deviceConnection);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to create POSPrinter instance", e);
                                }
                                
                                JSObject result = new JSObject();
                                result.put("success", true);
                                result.put("message", "Connected to device: " + deviceInfo);
                                result.put("deviceInfo", deviceInfo);
                                call.resolve(result);
                            } else {
                                // 连接失败，关闭临时连接
                                Log.e(TAG, "Failed to connect to device: " + deviceInfo + ", error: " + msg);
                                tempConnection.close();
                                
                                // 检查是否是最后一个设备
                                int currentIndex = usbDevices.indexOf(device);
                                if (currentIndex == usbDevices.size() - 1) {
                                    // 这是最后一个设备，返回失败
                                    JSObject result = new JSObject();
                                    result.put("success", false);
                                    result.put("message", "Failed to connect to any USB device. Last attempt: " + msg);
                                    call.resolve(result);
                                }
                            }
                        }
                    };
                    
                    // 尝试连接
                    try {
                        // The listener may fire on another thread. The 5-second sleep below gives
                        // it time before the loop moves on to the next device.
                        tempConnection.connect(deviceInfo, tempListener);
                        
                        // 等待一段时间，看是否连接成功
                        try {
                            Thread.sleep(5000); // 5秒超时
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // An interrupt during the wait ends the whole method, not just the
                            // current attempt.
                            return; // 退出循环
                        }
                        
                        // 检查是否已连接
                        if (deviceConnection == tempConnection) {
                            return; // 已连接，退出循环
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception connecting to device: " + deviceInfo, e);
                        // A device whose connect throws takes the listener's failure branch, which
                        // closes it and, for the last device, sends the failure result.
                        tempListener.onStatus(IConnectListener.CONNECT_FAIL, deviceInfo, e.getMessage());
                    }
                }
            } else {
                Log.e(TAG, "No USB devices found");
                JSObject result = new JSObject();
                result.put("success", false);
                result.put("message", "No USB devices found");
                call.resolve(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in connectToAnyUsbDevice", e);
            call.reject("Error in connectToAnyUsbDevice: " + e.getMessage());
        }
    }
    
    /**
     * Sends a cut command through posPrinter when connected, and rejects with "Printer not
     * connected" otherwise.
     */
    @PluginMethod
    public void cutPaper(PluginCall call) {
        try {
            // Both checks are needed, because isConnected can be true while posPrinter is null if
            // the POSPrinter constructor threw. The other print and cash box methods use the same
            // guard.
            if (isConnected && posPrinter != null) {
                // 执行切纸操作
                posPrinter.cutPaper();
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Cut paper successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Cut paper exception", e);
            call.reject("Cut paper exception: " + e.getMessage());
        }
    }

    /**
     * Drops the printer wrapper, closes and clears the connection, then clears the flag. Calling
     * it with nothing connected still resolves success. It rejects only if close throws.
     */
    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            if (posPrinter != null) {
                posPrinter = null;
            }

            if (deviceConnection != null) {
                deviceConnection.close();
                deviceConnection = null;
            }

            isConnected = false;

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "Disconnect successful");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Disconnect exception", e);
            call.reject("Disconnect exception: " + e.getMessage());
        }
    }

    /**
     * Runs only when the garbage collector finalises the plugin, which has no fixed timing.
     * shutdown stops new tasks, but a timeout task that is already queued still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        // 关闭线程池
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        super.finalize();
    }

    /**
     * Returns a single label chosen from isConnected, without asking the device for anything.
     */
    @PluginMethod
    public void getPrinters(PluginCall call) {
        try {
            // 根据连接状态返回打印机名称
            JSObject result = new JSObject();
            result.put("printers", new String[]{isConnected ? "Connected Printer" : "No Connected Printer"});
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get printers exception", e);
            JSObject result = new JSObject();
            result.put("printers", new String[]{});
            call.resolve(result);
        }
    }

    /**
     * Always resolves an empty ports array; no serial lookup is performed.
     */
    @PluginMethod
    public void getSerialPorts(PluginCall call) {
        try {
            // 返回空的串口列表
            JSObject result = new JSObject();
            result.put("ports", new String[]{});
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get serial ports exception", e);
            JSObject result = new JSObject();
            result.put("ports", new String[]{});
            call.resolve(result);
        }
    }

    /**
     * Every field is derived from isConnected alone. paperStatus and coverOpen are fixed values,
     * not readings from the printer.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            // 获取打印机状态
            JSObject result = new JSObject();
            result.put("connected", isConnected);

            if (isConnected) {
                result.put("paperStatus", "normal");
            } else {
                result.put("paperStatus", "unknown");
            }

            result.put("coverOpen", false);
            // error is null when connected and carries a message otherwise.
            result.put("error", isConnected ? null : "Printer not connected");

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get status exception", e);
            JSObject result = new JSObject();
            result.put("connected", false);
            result.put("paperStatus", "unknown");
            result.put("coverOpen", false);
            result.put("error", "Error getting status: " + e.getMessage());
            call.resolve(result);
        }
    }

    /**
     * Lists the SDK's device paths and, for paths in the standard /dev/bus/usb/ form, adds the bus
     * and device numbers. usbManager is only checked for null and is not used otherwise.
     */
    @PluginMethod
    public void getUsbDeviceInfo(PluginCall call) {
        try {
            // 获取已连接的USB设备信息
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            List<String> devices = POSConnect.getUsbDevices(context);

            JSObject result = new JSObject();
            result.put("success", true);

            JSONArray deviceInfoArray = new JSONArray();

            if (devices != null && !devices.isEmpty() && usbManager != null) {
                for (String devicePath : devices) {
                    JSObject deviceInfo = new JSObject();
                    deviceInfo.put("path", devicePath);

                    // 从设备路径中解析总线号和设备号
                    if (devicePath.startsWith("/dev/bus/usb/")) {
                        // For example, "/dev/bus/usb/001/002" splits into ["", "dev", "bus",
                        // "usb", "001", "002"], so parts[4] is "001" and parts[5] is "002".
                        String[] parts = devicePath.split("/");
                        if (parts.length >= 6) {
                            deviceInfo.put("bus", parts[4]);
                            deviceInfo.put("device", parts[5]);
                        }
                    }

                    deviceInfoArray.put(deviceInfo);
                }
                result.put("devices", deviceInfoArray);
            } else {
                result.put("devices", new JSONArray());
            }

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get USB device info exception", e);
            call.reject("Get USB device info exception: " + e.getMessage());
        }
    }

    /**
     * Resolves the SDK device list as is, with null turned into an empty list.
     */
    @PluginMethod
    public void getUsbDeviceList(PluginCall call) {
        try {
            // 获取USB设备列表
            List<String> devices = POSConnect.getUsbDevices(this.context);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("devices", devices != null ? devices : new ArrayList<>());

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get USB device list exception", e);
            call.reject("Get USB device list exception: " + e.getMessage());
        }
    }

    /**
     * Gives the same result as getUsbDeviceList, and also logs each entry with its index.
     */
    @PluginMethod
    public void getUsbDevices(PluginCall call) {
        try {
            // 获取USB设备列表
            List<String> devices = POSConnect.getUsbDevices(this.context);
            Log.d(TAG, "Found " + (devices != null ? devices.size() : 0) + " USB devices");
            
            // 打印每个设备的详细信息用于调试
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    String deviceInfo = devices.get(i);
                    Log.d(TAG, "USB Device " + i + ": " + deviceInfo);
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("devices", devices != null ? devices : new ArrayList<>());

            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Get USB devices exception", e);
            call.reject("Get USB devices exception: " + e.getMessage());
        }
    }

    /**
     * Wraps POSConnect.init. None of the other SDK calls in this class call init themselves.
     */
    @PluginMethod
    public void initXinyeSDK(PluginCall call) {
        try {
            // 初始化芯烨SDK
            POSConnect.init(getContext());
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "芯烨SDK初始化成功");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "初始化芯烨SDK失败", e);
            call.reject("初始化芯烨SDK失败: " + e.getMessage());
        }
    }

    /**
     * Reports the cached flag without probing the connection, and never rejects.
     */
    @PluginMethod
    public void isConnected(PluginCall call) {
        JSObject result = new JSObject();
        result.put("connected", isConnected);
        call.resolve(result);
    }

    /**
     * Guarded like cutPaper. It passes the fixed argument 0 to openCashBox.
     */
    @PluginMethod
    public void openCashBox(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                // 开启钱箱
                posPrinter.openCashBox(0);
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Open cash box successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Open cash box exception", e);
            call.reject("Open cash box exception: " + e.getMessage());
        }
    }

    /**
     * Reads content, type, width, height and copies, using defaults 0, 2 and 50 for the numeric
     * settings. It prints the barcode once per copy. With copies at 0 or below the loop never
     * runs, but the call still resolves success.
     */
    @PluginMethod
    public void printBarCode(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                String content = call.getString("content", "");
                int type = call.getInt("type", 0); // 条码类型
                int width = call.getInt("width", 2); // 条码宽度
                int height = call.getInt("height", 50); // 条码高度
                int copies = call.getInt("copies", 1);

                for (int i = 0; i < copies; i++) {
                    posPrinter.printBarCode(content, type, width, height, 0, 0);
                }
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Barcode print successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Print barcode exception", e);
            call.reject("Print barcode exception: " + e.getMessage());
        }
    }

    /**
     * A separate entry point whose name differs only in letter case. It reads data and codeType,
     * prints one copy, and always uses width 2 and height 50.
     */
    @PluginMethod
    public void printBarcode(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                String data = call.getString("data", "");
                int codeType = call.getInt("codeType", 0); // 条码类型

                posPrinter.printBarCode(data, codeType, 2, 50, 0, 0);
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Barcode print successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Print barcode exception", e);
            call.reject("Print barcode exception: " + e.getMessage());
        }
    }

    /**
     * Reads image, falls back to imagePath when image is empty, and passes the string unchanged to
     * printBitmap with fixed numeric arguments. A copies value of 0 or below prints nothing but
     * still resolves success.
     */
    @PluginMethod
    public void printImage(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                String image = call.getString("image", "");
                if (image.isEmpty()) {
                    image = call.getString("imagePath", "");
                }
                int copies = call.getInt("copies", 1);

                for (int i = 0; i < copies; i++) {
                    posPrinter.printBitmap(image, 0, 576, 0);
                }
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Image print successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Print image exception", e);
            call.reject("Print image exception: " + e.getMessage());
        }
    }

    /**
     * Reads data, moduleSize and alignment, defaulting to 6 and 1, and prints one QR code.
     */
    @PluginMethod
    public void printQRCode(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                String data = call.getString("data", "");
                int moduleSize = call.getInt("moduleSize", 6);
                int alignment = call.getInt("alignment", 1);

                posPrinter.printQRCode(data, moduleSize, alignment);
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "QR code print successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Print QR code exception", e);
            call.reject("Print QR code exception: " + e.getMessage());
        }
    }

    /**
     * Reads content and falls back to text when it is empty. Each copy sends the string followed
     * by a newline, so content "abc" with copies 2 sends "abc\n" twice.
     */
    @PluginMethod
    public void printText(PluginCall call) {
        try {
            if (isConnected && posPrinter != null) {
                String content = call.getString("content", "");
                if (content.isEmpty()) {
                    content = call.getString("text", "");
                }
                int copies = call.getInt("copies", 1);

                for (int i = 0; i < copies; i++) {
                    posPrinter.printString(content + "\n");
                }
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "Text print successful");
                call.resolve(result);
            } else {
                call.reject("Printer not connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "Print text exception", e);
            call.reject("Print text exception: " + e.getMessage());
        }
    }

    /**
     * Finds the first SDK entry that contains devicePath, or the first entry of all when
     * devicePath is empty. It registers usbPermissionReceiver and then looks for a UsbManager
     * device whose name appears in that entry. The call resolves as soon as the system request is
     * started; the grant or denial arrives later at the receiver.
     */
    @PluginMethod
    public void requestUsbPermission(PluginCall call) {
        try {
            String devicePath = call.getString("devicePath", "");

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                List<String> devices = POSConnect.getUsbDevices(context);
                if (devices != null && !devices.isEmpty()) {
                    for (String device : devices) {
                        if (devicePath.isEmpty() || device.contains(devicePath)) {
                            // 注册USB权限接收器
                            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                            context.registerReceiver(usbPermissionReceiver, filter);

                            // 查找对应的UsbDevice
                            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                                if (device.contains(usbDevice.getDeviceName())) {
                                    // setPackage limits the broadcast to this app. FLAG_MUTABLE
                                    // lets the system add EXTRA_DEVICE and
                                    // EXTRA_PERMISSION_GRANTED to the intent it delivers.
                                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0,
                                            new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                                            PendingIntent.FLAG_MUTABLE));
                                    JSObject result = new JSObject();
                                    result.put("success", true);
                                    result.put("message", "USB permission request initiated for device: " + usbDevice.getDeviceName());
                                    call.resolve(result);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Reached when there is no UsbManager, the SDK lists no devices, or no entry and
            // UsbManager device pair matches.
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "USB device not found");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Request USB permission exception", e);
            call.reject("Request USB permission exception: " + e.getMessage());
        }
    }

    /**
     * 测试USB连接格式
     */
    @PluginMethod
    public void testUsbConnectionFormat(PluginCall call) {
        try {
            String connectionInfo = call.getString("connectionInfo", "");
            Log.d(TAG, "Testing USB connection format: " + connectionInfo);
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("originalInfo", connectionInfo);
            result.put("processedInfo", preprocessUsbConnectionInfo(connectionInfo));
            
            // 获取可用的USB设备列表用于对比
            List<String> availableDevices = POSConnect.getUsbDevices(context);
            result.put("availableDevices", availableDevices != null ? availableDevices : new ArrayList<>());
            
            // 检查连接信息是否匹配可用设备
            boolean isValidFormat = isValidUsbConnectionFormat(connectionInfo, availableDevices);
            result.put("formatValid", isValidFormat);
            
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error testing USB connection format", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Error testing USB connection format: " + e.getMessage());
            call.resolve(result);
        }
    }

    // USB权限接收器
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        // Acts only on ACTION_USB_PERMISSION broadcasts and logs whether permission was granted.
        // It changes no plugin state, so connecting still needs a separate call to connect.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver instance, so two permission broadcasts are handled one at a
                // time.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(TAG, "USB permission granted for device: " + device.getDeviceName());
                        }
                    } else {
                        Log.e(TAG, "USB permission denied for device: " +
                                (device != null ? device.getDeviceName() : "unknown"));
                    }
                }
            }
        }
    };
}
