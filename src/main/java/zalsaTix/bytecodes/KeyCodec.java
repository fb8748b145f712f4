/*
 * Stores one index entry as a block reference followed by its key, and orders entries. The entry
 * size is fixed at 12 plus the key columns' total, so a key total of 8 gives 20. ascComparer
 * orders by key and, in a non-unique index, then by address so duplicate keys stay distinct.
 * equalityAwareComparer lets EQUALS columns match and always falls back to the address.
 */
package zalsaTix.bytecodes;

public final class KeyCodec implements SizedValueCodec, Comparer<KeyRecord> {

    public final CompositeCodec keyCodec;
    final int size;
    final boolean isUnique;

    public KeyCodec(final TableSchema.IndexInfo config) {

        this.keyCodec = new CompositeCodec(config.columns);
        if (this.keyCodec.getTotalSize() <= 0) {
            Fault.internalError();
        }
        this.size = 12 + this.keyCodec.getTotalSize();
        this.isUnique = config.unique;
    }

    /**
     * writeKey and readKey must keep the same order: block first, then key.
     */
    public void writeKey(final DataWriter writer, final KeyRecord record) {
        writer.writeStorage(record.block());
        this.keyCodec.write(writer, record.key());
    }

    public KeyRecord readKey(final DataReader reader) {
        final Block block = reader.readBlock();
        final Object key = this.keyCodec.read(reader);
        return new KeyRecord(block, key);
    }

    @Override
    public int getSize() {
        return this.size;
    }

    public final KeyComparer<KeyRecord> ascComparer = new KeyComparer<KeyRecord>() {

        @Override
        public int compare(final KeyRecord v1, final KeyRecord v2) {
            int result = KeyCodec.this.keyCodec.compare(v1.key(), v2.key());
            // In a unique index equal keys compare as 0 whatever their address; in a non-unique
            // index two entries with the same key are ordered by address.
            if (result == 0) {
                if (!KeyCodec.this.isUnique) {
                    result = KeyComparer.compareLong(v1.address(), v2.address());
                }
            }
            return result;
        }

    };

    public final KeyComparer<KeyRecord> equalityAwareComparer = new KeyComparer<KeyRecord>() {

        @Override
        public int compare(final KeyRecord v1, final KeyRecord v2) {
            int result = KeyCodec.this.keyCodec.compareEqualityAware(v1.key(), v2.key());
            if (result == 0) {
                result = KeyComparer.compareLong(v1.address(), v2.address());
            }
            return result;
        }

    };

    @Override
    public int compare(final KeyRecord v1, final KeyRecord v2) {
        return this.ascComparer.compare(v1, v2);
    }

    @Override
    public void write(final DataWriter writer, final Object obj) {
        this.writeKey(writer, (KeyRecord) obj);
    }

    @Override
    public Object read(final DataReader reader) {
        return this.readKey(reader);
    }
}
