/*
 * LinkedHashMap whose own for-each yields Map.Entry pairs in insertion order by walking entrySet.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hash map that keeps insertion order and iterates its entries.
 */
public class KeyedMap<K, V> extends LinkedHashMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private static final long serialVersionUID = 1L;

    public KeyedMap() {
    }

    public KeyedMap(int capacity) {
        super(capacity);
    }

    public KeyedMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    /**
     * Returns the live keySet view, not a copy.
     */
    public Collection<K> keys() {
        return keySet();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entrySet().iterator();
    }
}
