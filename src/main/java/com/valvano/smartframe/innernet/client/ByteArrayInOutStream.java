/*
 * Lets bytes written to this output stream be read back through a ByteArrayInputStream over the
 * same internal array, up to the current count.
 */
package com.valvano.smartframe.innernet.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayInOutStream extends ByteArrayOutputStream {
    public ByteArrayInOutStream() {
        super();
    }

    public ByteArrayInOutStream(int size) {
        super(size);
    }

    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
