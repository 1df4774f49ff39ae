/*
 * Stand-in for Capacitor's Plugin base class (Capacitor is not built here): the host gives it
 * the Context, then calls load().
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void load() {
    }
}
