package zalsaTix.bytecodes;

/**
 * List that sorts in place and enumerates its items.
 */
public class FastList<T> extends EntityList<T> implements Enumerable<T> {

    public FastList() {
    }

    public FastList(int capacity) {
        super(capacity);
    }

    public void sort(final Comparer<T> comparer) {
        items.sort(comparer);
    }

    @Override
    public Enumerator<T> getEnumerator() {
        return Iterables.enumerate(this);
    }
}
