/*
 * Encodes and orders index keys made of one or more fixed-size columns. The constructor checks the
 * columns, sums their lengths into totalSize and picks one of two strategies. A single column is
 * stored and compared as a bare value with that column's codec. Several columns use an Object[]
 * key, written element by element through ArrayCodec and compared column by column. compare and
 * compareEqualityAware delegate to the chosen comparers, and the second lets the EQUALS marker
 * match any column value.
 */
package zalsaTix.bytecodes;

public final class CompositeCodec implements TypedValueCodec<Object> {

    static final class ObjectComparer implements Comparer<Object> {

        public static final ObjectComparer INSTANCE = new ObjectComparer();

        @Override
        public int compare(final Object v1, final Object v2) {
            return Comparisons.compare(v1, v2);
        }

    }

    /**
     * Compares the first length elements of two Object[] keys in order and returns the first
     * non-zero result; [1, 5] against [1, 7] ties on the first column and returns the second
     * column's negative result.
     */
    static final class PrefixComparer implements Comparer<Object> {
        final int length;

        public PrefixComparer(final int length) {
            this.length = length;
        }

        @Override
        public int compare(final Object v1, final Object v2) {
            final Object[] t1 = (Object[]) v1;
            final Object[] t2 = (Object[]) v2;
            int compare = 0;
            for (int i = 0; i < this.length; i++) {
                final Object n1 = t1[i];
                final Object n2 = t2[i];
                compare = ObjectComparer.INSTANCE.compare(n1, n2);
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        }

    }

    public static final class EqualityAwareComparer implements Comparer<Object> {

        static class Marker {
            private final String name;

            public Marker(final String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        /**
         * Identity is what matters: compareItems and allEquals test with ==, so only this one
         * instance acts as the wildcard.
         */
        public static final Object EQUALS = new Marker("Equals");

        /**
         * Returns true when every element is the EQUALS marker, and also for an empty array.
         */
        public static boolean allEquals(final Object[] arr) {
            for (int i = 0; i < arr.length; i++) {
                final Object n = arr[i];
                if (n != EQUALS) {
                    return false;
                }
            }
            return true;
        }

        // the EQUALS marker matches any value
        public static int compareItems(final Object n1, final Object n2) {
            if (n2 == EQUALS) {
                return 0;
            }
            if (n1 == EQUALS) {
                return 0;
            }
            return ObjectComparer.INSTANCE.compare(n1, n2);
        }

        final int length;

        public EqualityAwareComparer(final int length) {
            this.length = length;
        }

        /**
         * Same column-by-column walk as PrefixComparer, except that a column where either side is
         * EQUALS counts as equal, so [1, EQUALS] against [1, 9] gives 0.
         */
        @Override
        public int compare(final Object v1, final Object v2) {

            final Object[] t1 = (Object[]) v1;
            final Object[] t2 = (Object[]) v2;

            int compare = 0;
            for (int i = 0; i < this.length; i++) {
                final Object n1 = t1[i];
                final Object n2 = t2[i];
                compare = compareItems(n1, n2);
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        }
    }

    TableSchema.ColumnInfo[] columns;
    int totalSize;

    TypedValueCodec<Object> codec;
    Comparer<Object> prefixComparer;
    Comparer<Object> equalityAwareComparer;

    /**
     * Calls Fault.internalError for a column type that is not fixed size, a column length that is
     * not positive, a zero total and an empty column list.
     */
    @SuppressWarnings("unchecked")
    public CompositeCodec(final TableSchema.ColumnInfo[] cs) {
        for (int i = 0; i < cs.length; i++) {
            if (!cs[i].type.isFixedSize()) {
                Fault.internalError();
            }
        }

        this.columns = cs;
        this.totalSize = 0;

        // totalSize is the sum of the column lengths; lengths 4 and 8 give 12.
        for (final TableSchema.ColumnInfo spec : this.columns) {
            if (spec.length > 0) {
                this.totalSize += spec.length;
            } else {
                Fault.internalError();
            }
        }
        if (this.totalSize < 1) {
            Fault.internalError();
        }

        if (this.columns.length < 1) {
            Fault.internalError();
        }

        // With several columns the key value must be an Object[] holding one element per column,
        // in column order, and both comparers get the column count as their length.
        if (this.columns.length != 1) {
            @SuppressWarnings("rawtypes")
            final TypedValueCodec[] arr = new TypedValueCodec[this.columns.length];

            for (int i = 0; i < arr.length; i++) {
                arr[i] = this.columns[i].type.codec();
            }

            this.codec = new ArrayCodec(arr);
            this.prefixComparer = new PrefixComparer(this.columns.length);
            this.equalityAwareComparer = new EqualityAwareComparer(
                    this.columns.length);
        } else {
            // With one column the key is the value itself and both comparers are ObjectComparer,
            // so compareItems' wildcard handling of EQUALS does not apply.
            this.codec = this.columns[0].type.codec();
            this.prefixComparer = ObjectComparer.INSTANCE;
            this.equalityAwareComparer = this.prefixComparer;
        }

    }

    @Override
    public void write(final DataWriter writer, final Object obj) {
        this.codec.write(writer, obj);
    }

    @Override
    public Object read(final DataReader reader) {
        return this.codec.read(reader);
    }

    @Override
    public boolean accepts(final Object obj) {
        return this.codec.accepts(obj);
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    /**
     * Writes and reads the elements back to back with no count, so reading needs the same codec
     * list in the same order; read returns a new Object[] of that length.
     */
    static final class ArrayCodec implements TypedValueCodec<Object> {
        final TypedValueCodec<Object>[] codecs;

        public ArrayCodec(final TypedValueCodec<Object>[] codecs) {
            this.codecs = codecs;
        }

        @Override
        public void write(final DataWriter writer, final Object obj) {
            final Object[] objArray = (Object[]) obj;
            for (int i = 0; i < this.codecs.length; i++) {
                this.codecs[i].write(writer, objArray[i]);
            }
        }

        @Override
        public Object read(final DataReader reader) {
            final Object[] objArray = new Object[this.codecs.length];
            for (int i = 0; i < this.codecs.length; i++) {
                objArray[i] = this.codecs[i].read(reader);
            }
            return objArray;
        }

        /**
         * Accepts only when each element passes its own column codec, and stops at the first
         * failure.
         */
        @Override
        public boolean accepts(final Object obj) {
            final Object[] objArray = (Object[]) obj;
            for (int i = 0; i < this.codecs.length; i++) {
                if (!this.codecs[i].accepts(objArray[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * With several columns prefixComparer compares all of them, not a shorter prefix.
     */
    public int compare(final Object v1, final Object v2) {
        return this.prefixComparer.compare(v1, v2);
    }

    public int compareEqualityAware(final Object v1, final Object v2) {
        return this.equalityAwareComparer.compare(v1, v2);
    }

}
