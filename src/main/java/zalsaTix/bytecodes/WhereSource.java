/*
 * Filters rows by evaluating a WHERE condition with each row placed into a reused ArgContext that
 * also holds the query context.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

public final class WhereSource extends FilteredSource {

	ExprNode condition;
	ArgContext args;

	public WhereSource(Enumerable<Row> source, QueryContext table, ExprNode condition) {
		super(source);

		this.condition = condition;
		this.args = new ArgContext(table);
	}

	@Override
	protected boolean accept(Row t) {
		this.args.row = t;
		// The condition must evaluate to a Boolean.
		return asBoolean(ExprEvaluator.evaluate(this.condition, this.args));
	}

}
