package zalsaTix.bytecodes;

/**
 * Comparer of index entries.
 */
public interface KeyComparer<T> extends Comparer<T> {

    static int compareLong(long a, long b) {
        return Long.compare(a, b);
    }
}
