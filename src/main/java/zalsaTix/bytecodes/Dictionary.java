package zalsaTix.bytecodes;

/**
 * Keyed map of live objects, such as the open databases of a server.
 */
public class Dictionary<K, V> extends KeyedMap<K, V> {
    private static final long serialVersionUID = 1L;
}
