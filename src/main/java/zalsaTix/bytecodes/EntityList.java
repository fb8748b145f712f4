/*
 * Keeps its items in an ArrayList that every method forwards to, and subclasses in the same
 * package, such as FastList when it sorts, use directly. Iteration hands out that list's own
 * iterator, while wrap copies a source into a new list at once.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Growable list of entities.
 */
public class EntityList<T> implements Iterable<T> {
    final ArrayList<T> items;

    public EntityList() {
        items = new ArrayList<T>();
    }

    public EntityList(int capacity) {
        items = new ArrayList<T>(capacity);
    }

    public EntityList(Collection<T> c) {
        items = new ArrayList<T>(c);
    }

    /**
     * Sizes the list to the array before copying, so adding the items never grows it.
     */
    public EntityList(T[] array) {
        items = new ArrayList<T>(array.length);
        for (T t : array) {
            items.add(t);
        }
    }

    /**
     * Copies the items at once, so the result stays readable after its source is closed.
     */
    public static <V> Iterable<V> wrap(Iterable<V> source) {
        EntityList<V> list = new EntityList<V>();
        for (V v : source) {
            list.add(v);
        }
        return list;
    }

    public void add(T t) {
        items.add(t);
    }

    public T get(int index) {
        return items.get(index);
    }

    public void set(int index, T t) {
        items.set(index, t);
    }

    public T remove(int index) {
        return items.remove(index);
    }

    /**
     * Shifts the item at index and all later items up by one; an index equal to size appends.
     */
    public void insert(int index, T t) {
        items.add(index, t);
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns a new array of the given element type.
     */
    public Object toArray(Class<?> type) {
        // The new array is exactly size long, so ArrayList.toArray fills it rather than making
        // another. type must be a reference type, since a primitive class gives an array that
        // cannot be cast to Object[].
        return items.toArray((Object[]) Array.newInstance(type, items.size()));
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
