package zalsaTix.bytecodes;

/**
 * Keyed map of codecs by class.
 */
public class CodecTable<K, V> extends KeyedMap<K, V> {
    private static final long serialVersionUID = 1L;

    public CodecTable(int capacity) {
        super(capacity);
    }
}
