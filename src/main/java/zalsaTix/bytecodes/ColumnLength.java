package zalsaTix.bytecodes;

/**
 * Byte lengths of index columns whose type has no fixed size.
 */
public final class ColumnLength {
    private ColumnLength() {
    }

    /** A string column declared as "Name(n)" takes n bytes. */
    public static int forLength(int length) {
        return length;
    }

    /** The length of a column declared without one. */
    public static int forType(Class<?> type) {
        return type == String.class ? 32 : 16;
    }
}
