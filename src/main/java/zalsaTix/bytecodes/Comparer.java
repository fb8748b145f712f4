package zalsaTix.bytecodes;

import java.util.Comparator;

/**
 * Orders two values: negative, zero or positive. A Comparer serves wherever a Comparator is taken.
 */
public interface Comparer<T> extends Comparator<T> {
}
