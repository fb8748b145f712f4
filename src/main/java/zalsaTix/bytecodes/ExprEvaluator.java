/*
 * Evaluates an expression tree recursively against an ArgContext. Constants return their value,
 * and index column loads read the row's key or one of its value slots. Column loads fetch the
 * row's record through the query context. Function nodes evaluate their arguments left to right
 * before executing, and binary operators evaluate their operands and combine them through
 * Comparisons.applyOp.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.Local;
import zalsaTix.bytecodes.ExprFactory.ExprNode;

public final class ExprEvaluator {

	/**
	 * Anything other than a Boolean counts as false, including null.
	 */
	private static boolean isTrue(Object a) {
		if (a instanceof Boolean) {
			return (Boolean) a;
		} else {
			return false;
		}
	}

	public static Object evaluateRow(ExprNode exp, Row row) {
		return evaluate(exp, new ArgContext(row));
	}

	public static Object evaluate(ExprNode exp, ArgContext args) {
		if (exp.type == OpType.CONSTANT) {
			return ((ExprFactory.ConstantNode<?>) exp).getValue();
		} else if (exp.type == OpType.LOAD_COLUMN_FROM_INDEX) {
			int keyIndex = Nodes.LoadColumnFromIndexNode.getIndex(exp);
			// An index of -1 selects the row's key instead of a value slot.
			if (keyIndex == -1) {
				return args.row.getKey();
			} else {
				return args.row.getValues()[keyIndex];
			}
		} else if (exp.type == OpType.LOAD_COLUMN) {
			String column = Nodes.LoadColumnNode.getColumn(exp);
			// This needs both args.row and args.table, and the column "*" returns the whole loaded
			// record.
			Local local = args.row.loadRecord(args.table);
			if (column.equals("*")) {
				return local;
			}
			return ByteTool.BGetValue(local, column);

		} else if (exp.type == OpType.FUNCTION_EXPRESSION) {
			Nodes.FunctionNode function = new Nodes.FunctionNode(exp);
			FunctionBase fn = (FunctionBase) function.function;
			int len = function.args.length;
			Object[] params = fn.createArgs(len);
			for (int i = 0; i < len; i++) {
				params[i] = evaluate(function.args[i], args);
			}
			return fn.execute(len, params);
		}

		if (exp.type.isOperator()) {
			Nodes.BinaryNode binary = new Nodes.BinaryNode(exp);
			Object a = evaluate(binary.left, args);
			// OR skips the right operand when the left is Boolean true, while AND always evaluates
			// both sides.
			if (binary.op == OpType.OR && isTrue(a))
				return true;
			Object b = evaluate(binary.right, args);
			return Comparisons.applyOp(a, binary.op, b);
		}

		return Fault.raise();
	}
	
}
