package com.dallatec.reader;

/**
 * Like java.io.Closeable but close() declares no checked exception.
 */
public interface Closeable2 {
    void close();
}
