package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

/**
 * Closes what it is given, if anything, and returns null for the caller to store back.
 */
public final class Disposer {
    private Disposer() {
    }

    public static <T> T dispose(T obj) {
        try {
            if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
            } else if (obj instanceof IBStream) {
                ((IBStream) obj).Dispose();
            }
        } catch (Exception e) {
            Fault.raise(e);
        }
        return null;
    }
}
