/*
 * Stand-in for Capacitor's PluginCall (Capacitor is not built here): the options of one call
 * from the web app, and its results. Every resolve and reject goes on to the listener that the
 * host gave, so a call settled more than once is seen each time.
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    public interface Listener {
        void resolved(JSObject result);

        void rejected(String message);
    }

    private final JSONObject options;
    private final Listener listener;

    public PluginCall(JSONObject options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public String getString(String name, String defaultValue) {
        return options.has(name) ? options.optString(name) : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        // optInt coerces here, so a non-numeric value gives 0, while Capacitor's returns the
        // default when the value is not an integer.
        return options.has(name) ? Integer.valueOf(options.optInt(name)) : defaultValue;
    }

    public void resolve(JSObject result) {
        listener.resolved(result);
    }

    public void reject(String message) {
        listener.rejected(message);
    }
}
