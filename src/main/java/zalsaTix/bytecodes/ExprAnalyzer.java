package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

/**
 * Static checks on expression trees.
 */
public final class ExprAnalyzer {
	private ExprAnalyzer() {
	}

	/**
	 * True when node is built only from constants and operators, so it reads no row, argument or
	 * function.
	 */
	public static boolean isConstant(ExprNode node) {
		if (node.type == OpType.CONSTANT) {
			return true;
		}
		if (!node.type.isOperator()) {
			return false;
		}
		for (ExprNode child : node.children) {
			if (!isConstant(child)) {
				return false;
			}
		}
		return true;
	}
}
