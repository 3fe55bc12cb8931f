/*
 * Holds the header fields of one text message as key/value pairs. parseMessage wraps the map that
 * ServerUtil.splitTextParams builds from the raw text. getString and getInt read single keys, and
 * toString writes the pairs back as "key:value" lines.
 */
package com.valvano.smartframe.innernet.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Frame Msg
 *
 */
final class ServiceMessage {

    Map<String, String> headers=new HashMap<String, String>();

    /**
     * Get String value
     */
    public String getString(String key) {
        return headers.get(key);
    }

    /**
     * Get Int value
     */
    public int getInt(String key, int defVal) {
        String value = headers.get(key);
        if (value == null) {
            return defVal;
        } else {
            // A value that is present but not numeric, such as "12a", throws NumberFormatException
            // instead of returning defVal.
            return Integer.parseInt(value);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);

        // The lines come out in HashMap iteration order, which need not match the order of the
        // received text.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sb.append(entry.getKey());
            sb.append(":");

            sb.append(entry.getValue());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * parse message
     */
    static ServiceMessage parseMessage(String msg) {
        // Only null text gives a null map, and callers then get null.
        HashMap<String, String> map = ServerUtil.splitTextParams(msg);
        if (map == null) {
            return null;
        }

        ServiceMessage message = new ServiceMessage();
        // Replaces the empty default map with the parsed one.
        message.headers = map;
        return message;
    }
}
