package zalsaTix.LocalServer;

/**
 * Stands for a field that a record does not have, as opposed to one that holds null.
 */
public final class FNoneObject {
    public static final FNoneObject Value = new FNoneObject();

    private FNoneObject() {
    }

    @Override
    public String toString() {
        return "None";
    }
}
