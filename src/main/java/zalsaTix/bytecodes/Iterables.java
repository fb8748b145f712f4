/*
 * of turns an Enumerable into an Iterable and asks the source for a new Enumerator on each
 * iterator call. enumerate goes the other way and holds a live Iterator that reset replaces.
 */
package zalsaTix.bytecodes;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Bridges Enumerable and java.lang.Iterable.
 */
public final class Iterables {
    private Iterables() {
    }

    public static <T> Iterable<T> of(final Enumerable<T> source) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                final Enumerator<T> e = source.getEnumerator();
                return new Iterator<T>() {
                    // Caches the last moveNext result; null means it has not been asked yet, so
                    // repeated hasNext calls advance the enumerator only once.
                    Boolean ready;

                    @Override
                    public boolean hasNext() {
                        if (ready == null) {
                            ready = e.moveNext();
                        }
                        return ready;
                    }

                    @Override
                    public T next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // Clearing ready before reading makes the next hasNext call moveNext
                        // again.
                        ready = null;
                        return e.getCurrent();
                    }
                };
            }
        };
    }

    public static <T> Enumerator<T> enumerate(final Iterable<T> source) {
        return new Enumerator<T>() {
            Iterator<T> it = source.iterator();
            T current;

            @Override
            public T getCurrent() {
                return current;
            }

            @Override
            public boolean moveNext() {
                if (it.hasNext()) {
                    current = it.next();
                    return true;
                }
                // Clearing current means getCurrent after the end returns null, not the last item.
                current = null;
                return false;
            }

            @Override
            public void reset() {
                // A fresh iterator restarts the pass, so the source must allow more than one
                // iteration.
                it = source.iterator();
                current = null;
            }
        };
    }
}
