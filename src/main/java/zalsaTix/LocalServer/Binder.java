package zalsaTix.LocalServer;

/**
 * A table of a box, and for update, delete and select the key of one of its records.
 */
public class Binder {
    private final Box box;
    private final String tableName;
    private final Object key;

    Binder(Box box, String tableName, Object key) {
        this.box = box;
        this.tableName = tableName;
        this.key = key;
    }

    /** False when the key exists already. */
    public boolean insert(Object value) {
        return (Boolean) box.CallAction(tableName, ActionType.Insert, null, value);
    }

    /** False when the key does not exist. */
    public boolean update(Object value) {
        return (Boolean) box.CallAction(tableName, ActionType.Update, key, value);
    }

    public boolean delete() {
        return (Boolean) box.CallAction(tableName, ActionType.Delete, key, null);
    }

    /** The committed record, or null. */
    @SuppressWarnings("unchecked")
    public <V> V select(Class<V> type) {
        return (V) box.CallAction(tableName, ActionType.Select, key, type);
    }
}
