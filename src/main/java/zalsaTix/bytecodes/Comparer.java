package zalsaTix.bytecodes;

/**
 * Orders two values: negative, zero or positive.
 */
public interface Comparer<T> {
    int compare(T a, T b);
}
