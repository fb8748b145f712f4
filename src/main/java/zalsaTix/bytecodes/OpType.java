/*
 * Defines the kinds of expression nodes and operators as shared constant instances, each with a
 * byte code and a display label. Kinds whose codes lie strictly between OP_BEGIN (20) and OP_END
 * (30) count as binary operators. Those instances override evaluate, while the base version passes
 * to Fault.raise. The equality and ordering operators delegate to Comparisons.compare, and
 * Comparisons.applyOp screens out FNoneObject values before calling evaluate.
 */
package zalsaTix.bytecodes;

public class OpType {
	public final byte code;
	private final String label;

	protected OpType(int code, String name) {
		// Codes are narrowed to a byte; every value used here fits in that range, so isOperator's
		// comparisons hold.
		this.code = (byte) code;
		this.label = name;

	}

	public String toString() {
		return this.label;
	}

	/**
	 * For example, AND (21) and GREATER_EQUAL (28) qualify, but FUNCTION_EXPRESSION (17) does not,
	 * and neither do OP_BEGIN or OP_END themselves.
	 */
	public boolean isOperator() {
		return this.code > OP_BEGIN.code && this.code < OP_END.code;
	}

	public boolean evaluate(Object a, Object b) {
		return Fault.raise();
	}

	public static final OpType NONE = new OpType(0, "None");
	public static final OpType VARIANTS = new OpType(1, "Variants");
	public static final OpType CONSTRAINTS = new OpType(2, "Constraints");
	public static final OpType CONSTANT = new OpType(3, "Constant");
	public static final OpType CAST = new OpType(4, "Cast");
	public static final OpType SELECT = new OpType(5, "Select");
	public static final OpType LOAD_COLUMN = new OpType(8, "LoadCloumn");
	public static final OpType LOAD_COLUMN_FROM_INDEX = new OpType(9, "LoadCloumnFromIndex");

	public static final OpType FROM = new OpType(10, "From");
	public static final OpType TABLE_INDEX = new OpType(11, "TableIndex");
	public static final OpType INDEX_COLUMN = new OpType(12, "IndexColumn");
	public static final OpType ARG = new OpType(13, "Arg");
	public static final OpType WHERE = new OpType(14, "Where");
	public static final OpType ORDER_BY_ASCENDING = new OpType(15, "OrderByAscending");
	public static final OpType LIMIT = new OpType(16, "Limit");
	public static final OpType FUNCTION_EXPRESSION = new OpType(17, "FunctionExpression");

	// operator
	public static final OpType OP_BEGIN = new OpType(20, "op_BeginNo");

	/**
	 * Receives both operands already evaluated, so there is no short circuit here, and each
	 * operand must be a Boolean for the casts.
	 */
	public static final OpType AND = new OpType(21, "&&") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return ((Boolean) a) && ((Boolean) b);
		}
	};

	/**
	 * When called from ExprEvaluator, the left operand is never Boolean true here, because that
	 * case returns early.
	 */
	public static final OpType OR = new OpType(22, "||") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return ((Boolean) a) || ((Boolean) b);
		}
	};

	/**
	 * Null equals only null. An Integer 1 equals a Long 1 because mixed number types compare
	 * through BigDecimal.
	 */
	public static final OpType EQUAL = new OpType(23, "==") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) == 0;
		}
	};

	public static final OpType NOT_EQUAL = new OpType(24, "!=") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) != 0;
		}
	};
	/**
	 * Null sorts lowest, so null < 5 evaluates to true.
	 */
	public static final OpType LESS = new OpType(25, "<") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) < 0;
		}
	};
	public static final OpType LESS_EQUAL = new OpType(26, "<=") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) <= 0;
		}
	};
	public static final OpType GREATER = new OpType(27, ">") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) > 0;
		}
	};
	public static final OpType GREATER_EQUAL = new OpType(28, ">=") {
		@Override
		public boolean evaluate(Object a, Object b) {
			return Comparisons.compare(a, b) >= 0;
		}
	};

	public static final OpType OP_END = new OpType(30, "op_EndNo");
}
