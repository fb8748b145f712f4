package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

/**
 * Holder of the parsed query type.
 */
public final class Queries {
	private Queries() {
	}

	/**
	 * The root of a query tree (type CAST); toString is the tree dump.
	 */
	public static final class Query extends ExprNode {
		public Query(ExprNode root) {
			super(root.type, root.children);
		}
	}
}
