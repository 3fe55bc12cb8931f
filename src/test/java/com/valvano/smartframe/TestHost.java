package com.valvano.smartframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valvano.smartframe.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * The host's part in the job tests: what Android itself would do for the app (run the main
 * looper while the app's threads and the stand-ins answer, start MainService from the intents
 * the app sends, give the device an id, accept the user agreement once).
 */
public final class TestHost {
    private static ServiceController<MainService> service;
    private static Application serviceApp;

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** This phone's ANDROID_ID: each test class uses its own, so the cloud keeps them apart. */
    public static void deviceId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    public static void agreed() {
        app().getSharedPreferences("Agree", Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
    }

    /** Runs the main looper, delivering started services, until the condition holds. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and hands every intent the app sent with startService to MainService. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null || serviceApp != app()) {
                service = Robolectric.buildService(MainService.class, intent).create();
                serviceApp = app();
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running MainService, or null when the app has not started it. */
    public static MainService service() {
        return service == null || serviceApp != app() ? null : service.get();
    }
}
