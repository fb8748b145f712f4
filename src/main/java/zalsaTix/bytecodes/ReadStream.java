package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

import java.io.Closeable;

/**
 * A read-only stream of a database file; one read at a time.
 */
public final class ReadStream extends FileStream implements Closeable {
    private final IBStream stream;

    public ReadStream(IBStream stream) {
        this.stream = stream;
    }

    @Override
    public synchronized int read(long position, byte[] buffer, int offset, int count) {
        return stream.Read(position, buffer, offset, count);
    }

    @Override
    public void close() {
        stream.Dispose();
    }
}
