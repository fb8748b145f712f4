package zalsaTix.bytecodes;

/**
 * A sequence that hands out a new Enumerator for each pass.
 */
public interface Enumerable<T> {
    Enumerator<T> getEnumerator();
}
