package com.valvano.smartframe.innernet.client;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Network helpers of the LAN client, reading the Wi-Fi state of the context given to
 * initContext.
 */
public class ServerUtil {

    private static Context sContext;

    public static void initContext(Context context) {
        // The application context, so the static field keeps no activity alive.
        sContext = context.getApplicationContext();
    }

    /**
     * The Wi-Fi network's broadcast address (ipAddress | ~netmask from the DHCP info) as the only
     * element, or null when there is no Wi-Fi address.
     */
    public static Object[] getBroadcast() {
        WifiManager wifi = getWifiManager();
        if (wifi == null) {
            return null;
        }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // An ipAddress of 0 means no address has been assigned.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        InetAddress address = toInetAddress(dhcp.ipAddress | ~dhcp.netmask);
        return address == null ? null : new Object[]{address};
    }

    /**
     * The phone's Wi-Fi IPv4 address, or null when there is none. Its toString() is "/a.b.c.d".
     */
    public static InetAddress getLocalInet4Addr() {
        WifiManager wifi = getWifiManager();
        if (wifi == null || wifi.getConnectionInfo() == null) {
            return null;
        }
        int ip = wifi.getConnectionInfo().getIpAddress();
        // getIpAddress returns 0 when Wi-Fi has no address.
        return ip == 0 ? null : toInetAddress(ip);
    }

    /**
     * The "key:value" lines of text as a map (see HttpReq.splitTextParams); null for null text.
     */
    public static HashMap<String, String> splitTextParams(String text) {
        if (text == null) {
            return null;
        }
        // Returns a new map on every call, so callers may change it.
        return new HashMap<String, String>(HttpReq.splitTextParams(text));
    }

    public static void assertResult(boolean result) {
        if (!result) {
            // Unchecked, so callers need not declare it.
            throw new IllegalStateException("Assertion failed");
        }
    }

    private static WifiManager getWifiManager() {
        if (sContext == null) {
            return null;
        }
        return (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
    }

    // WifiManager and DhcpInfo hold addresses as ints with the first octet in the lowest byte.
    private static InetAddress toInetAddress(int address) {
        byte[] bytes = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Example: 0x1701A8C0 gives bytes C0 A8 01 17, which is 192.168.1.23. The byte cast
            // keeps only the low 8 bits, so the sign-extending shift does no harm.
            bytes[k] = (byte) (address >> (k * 8));
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
