package zalsaTix.bytecodes;

/**
 * Names a tracked field; writeWithKey sets position to where that field's value was written.
 */
public final class KeyRef {
    public String name;
    public int position = -1;
}
