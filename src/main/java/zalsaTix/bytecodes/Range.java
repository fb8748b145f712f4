package zalsaTix.bytecodes;

/**
 * Holder of the bounds of an index range.
 */
public final class Range {
	private Range() {
	}

	/** An inclusive bound: key, ordered by comparer. */
	public static final class Bound<T> {
		public Comparer<T> comparer;
		public T key;
	}
}
