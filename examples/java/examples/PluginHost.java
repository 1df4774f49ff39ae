/*
 * Acts as the Capacitor host under Robolectric. It reads the JSON script named by the calls
 * property, attaches the listed USB printers with their queued replies, and loads the named
 * plug-in from REGISTERED. It then makes each listed call in order and prints what every printer
 * received. Each call runs on its own thread while the test thread idles the main Looper, so
 * callbacks posted to the main thread can fire; a call that never settles costs 15 s and the
 * script goes on.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galterel.mujoy.plugins.XinyePrinterPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.posprinter.utils.ByteUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UsbPrinterStandIn;

/**
 * The host's part: starts the plug-in as Capacitor would, on the stand-in USB printers, and
 * makes the calls that the JSON file given by -Dcalls lists. Run it with
 * {@code mvn -B test -Dtest=PluginHost -Dcalls=examples/calls.json}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    /** The plug-ins this app registers, as a Capacitor app does. */
    private static final List<Class<? extends Plugin>> REGISTERED = List.of(XinyePrinterPlugin.class);

    @Test
    public void run() throws Exception {
        // Paths.get throws NullPointerException when -Dcalls is not given; the file is decoded
        // with the platform charset.
        JSONObject script = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        Application app = RuntimeEnvironment.getApplication();
        List<UsbPrinterStandIn.Printer> printers = new ArrayList<>();
        // The printers array is optional; without it no device is attached.
        JSONArray usb = script.optJSONArray("printers");
        for (int i = 0; usb != null && i < usb.length(); i++) {
            JSONObject p = usb.getJSONObject(i);
            // vidPid is two hex numbers split at the colon and parsed base 16, so "0a:1f" gives 10
            // and 31; without a colon, vidPid[1] throws ArrayIndexOutOfBoundsException.
            String[] vidPid = p.getString("vidPid").split(":");
            UsbPrinterStandIn.Printer printer = UsbPrinterStandIn.attach(app, p.getString("name"),
                    Integer.parseInt(vidPid[0], 16), Integer.parseInt(vidPid[1], 16), p.optBoolean("permission", true));
            JSONArray replies = p.optJSONArray("replies");
            for (int r = 0; replies != null && r < replies.length(); r++) {
                // Replies are queued in script order before any call runs, turned to bytes with
                // the platform charset.
                printer.reply(replies.getString(r).getBytes());
            }
            printers.add(printer);
        }
        // An unknown plugin name throws IllegalArgumentException here, before any call is made.
        Plugin plugin = load(script.getString("plugin"), app);
        JSONArray calls = script.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // A call without options gets an empty JSONObject, so PluginCall is always built from
            // a non-null object.
            JSONObject options = call.optJSONObject("options");
            // The settled value is not used here; the listener inside call already prints it.
            call(plugin, call.getString("method"), options != null ? options : new JSONObject());
        }
        // Dumped after the last call, so each line holds everything that printer got during the
        // whole script.
        for (UsbPrinterStandIn.Printer printer : printers) {
            System.out.println(printer.device.getDeviceName() + " received: " + ByteUtils.bytesToHex(printer.received()));
        }
    }

    public static Plugin load(String name, Application app) throws Exception {
        for (Class<? extends Plugin> type : REGISTERED) {
            if (type.getAnnotation(CapacitorPlugin.class).name().equals(name)) {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setContext(app);
                plugin.load();
                return plugin;
            }
        }
        throw new IllegalArgumentException("no plug-in named " + name);
    }

    /**
     * Makes one call on a plug-in thread while the main Looper runs, until it settles or 15 s
     * pass; gives what first settled it, the resolved JSObject or the rejection's message.
     */
    public static Object call(Plugin plugin, String method, JSONObject options) throws Exception {
        // getMethod finds only public methods taking a PluginCall and throws NoSuchMethodException
        // for other names; the annotation check then refuses public methods that lack
        // @PluginMethod.
        Method target = plugin.getClass().getMethod(method, PluginCall.class);
        if (!target.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(method + " is no @PluginMethod");
        }
        CountDownLatch settled = new CountDownLatch(1);
        // compareAndSet keeps only the first settlement; a later resolve or reject is printed but
        // does not change the result.
        AtomicReference<Object> first = new AtomicReference<>();
        PluginCall call = new PluginCall(options, new PluginCall.Listener() {
            @Override
            public void resolved(JSObject result) {
                System.out.println(method + " resolved " + result);
                first.compareAndSet(null, result);
                settled.countDown();
            }

            @Override
            public void rejected(String message) {
                System.out.println(method + " rejected " + message);
                first.compareAndSet(null, message);
                settled.countDown();
            }
        });
        // The call runs off the test thread, so this thread can keep idling the main Looper while
        // the plug-in works or blocks.
        new Thread(() -> {
            try {
                target.invoke(plugin, call);
            } catch (ReflectiveOperationException e) {
                // For InvocationTargetException the cause is the plug-in's own exception, and its
                // text becomes the rejection message; IllegalAccessException has no cause, giving
                // the text "null".
                call.reject(String.valueOf(e.getCause()));
            }
        }, "plugin").start();
        // On timeout the thread keeps running, and the result is null unless it settled just
        // before this line.
        if (!await(settled, 15000)) {
            System.out.println(method + " did not settle within 15 s");
        }
        return first.get();
    }

    /** Runs the main Looper until the latch opens or the time passes; tells whether it opened. */
    public static boolean await(CountDownLatch latch, long ms) throws InterruptedException {
        // The latch is checked every 10 ms and the Looper is idled between checks, so a latch
        // opened during an idle is seen on the next pass. The wait can exceed ms by one check and
        // one idle.
        long end = System.currentTimeMillis() + ms;
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // idle runs every task already due on the main Looper, which is where
            // mainThreadExecutor posts callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
