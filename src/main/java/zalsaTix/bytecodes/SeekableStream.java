/*
 * Adds a capacity and a movable position to a byte source.
 */
package zalsaTix.bytecodes;

public interface SeekableStream extends ByteSource {
    int getCapacity();

    void setPosition(int offset);

    int position();
}
