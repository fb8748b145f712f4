package zalsaTix.bytecodes;

/**
 * What an index reader needs of its index: the index definition and its key codec.
 */
public final class IndexContext {
    /** Orders primary keys: single values, or Object[] column by column. */
    public static final Comparer<Object> KEY_COMPARER = new Comparer<Object>() {
        @Override
        public int compare(Object a, Object b) {
            if (a instanceof Object[] && b instanceof Object[]) {
                Object[] x = (Object[]) a;
                Object[] y = (Object[]) b;
                for (int i = 0; i < x.length && i < y.length; i++) {
                    int c = Comparisons.compare(x[i], y[i]);
                    if (c != 0) {
                        return c;
                    }
                }
                return x.length - y.length;
            }
            return Comparisons.compare(a, b);
        }
    };

    public final TableSchema.IndexInfo index;
    public final KeyCodec codec;

    public IndexContext(TableSchema.IndexInfo index) {
        this.index = index;
        this.codec = new KeyCodec(index);
    }
}
