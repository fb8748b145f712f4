/*
 * Carries either a query context or a current row into expression evaluation.
 */
package zalsaTix.bytecodes;

public final class ArgContext {

	public QueryContext table;
	public Row row = null;

	public ArgContext(QueryContext table) {
		this.table = table;
	}

	public ArgContext(Row row) {
		this.row = row;
	}
}
