/*
 * Sorts rows by a list of ORDER BY expressions. On the first enumeration it drains the source into
 * a buffer and sorts it with a comparator that evaluates each expression for both rows. It keeps
 * that buffer, so later enumerations replay the same sorted rows without reading the source again.
 */
package zalsaTix.bytecodes;

public class OrderedSource implements Enumerable<Row> {
	Enumerable<Row> source;
	ArgContext args;
	FastList<Nodes.OrderByNode> orderBy;
	FastList<Row> buffer;

	class RowComparator implements Comparer<Row> {

		@Override
		public int compare(Row a, Row b) {
			// Keys are tried in list order; the first non-zero comparison decides the result,
			// negated when the key is not ascending.
			for (int i = 0; i < orderBy.size(); i++) {
				Nodes.OrderByNode order = orderBy.get(i);

				// The one shared ArgContext is repointed before each evaluation, so the
				// evaluations for a and b must run one after the other.
				OrderedSource.this.args.row = a;
				Object aValue = ExprEvaluator.evaluate(order.expression, args);
				OrderedSource.this.args.row = b;
				Object bValue = ExprEvaluator.evaluate(order.expression, args);

				int compare = Comparisons.compare(aValue, bValue);
				if (compare != 0) {
					return order.ascending ? compare : 0 - compare;
				}
			}

			return 0;
		}
	}

	public static OrderedSource create(Enumerable<Row> source, QueryContext context, FastList<Nodes.OrderByNode> orderBy) {
		return new OrderedSource(source, context, orderBy);
	}

	public OrderedSource(Enumerable<Row> source, QueryContext context, FastList<Nodes.OrderByNode> orderBy) {
		this.source = source;
		this.args = new ArgContext(context);
		this.orderBy = orderBy;
		this.buffer = null;
	}

	public Enumerator<Row> getEnumerator() {
		// The buffer is filled only once, so later changes in the source do not appear in later
		// enumerations.
		if (this.buffer == null) {
			this.buffer = new FastList<Row>(32);
			for (Row t : Iterables.of(this.source)) {
				this.buffer.add(t);
			}
			this.buffer.sort(new RowComparator());
		}
		return this.buffer.getEnumerator();
	}
}
