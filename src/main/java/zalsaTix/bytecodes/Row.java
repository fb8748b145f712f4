package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Local;

/**
 * An index entry that a query yields: its index key (one value, or Object[] for several columns),
 * the record's primary key and the block of the stored record.
 */
public class Row extends KeyRecord {
    final Object primaryKey;

    public Row(Object key, Object primaryKey, Block block) {
        super(block, key);
        this.primaryKey = primaryKey;
    }

    /** A bound before every entry whose key compares equal to key. */
    public static Row lower(Object key) {
        return new Row(key, null, Block.create(Long.MIN_VALUE, 0));
    }

    /** A bound after every entry whose key compares equal to key. */
    public static Row upper(Object key) {
        return new Row(key, null, Block.create(Long.MAX_VALUE, 0));
    }

    public Object getKey() {
        return key;
    }

    public Object[] getValues() {
        return key instanceof Object[] ? (Object[]) key : new Object[] { key };
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    /** The record, decoded once per query. */
    public Local loadRecord(QueryContext context) {
        return context.load(this);
    }

    /** Reads the record's bytes ahead, without decoding them. */
    public void prefetch(QueryContext context) {
        context.read(this);
    }

    public <T> T toObject(Class<T> type, QueryContext context, boolean readonly) {
        return context.toObject(this, type, readonly);
    }
}
