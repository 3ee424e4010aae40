/*
 * Turns a pending thread interrupt into an InterruptedIOException; Thread.interrupted clears the
 * flag while checking it.
 */
package bytes;

import java.io.InterruptedIOException;

public class Timeout {

    public void throwIfInterrupted() throws InterruptedIOException {
        if (Thread.interrupted()) {
            throw new InterruptedIOException("thread interrupted");
        }
    }
}
