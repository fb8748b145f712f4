package zalsaTix.bytecodes;

/**
 * Byte array copies.
 */
public class ArrayUtil {

    public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * A copy of len bytes, cut or padded with zeros.
     */
    public static byte[] resize(byte[] buffer, int len) {
        byte[] r = new byte[len];
        copy(buffer, 0, r, 0, Math.min(len, buffer.length));
        return r;
    }
}
