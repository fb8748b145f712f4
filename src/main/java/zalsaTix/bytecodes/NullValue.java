package zalsaTix.bytecodes;

/**
 * Marks the kind of a map value that is null.
 */
public final class NullValue {
    private NullValue() {
    }
}
