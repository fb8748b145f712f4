package zalsaTix.bytecodes;

/**
 * An index entry: the key and the block of the record it points to.
 */
public class KeyRecord {
    final Block block;
    final Object key;

    public KeyRecord(Block block, Object key) {
        this.block = block;
        this.key = key;
    }

    public Block block() {
        return block;
    }

    public Object key() {
        return key;
    }

    public long address() {
        return block.address;
    }
}
