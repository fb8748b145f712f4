package zalsaTix.LocalServer;

import java.io.Closeable;

/**
 * An open database at an address; boxes are its units of work.
 */
public abstract class Database implements Closeable {
    private final long address;

    protected Database(long address) {
        this.address = address;
    }

    /** A box whose writes are sent to dest. */
    public abstract Box cube(long dest);

    /** A box addressed to this database. */
    public Box cube() {
        return cube(address);
    }

    public long localAddress() {
        return address;
    }

    @Override
    public abstract void close();
}
