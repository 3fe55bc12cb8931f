/*
 * Parses a text request read from a stream into method, URI, version, headers and Content-Length.
 * The request is a request line, then "Name: value" header lines up to an empty line. readLine
 * reads one CRLF-ended line into a caller-supplied byte buffer, whose size limits the line length.
 * splitTextParams turns a block of "Key:Value" lines into a map, and toString writes the request
 * back in the same line form.
 */
package com.valvano.smartframe.innernet.client;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class HttpReq {
    public String method;
    public String requestUri;
    public String version;
    /**
     * -1 means no Content-Length header was seen.
     */
    public int contentLength = -1;
    public Map<String, String> headers = new HashMap<String, String>();

    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.append(method);
        buffer.append(" ");
        buffer.append(requestUri);
        buffer.append(" ");
        buffer.append(version);
        buffer.append("\r\n");
        // Header order follows the HashMap, not the order received, and no closing empty line is
        // written.
        Iterator<Entry<String, String>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            buffer.append(entry.getKey());
            buffer.append(":");
            buffer.append(entry.getValue());
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    public static HttpReq parseRequest(InputStream is, byte[] buffer) throws IOException {
        String line;
        line = readLine(is, buffer);
        // An empty first line, which includes end of stream before any byte, means there is no
        // request.
        if (line.length() == 0) {
            return null;
        }
        HttpReq req = new HttpReq();
        // The first and last spaces split the line, so "GET /a b HTTP/1.1" gives method GET, URI
        // "/a b" and version HTTP/1.1.
        req.method = line.substring(0, line.indexOf(" "));
        req.requestUri = line.substring(line.indexOf(" ") + 1, line.lastIndexOf(" "));
        req.version = line.substring(line.lastIndexOf(" ") + 1);

        Map<String, String> header = req.headers;
        String[] fields;
        for (;;) {
            line = readLine(is, buffer);
            if (line.equals("")) {
                break;
            }
            // Splits at the first colon only, so "X: a:b" gives name X and value "a:b". A repeated
            // name keeps the last value.
            fields = line.split(":", 2);
            if (fields.length == 1) {
                header.put(fields[0], "");
            } else {
                header.put(fields[0], fields[1].trim());
            }
            if (fields[0].equalsIgnoreCase("Content-Length")) {
                req.contentLength = Integer.parseInt(fields[1].trim());
            }
        }
        return req;
    }

    public static final String readLine(InputStream is, byte[] buffer) throws IOException {
        int c;
        boolean cr = false;
        int pos = 0;
        try {
            while ((c = is.read()) != -1) {
                // Only CR followed by LF ends a line. A bare LF is kept as data, a CR followed by
                // another byte is kept before that byte, and a CR just before end of stream is
                // dropped.
                if (c == '\r') {
                    cr = true;
                    continue;
                }
                if (cr) {
                    if (c == '\n') {
                        break;
                    }
                    buffer[pos++] = '\r';
                    cr = false;
                }
                buffer[pos++] = (byte) c;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w("HTTP", "Header length is too large:" + e + "\r\n"
                    + new String(buffer, 0, buffer.length, "UTF-8"));
            throw e;
        }
        return new String(buffer, 0, pos, "UTF-8");
    }

    public static Map<String, String> splitTextParams(String text) {
        Map<String, String> map = new HashMap<String, String>();
        int end,start = 0;
        int valueStart;
        String key, value;
        boolean cr;

        for (;;) {
            // Each key runs from the end of the previous value to the next colon, and trim removes
            // the line break left in front of it. For example, "A:1\r\nB:2" gives A=1 and B=2, and
            // a value keeps any later colons on its line.
            end = text.indexOf(":", start);
            if (end == -1) {
                break;
            }
            key = text.substring(start, end);
            valueStart = end + 1;
            start = valueStart;
            end = -1;
            cr = false;
            for (;;) {
                if (start >= text.length()) {
                    // Last value runs to the end of the text.
                    start = end;
                    break;
                }
                if (text.charAt(start) == '\r') {
                    cr = true;
                } else {
                    if (text.charAt(start) == '\n') {
                        if (cr) {
                            --start;
                        }
                        break;
                    }
                    end = start + 1;
                }
                ++start;
            }

            // A final value with no line end is kept, unless it is empty.
            if (start == -1) {
                break;
            }

            value = text.substring(valueStart, start);
            map.put(key.trim(), value.trim());
        }
        return map;
    }
}
