package zalsaTix.bytecodes;

/**
 * Structural comparison for schema objects, whose equals is not to be used.
 */
public interface Equatable<T> {
    boolean sameAs(T other);
}
