package com.seltera.jdbc.greenplumbase;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream whose length is known in advance.
 */
public class SizedInputStream extends FilterInputStream {

    private final long length;

    public SizedInputStream(final InputStream in, final long length) {
        super(in);
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
