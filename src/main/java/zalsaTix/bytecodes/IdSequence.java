package zalsaTix.bytecodes;

/**
 * Counters changed without a session.
 */
public final class IdSequence {
    private IdSequence() {
    }

    /** Adds count to the counter key and returns its new value. */
    public static long nextId(DatabaseFile db, short key, long count) {
        return db.incrementId(key, count);
    }
}
