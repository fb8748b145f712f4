package zalsaTix.bytecodes;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The sorted entries of one index. Readers may walk it while a commit changes it.
 */
public final class KeySet<T> extends ConcurrentSkipListSet<T> {
    private static final long serialVersionUID = 1L;

    public KeySet(Comparer<T> comparer) {
        super(comparer);
    }
}
