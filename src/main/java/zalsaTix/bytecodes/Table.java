package zalsaTix.bytecodes;

/**
 * One index of a table as a query reads it: its entries in key order, then by record address.
 */
public final class Table {
    public final IndexContext indexContext;
    private final KeySet<Row> keys;
    private final Comparer<Row> comparer;

    public Table(TableSchema.IndexInfo index) {
        this.indexContext = new IndexContext(index);
        final KeyCodec codec = indexContext.codec;
        // Equal keys, or a key with EQUALS columns, fall back to the address, so bound rows
        // (Row.lower, Row.upper) sit before or after every entry of their key.
        this.comparer = new Comparer<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return codec.equalityAwareComparer.compare(a, b);
            }
        };
        this.keys = new KeySet<Row>(comparer);
    }

    public KeySet<Row> getKeys() {
        return keys;
    }

    public Comparer<Row> getComparer() {
        return comparer;
    }
}
