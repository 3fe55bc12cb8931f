/*
 * Reads a header block of Key:Value lines ending in a blank line into a string map, then serves
 * typed lookups that fall back to a default when a key is absent. parseRequest pulls lines through
 * readLine and records ContLen as contentLength. Only the header is read, so any body stays on the
 * stream for the caller.
 */
package com.valvano.smartframe.innernet.client;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class AShareRequest {
    private static final String TAG = "AShareRequest";
    int contentLength = 0;
    Map<String, String> headers = new HashMap<String, String>();

    public String getString(String key) {
        return headers.get(key);
    }

    public String getString(String key, String defValue) {
        String val = headers.get(key);
        if (val != null) {
            return val;
        }
        return defValue;
    }

    /**
     * Values are stored untrimmed, so a header such as "REPLY: 200" makes parseInt throw
     * NumberFormatException instead of returning the default.
     */
    public int getInt(String key, int defValue) {
        String val = headers.get(key);
        if (val == null) {
            return defValue;
        }
        return Integer.parseInt(val);
    }

    public float getFloat(String key, float defValue) {
        String val = headers.get(key);
        if (val == null) {
            return defValue;
        }
        return Float.parseFloat(val);
    }

    /**
     * Any value other than "true", in any case, gives false.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String val = headers.get(key);
        if (val == null) {
            return defValue;
        }
        return Boolean.parseBoolean(val);
    }

    public String toString() {
        StringBuffer strBuf = new StringBuffer(256);
        for (Map.Entry<String, String> entry : headers.entrySet()) {

            strBuf.append(entry.getKey());
            strBuf.append(":");
            strBuf.append(entry.getValue());
            strBuf.append("\n");
        }
        return strBuf.toString();
    }

    /**
     * Returns null when no header lines come before the blank line; end of stream reads as an
     * empty line, so a closed stream also gives null. For a duplicate key the later value replaces
     * the earlier one.
     */
    static AShareRequest parseRequest(InputStream in, byte[] byteBuf)
            throws Exception {
        String line;

        AShareRequest request = new AShareRequest();
        Map<String, String> headers = request.headers;

        // parse header
        while (!(line = readLine(in, byteBuf)).equals("")) {
            // Splits at the first colon only, so values may contain colons: "Cache1:/a:b" gives
            // key Cache1 and value "/a:b". A line with no colon throws.
            String[] pair = line.split(":", 2);
            if (pair.length != 2) {
                throw new RuntimeException("Bad header line:" + line);
            }

            headers.put(pair[0], pair[1]);
            if (pair[0].equals(AShareProtocol.ContentLength)) {
                request.contentLength = Integer.parseInt(pair[1].trim());
            }
        }
        String contLenStr = headers.get(AShareProtocol.ContentLength);

        if (contLenStr != null) {
            request.contentLength = Integer.parseInt(contLenStr.trim());
        } else if (headers.isEmpty()) {
            Log.d(TAG, "No header");
            return null;

        }

        return request;
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed; the client passes a
     * BufferedInputStream. Stops at '\n', which is dropped, or at end of stream, keeps any '\r',
     * decodes UTF-8, and throws if the line exceeds buf.
     */
    static final String readLine(InputStream in, byte[] buf) throws Exception {
        int i = 0;
        do {
            int ch = in.read();
            if (ch == -1 || ch == '\n') {
                return new String(buf, 0, i, "UTF-8");
            }
            if (i >= buf.length) {
                throw new RuntimeException("Header line too long");
            }

            buf[i++] = (byte) ch;
        } while (true);
    }

}
