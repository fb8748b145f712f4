package zalsaTix.bytecodes;

/**
 * Byte buffer whose read or write position can be moved.
 */
public interface SeekableBytes extends ByteSource {
    int getCapacity();

    void setOffset(int offset);

    int getOffset();
}
