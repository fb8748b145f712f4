package zalsaTix.LocalServer;

import java.io.Closeable;

/**
 * A unit of work on one database. Every call becomes one BEntity handed to Action; writes take
 * effect when commit succeeds, and closing without a commit discards them.
 */
public abstract class Box implements Closeable {

    /** The addresses travel in the subclass's socket. */
    protected Box(long hostAddress, long destAddress) {
    }

    public abstract <R> R Action(BEntity e);

    @Override
    public abstract void close();

    protected Object CallAction(String tableName, ActionType type, Object key, Object value) {
        return Action(new BEntity(type, tableName, key, value));
    }

    public CommitResult commit() {
        return (CommitResult) CallAction(null, ActionType.Commit, null, null);
    }

    public byte[] execute(byte[] command) {
        return (byte[]) CallAction(null, ActionType.Execute, command, null);
    }

    public Binder bind(String tableName) {
        return new Binder(this, tableName, null);
    }

    /** key is one value, an Object[] composite key, or a record whose key columns are used. */
    public Binder bind(String tableName, Object key) {
        return new Binder(this, tableName, key);
    }

    @SuppressWarnings("unchecked")
    public <V> Iterable<V> select(Class<V> type, String ql, Object... args) {
        return (Iterable<V>) CallAction(ql, ActionType.Query, args, type);
    }

    public Iterable<Local> select(String ql, Object... args) {
        return select(Local.class, ql, args);
    }

    public long selectCount(String ql, Object... args) {
        return (Long) CallAction(ql, ActionType.Count, args, null);
    }

    /** Adds count to the counter key and returns its new value; a count of 0 reads it. */
    public long newId(int key, long count) {
        return (Long) CallAction(null, ActionType.NewId, (short) key, count);
    }
}
