package zalsaTix.bytecodes;

/**
 * Cursor over a sequence: moveNext advances, getCurrent reads, reset starts again.
 */
public interface Enumerator<T> {
    T getCurrent();

    boolean moveNext();

    void reset();
}
