package zalsaTix.bytecodes;

/**
 * A stream that reads a database file.
 */
public abstract class FileStream {

    /**
     * Fills buffer[offset, offset+count) from the file at position and returns the count read.
     */
    public abstract int read(long position, byte[] buffer, int offset, int count);
}
