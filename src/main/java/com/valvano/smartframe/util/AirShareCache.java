package com.valvano.smartframe.util;

import android.content.Context;

/**
 * Holds the application context from init until deInit.
 */
public class AirShareCache {

    private static Context sContext;

    public static void init(Context context) {
        // The application context, so the static field keeps no activity alive.
        sContext = context.getApplicationContext();
    }

    public static void deInit() {
        // After deInit the context is null until init runs again.
        sContext = null;
    }
}
