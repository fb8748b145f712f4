/*
 * Gives the whole content of a source as a byte array.
 */
package zalsaTix.bytecodes;

public interface ByteSource {
    byte[] toBytes();
}
