/*
 * Declares a closeable source that reads bytes into a Buffer.
 */
package bytes;

import java.io.Closeable;

public interface Source extends Closeable {
    long read(Buffer buffer, long byteCount);

    @Override // java.io.Closeable
    void close();
}
