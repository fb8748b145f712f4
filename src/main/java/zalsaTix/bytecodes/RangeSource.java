/*
 * Scans a table's key set over a key range. create runs KeyRangeAnalyzer on the range conditions
 * to get lower and upper bound rows plus an optional residual filter, and it returns an empty
 * source when no range comes back. getEnumerator hands this ResultSource to a LazyEnumerator. open
 * builds an index reader, turns the bounds into Range.Bound values with the table comparer, and
 * selects in the requested direction. It then wraps the result in a predicate filter when a filter
 * exists.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

public class RangeSource implements ResultSource<Row> ,Enumerable<Row> {

	/**
	 * Adapts a Func predicate to FilteredSource.accept, so the residual filter reuses the
	 * skip-until-accepted loop.
	 */
	final static class PredicateRangeSource extends FilteredSource {

		Func<Row, Boolean> predicate;
		public PredicateRangeSource(Enumerable<Row> source, Func<Row, Boolean> predicate) {
			super(source);
			this.predicate=predicate;
		}

		@Override
		protected boolean accept(Row t) {
			return this.predicate.apply(t);
		}

	}

	KeySet<Row> keys;
	IndexContext context;
	Comparer<Row> comparator;
	Row lowerBound;
	Row upperBound;
	Func<Row, Boolean> filter;
	boolean ascending;

	public static Enumerable<Row> create(KeySet<Row> keys, IndexContext context, boolean ascending, Nodes.RangeCondition[] conditions, Comparer<Row> comparator) {
		KeyRangeAnalyzer analyzer = new KeyRangeAnalyzer(conditions);
		Maybe<KeyRangeAnalyzer.KeyRange> range = analyzer.analyze();
		if (range.hasValue) {
			final ExprNode filterNode = range.value.filter;
			Row lower = range.value.lower;
			Row upper = range.value.upper;
			// The residual filter is evaluated per row with only that row in its ArgContext and no
			// QueryContext, and its result must be a Boolean.
			Func<Row, Boolean> filter = filterNode != null ? new Func<Row, Boolean>() {
				@Override
				public Boolean apply(Row row) {
					return (Boolean) ExprEvaluator.evaluateRow(filterNode, row);
				}
			} : null;
			return new RangeSource(keys, context, comparator, lower, upper, filter, ascending);

		} else {
			// When the analysis yields no range, the scan is replaced by an empty source.
			return Sources.empty();
		}
	}

	public RangeSource(KeySet<Row> keys, IndexContext context, Comparer<Row> comparator, Row lowerBound, Row upperBound, Func<Row, Boolean> filter,boolean ascending) {
		this.keys = keys;
		this.context = context;
		this.comparator = comparator;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.filter = filter;
		this.ascending = ascending;
	}

	private Enumerable<Row> openRange() {
		IndexReader reader = IndexReaderFactory.create(keys,context, null);
		// A bound stays null when no key limits that side of the range.
		Range.Bound<Row> from = null;
		Range.Bound<Row> to = null;
		if (this.lowerBound != null) {
			from = new Range.Bound<Row>();
			from.comparer = this.comparator;
			from.key = this.lowerBound;
		}
		if (this.upperBound != null) {
			to = new Range.Bound<Row>();
			to.comparer = this.comparator;
			to.key = this.upperBound;
		}
		return reader.getNavigator().select( from, to, ascending);
	}

	public Enumerator<Row> open() {
		// Without a residual filter, the navigator's range is enumerated directly.
		if (this.filter == null) {
			return openRange().getEnumerator();
		} else {
			return new PredicateRangeSource(openRange(), filter).getEnumerator();
		}
		
	}

	@Override
	public Enumerator<Row> getEnumerator() {
		return new LazyEnumerator<Row>(this);
	};

}
