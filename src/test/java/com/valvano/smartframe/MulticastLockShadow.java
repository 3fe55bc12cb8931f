package com.valvano.smartframe;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi multicast lock as Android has it: Robolectric makes the lock without its
 * binder, so the framework's toString (which ServiceBase logs each receive) would throw.
 */
@Implements(WifiManager.MulticastLock.class)
public class MulticastLockShadow extends ShadowWifiManager.ShadowMulticastLock {

    @Implementation
    @Override
    public String toString() {
        // Only the held state is reported, since the shadow knows it without the binder that the
        // framework's toString would need.
        return "MulticastLock{ " + (isHeld() ? "held" : "not held") + " }";
    }
}
