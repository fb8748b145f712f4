package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

/**
 * Turns the bound index conditions of a query into inclusive lower and upper key rows.
 */
public final class KeyRangeAnalyzer {

	/** Inclusive key bounds, null for an open side; filter, when set, is tested per row. */
	public static final class KeyRange {
		public ExprNode filter;
		public Row lower;
		public Row upper;
	}

	final Nodes.RangeCondition[] conditions;

	public KeyRangeAnalyzer(Nodes.RangeCondition[] conditions) {
		this.conditions = conditions;
	}

	/**
	 * Columns not bound on a side hold the EQUALS marker. Strict operators are kept inclusive
	 * here; the WHERE clause drops the equal rows.
	 */
	public Maybe<KeyRange> analyze() {
		int count = this.conditions[0].columnCount;
		Object[] lowerKey = new Object[count];
		Object[] upperKey = new Object[count];
		for (int i = 0; i < count; i++) {
			lowerKey[i] = CompositeCodec.EqualityAwareComparer.EQUALS;
			upperKey[i] = CompositeCodec.EqualityAwareComparer.EQUALS;
		}
		boolean hasLower = false;
		boolean hasUpper = false;
		for (Nodes.RangeCondition c : this.conditions) {
			if (c.op == null) {
				continue;
			}
			Object value = ExprEvaluator.evaluateRow(c.value, null);
			if (c.op == OpType.EQUAL || c.op == OpType.GREATER || c.op == OpType.GREATER_EQUAL) {
				lowerKey[c.column] = value;
				hasLower = true;
			}
			if (c.op == OpType.EQUAL || c.op == OpType.LESS || c.op == OpType.LESS_EQUAL) {
				upperKey[c.column] = value;
				hasUpper = true;
			}
		}
		KeyRange range = new KeyRange();
		if (hasLower) {
			range.lower = Row.lower(count == 1 ? lowerKey[0] : lowerKey);
		}
		if (hasUpper) {
			range.upper = Row.upper(count == 1 ? upperKey[0] : upperKey);
		}
		return Maybe.of(range);
	}
}
