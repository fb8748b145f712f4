package zalsaTix.bytecodes;

import java.util.NavigableSet;

/**
 * Reads one index's entries in key order.
 */
public final class IndexReader {
	final KeySet<Row> keys;

	public IndexReader(KeySet<Row> keys) {
		this.keys = keys;
	}

	public Navigator getNavigator() {
		return new Navigator();
	}

	/**
	 * Selects the entries between two inclusive bounds; a null bound leaves that side open.
	 */
	public final class Navigator {

		public Enumerable<Row> select(Range.Bound<Row> from, Range.Bound<Row> to, boolean ascending) {
			NavigableSet<Row> set = IndexReader.this.keys;
			if (from != null && to != null) {
				// subSet rejects a lower bound above the upper one; such a range is empty.
				if (from.comparer.compare(from.key, to.key) > 0) {
					return Sources.empty();
				}
				set = set.subSet(from.key, true, to.key, true);
			} else if (from != null) {
				set = set.tailSet(from.key, true);
			} else if (to != null) {
				set = set.headSet(to.key, true);
			}
			if (!ascending) {
				set = set.descendingSet();
			}
			final NavigableSet<Row> rows = set;
			return new Enumerable<Row>() {
				@Override
				public Enumerator<Row> getEnumerator() {
					return Iterables.enumerate(rows);
				}
			};
		}
	}
}
