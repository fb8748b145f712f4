package zalsaTix.bytecodes;

import java.util.UUID;

/**
 * A place in a file: address and length, 12 bytes when written. A block reached by UUID also
 * carries a value, the UUID or what was read for it.
 */
public final class Block {
    public long address;
    public int length;
    public Object value;

    private Block(long address, int length, Object value) {
        this.address = address;
        this.length = length;
        this.value = value;
    }

    /** The empty block (0, 0). */
    public static Block create() {
        return new Block(0, 0, null);
    }

    public static Block create(long address, int length) {
        return new Block(address, length, null);
    }

    public static Block create(long address, int length, Object value) {
        return new Block(address, length, value);
    }

    /** Names the stored block whose key is id. */
    public static Block of(UUID id) {
        return new Block(0, 0, id);
    }

    public boolean isEmpty() {
        return address == 0 && length == 0;
    }

    /** The last address inside the block. */
    public long endingAddress() {
        return address + length - 1;
    }

    /** The first address after the block. */
    public long slideAddress() {
        return address + length;
    }

    public Object getValue() {
        return value;
    }
}
