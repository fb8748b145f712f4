package zalsaTix.bytecodes;

import java.util.Arrays;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

/**
 * Views that decode a query tree node from its children; payloads are read from CONSTANT children.
 */
public final class Nodes {
	private Nodes() {
	}

	static Object valueOf(ExprNode node) {
		return ((ExprFactory.ConstantNode<?>) node).getValue();
	}

	/** CAST [CONSTANT(Class), SELECT]. */
	public static final class CastNode {
		@SuppressWarnings("rawtypes")
		public Class type;
		public ExprNode source;

		public CastNode(ExprNode node) {
			this.type = (Class<?>) valueOf(node.children[0]);
			this.source = node.children[1];
		}
	}

	/** SELECT [FROM]. */
	public static final class SelectNode {
		public ExprNode query;

		public SelectNode(ExprNode node) {
			this.query = node.children[0];
		}
	}

	/** FROM [TABLE_INDEX, CONSTRAINTS(clauses…)]. */
	public static final class QueryNode {
		public ExprNode target;
		public ExprNode context;

		public QueryNode(ExprNode node) {
			this.target = node.children[0];
			this.context = node.children[1];
		}
	}

	/** TABLE_INDEX [CONSTANT(index key name), INDEX_COLUMN…]. */
	public static final class TableIndexNode {
		public String tableName;
		public RangeCondition[] conditions;

		public TableIndexNode(ExprNode node) {
			this.tableName = (String) valueOf(node.children[0]);
			this.conditions = new RangeCondition[node.children.length - 1];
			for (int i = 0; i < this.conditions.length; i++) {
				this.conditions[i] = new RangeCondition(node.children[i + 1]);
			}
		}
	}

	/**
	 * INDEX_COLUMN [CONSTANT(Boolean ascending), CONSTANT(Integer column position in the index),
	 * CONSTANT(Integer index column count)], followed by [CONSTANT(OpType), value] when a
	 * condition binds that column. op is null for a full scan.
	 */
	public static final class RangeCondition {
		public Boolean ascending;
		public int column;
		public int columnCount;
		public OpType op;
		public ExprNode value;

		public RangeCondition(ExprNode node) {
			this.ascending = (Boolean) valueOf(node.children[0]);
			this.column = (Integer) valueOf(node.children[1]);
			this.columnCount = (Integer) valueOf(node.children[2]);
			if (node.children.length > 3) {
				this.op = (OpType) valueOf(node.children[3]);
				this.value = node.children[4];
			}
		}
	}

	/** WHERE [condition]. */
	public static final class WhereNode {
		public ExprNode condition;

		public WhereNode(ExprNode node) {
			this.condition = node.children[0];
		}
	}

	/** ORDER_BY_ASCENDING [expression, CONSTANT(Boolean ascending)]. */
	public static final class OrderByNode {
		public ExprNode expression;
		public boolean ascending;

		public OrderByNode(ExprNode node) {
			this.expression = node.children[0];
			this.ascending = (Boolean) valueOf(node.children[1]);
		}
	}

	/** LIMIT [CONSTANT(skip), CONSTANT(take)]; a negative take means no limit. */
	public static final class LimitNode {
		public long skip;
		public long take;

		public LimitNode(ExprNode node) {
			this.skip = ((Number) valueOf(node.children[0])).longValue();
			this.take = ((Number) valueOf(node.children[1])).longValue();
		}
	}

	/** LOAD_COLUMN [CONSTANT(column name)]. */
	public static final class LoadColumnNode {
		public String column;

		public LoadColumnNode(ExprNode node) {
			this.column = getColumn(node);
		}

		public static String getColumn(ExprNode node) {
			return (String) valueOf(node.children[0]);
		}
	}

	/** LOAD_COLUMN_FROM_INDEX [CONSTANT(Integer)]: -1 is the row key, else a key column. */
	public static final class LoadColumnFromIndexNode {
		private LoadColumnFromIndexNode() {
		}

		public static int getIndex(ExprNode node) {
			return (Integer) valueOf(node.children[0]);
		}
	}

	/** ARG [CONSTANT(Integer argument index)]. */
	public static final class ArgNode {
		public int value;

		public ArgNode(ExprNode node) {
			this.value = (Integer) valueOf(node.children[0]);
		}
	}

	/** FUNCTION_EXPRESSION [function (CONSTANT once bound), field expressions…]. */
	public static final class FunctionNode {
		public Object function;
		public ExprNode[] args;

		public FunctionNode(ExprNode node) {
			this.function = valueOf(node.children[0]);
			this.args = Arrays.copyOfRange(node.children, 1, node.children.length);
		}
	}

	/** An operator node: [left, right]; op is the node's type. */
	public static final class BinaryNode {
		public ExprNode left;
		public ExprNode right;
		public OpType op;

		public BinaryNode(ExprNode node) {
			this.left = node.children[0];
			this.right = node.children[1];
			this.op = node.type;
		}
	}
}
