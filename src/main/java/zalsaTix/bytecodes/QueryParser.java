/*
 * Turns query text into an unbound tree of expression nodes and later binds arguments into a copy
 * of it. tokenize splits the text, a recursive-descent parser reads tokens through the shared
 * cursor pos, and plan picks the index the top-level AND conjuncts bind best. Each ? and each [..]
 * function takes the next argument number from argCount, so arguments are numbered in text order.
 * The second parse walks that tree, checks the argument count against the highest ARG index, and
 * rewrites it with constants and the result type.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

/**
 * Parses query text into an unbound query tree, choosing the index it reads, and binds arguments
 * into a new tree.
 */
public final class QueryParser {
	static final ExprFactory F = ExprFactory.INSTANCE;

	final String ql;
	final FastList<String> tokens;
	/**
	 * Index of the next unread token; parse fails unless it reaches tokens.size() once all clauses
	 * are read.
	 */
	int pos;
	int argCount;

	private QueryParser(String ql) {
		this.ql = ql;
		// ql is assigned first because tokenize may call syntaxError, which reports this.ql.
		this.tokens = tokenize(ql);
	}

	/**
	 * Parses from T [where C] [order by F [desc] {, F [desc]}] [limit skip,take].
	 */
	public static Queries.Query parse(String ql, Session session) {
		QueryParser p = new QueryParser(ql);
		p.expectKeyword("from");
		String tableName = p.name();
		TableSchema schema = session.getMetadata().get(tableName);
		if (schema == null) {
			ErrorMessage.TABLE_NOT_FOUND.throwError(tableName);
		}
		FastList<ExprNode> clauses = new FastList<ExprNode>();
		ExprNode condition = null;
		if (p.acceptKeyword("where")) {
			// The condition is kept apart from its WHERE node so plan can pick an index from it.
			condition = p.parseOr();
			clauses.add(F.newNode(OpType.WHERE, condition));
		}
		if (p.acceptKeyword("order")) {
			p.expectKeyword("by");
			do {
				ExprNode field = column(p.name());
				boolean ascending = !p.acceptKeyword("desc");
				clauses.add(F.newNode(OpType.ORDER_BY_ASCENDING, field, F.newConstant(ascending)));
			} while (p.accept(","));
		}
		if (p.acceptKeyword("limit")) {
			ExprNode skip = p.limitValue();
			p.expect(",");
			ExprNode take = p.limitValue();
			clauses.add(F.newNode(OpType.LIMIT, skip, take));
		}
		// Leftover tokens are an error, as in "from T x" or "from T limit 1,2,3".
		if (p.pos != p.tokens.size()) {
			p.syntaxError();
		}
		// The tree is CAST[CONSTANT(null), SELECT[FROM[TABLE_INDEX, CONSTRAINTS]]]; the null type
		// constant stays until the binding parse replaces it.
		ExprNode from = F.newNode(OpType.FROM, plan(schema, condition),
				F.newNode(OpType.CONSTRAINTS, (ExprNode[]) clauses.toArray(ExprNode.class)));
		return new Queries.Query(F.newNode(OpType.CAST, F.newConstant(null),
				F.newNode(OpType.SELECT, from)));
	}

	/**
	 * Returns a new tree with the result type set and every ? replaced by its argument; the
	 * unbound tree is left as it is.
	 */
	public static Queries.Query parse(final Class<?> type, Queries.Query unbound, Object[] args) {
		final Object[] values = args == null ? new Object[0] : args;
		// One-element array, so the anonymous walker can update the count.
		final int[] count = { 0 };
		ExprTree.walk(unbound, new Func<ExprNode, Boolean>() {
			@Override
			public Boolean apply(ExprNode t) {
				if (t.type == OpType.ARG) {
					// Indices 0 and 1 give count 2, so exactly two arguments must be passed.
					count[0] = Math.max(count[0], new Nodes.ArgNode(t).value + 1);
				}
				return true;
			}
		});
		if (count[0] != values.length) {
			ErrorMessage.QUERY_SYNTAX.throwError(unbound.toString());
		}
		ExprNode bound = ExprTree.rewrite(unbound, new Func<ExprNode, ExprNode>() {
			@Override
			public ExprNode apply(ExprNode t) {
				if (t.type == OpType.ARG) {
					return F.newConstant(values[new Nodes.ArgNode(t).value]);
				}
				if (t.type == OpType.CAST) {
					// For CAST, the type constant replaces child 0 and the SELECT child is
					// rewritten with this same function.
					return F.newNode(OpType.CAST, F.newConstant(type), ExprTree.rewrite(t.children[1], this));
				}
				return null;
			}
		});
		return new Queries.Query(bound);
	}

	/** A conjunct of the form Field op ?, seen from the field. */
	static final class Binding {
		String column;
		OpType op;
		ExprNode value;
	}

	/**
	 * Picks the index whose leading columns the top-level conjuncts bind best (earlier index on a
	 * tie, primary when none) and builds its TABLE_INDEX node.
	 */
	static ExprNode plan(TableSchema schema, ExprNode condition) {
		FastList<Binding> bindings = new FastList<Binding>();
		if (condition != null) {
			collectBindings(condition, bindings);
		}
		// Before any index scores, the first index in indexList is the choice, with no columns.
		TableSchema.IndexInfo best = schema.indexList.get(0);
		FastList<ExprNode> bestColumns = new FastList<ExprNode>();
		int bestScore = 0;
		for (TableSchema.IndexInfo index : schema.indexList) {
			FastList<ExprNode> used = new FastList<ExprNode>();
			int score = 0;
			int n = index.columns.length;
			// Leading columns score one each while bound by ==; the first range-bound or unbound
			// column ends the walk. For index (A,B) and "A == ? & B > ?" the score is 2 with two
			// INDEX_COLUMN nodes.
			for (int i = 0; i < n; i++) {
				Binding eq = null;
				Binding low = null;
				Binding high = null;
				for (Binding b : bindings) {
					if (!b.column.equals(index.columns[i].name)) {
						continue;
					}
					if (b.op == OpType.EQUAL) {
						// Only the first binding of each kind on a column is used; later ones are
						// left to the WHERE clause.
						eq = eq == null ? b : eq;
					} else if (b.op == OpType.GREATER || b.op == OpType.GREATER_EQUAL) {
						low = low == null ? b : low;
					} else {
						high = high == null ? b : high;
					}
				}
				if (eq != null) {
					used.add(indexColumn(i, n, eq));
					score++;
					continue;
				}
				if (low != null) {
					used.add(indexColumn(i, n, low));
				}
				if (high != null) {
					used.add(indexColumn(i, n, high));
				}
				if (low != null || high != null) {
					score++;
				}
				break;
			}
			// Strictly greater, so on a tie the earlier index in the list wins.
			if (score > bestScore) {
				best = index;
				bestColumns = used;
				bestScore = score;
			}
		}
		// With no usable binding, best is still the first index and it gets one INDEX_COLUMN
		// without an operator, read by RangeCondition as a full scan.
		if (bestScore == 0) {
			bestColumns.add(F.newNode(OpType.INDEX_COLUMN, F.newConstant(Boolean.TRUE), F.newConstant(0),
					F.newConstant(best.columns.length)));
		}
		FastList<ExprNode> children = new FastList<ExprNode>();
		children.add(F.newConstant(best.keyName));
		for (ExprNode c : bestColumns) {
			children.add(c);
		}
		return F.newNode(OpType.TABLE_INDEX, (ExprNode[]) children.toArray(ExprNode.class));
	}

	static ExprNode indexColumn(int column, int columnCount, Binding b) {
		return F.newNode(OpType.INDEX_COLUMN, F.newConstant(Boolean.TRUE), F.newConstant(column),
				F.newConstant(columnCount), F.newConstant(b.op), b.value);
	}

	/** Adds a binding for each top-level & conjunct of the form Field op ? or ? op Field. */
	static void collectBindings(ExprNode node, FastList<Binding> bindings) {
		// Only AND is walked; an OR node fails the operator test below, so conjuncts under it bind
		// nothing.
		if (node.type == OpType.AND) {
			collectBindings(node.children[0], bindings);
			collectBindings(node.children[1], bindings);
			return;
		}
		OpType op = node.type;
		if (op != OpType.EQUAL && op != OpType.LESS && op != OpType.LESS_EQUAL
				&& op != OpType.GREATER && op != OpType.GREATER_EQUAL) {
			return;
		}
		ExprNode left = node.children[0];
		ExprNode right = node.children[1];
		// "? < A" is turned around to "A > ?", flipping the operator; == is kept as it is.
		if (left.type == OpType.ARG && right.type == OpType.LOAD_COLUMN) {
			left = node.children[1];
			right = node.children[0];
			op = op == OpType.LESS ? OpType.GREATER
					: op == OpType.LESS_EQUAL ? OpType.GREATER_EQUAL
							: op == OpType.GREATER ? OpType.LESS
									: op == OpType.GREATER_EQUAL ? OpType.LESS_EQUAL : op;
		}
		// Only a field compared with ? makes a binding; field-to-field and function comparisons
		// are skipped.
		if (left.type == OpType.LOAD_COLUMN && right.type == OpType.ARG) {
			Binding b = new Binding();
			b.column = Nodes.LoadColumnNode.getColumn(left);
			b.op = op;
			b.value = right;
			bindings.add(b);
		}
	}

	/** or := and { | and } */
	ExprNode parseOr() {
		ExprNode left = parseAnd();
		while (accept("|")) {
			// Builds left-nested nodes, so "a | b | c" is OR(OR(a, b), c).
			left = F.newNode(OpType.OR, left, parseAnd());
		}
		return left;
	}

	/** and := condition { & condition } */
	ExprNode parseAnd() {
		ExprNode left = parseCondition();
		while (accept("&")) {
			left = F.newNode(OpType.AND, left, parseCondition());
		}
		return left;
	}

	/** condition := ( or ) | value op value | function */
	ExprNode parseCondition() {
		if (accept("(")) {
			ExprNode inner = parseOr();
			expect(")");
			return inner;
		}
		ExprNode left = parseValue();
		// No comparison operator follows; a bare value is accepted as a condition only when it is
		// a function.
		OpType op = comparison(peek());
		if (op == null) {
			if (left.type != OpType.FUNCTION_EXPRESSION) {
				syntaxError();
			}
			return left;
		}
		// Steps past the operator token that comparison matched.
		this.pos++;
		return F.newNode(op, left, parseValue());
	}

	/** value := Field | ? | [F1,F2,...], the function taking the next argument slot. */
	ExprNode parseValue() {
		if (accept("?")) {
			return arg();
		}
		if (accept("[")) {
			FastList<ExprNode> children = new FastList<ExprNode>();
			// The function claims its argument slot before its fields, so in "[A,B] == ?" the
			// function is ARG 0 and the compared value ARG 1.
			children.add(arg());
			do {
				children.add(column(name()));
			} while (accept(","));
			expect("]");
			return F.newNode(OpType.FUNCTION_EXPRESSION, (ExprNode[]) children.toArray(ExprNode.class));
		}
		return column(name());
	}

	/** A limit number: ?, or an integer with an optional minus sign. */
	ExprNode limitValue() {
		if (accept("?")) {
			return arg();
		}
		// The minus sign is its own token, so "-1" reads as "-" then "1" and yields -1.
		boolean negative = accept("-");
		String t = peek();
		if (t == null || !isNumber(t)) {
			syntaxError();
		}
		this.pos++;
		long v = 0;
		try {
			// An all-digit token too large for a long fails here and is reported as a syntax
			// error.
			v = Long.parseLong(t);
		} catch (NumberFormatException e) {
			syntaxError();
		}
		return F.newConstant(negative ? -v : v);
	}

	ExprNode arg() {
		return F.newNode(OpType.ARG, F.newConstant(this.argCount++));
	}

	static ExprNode column(String name) {
		return F.newNode(OpType.LOAD_COLUMN, F.newConstant(name));
	}

	static OpType comparison(String t) {
		if ("==".equals(t)) {
			return OpType.EQUAL;
		} else if ("!=".equals(t)) {
			return OpType.NOT_EQUAL;
		} else if ("<".equals(t)) {
			return OpType.LESS;
		} else if ("<=".equals(t)) {
			return OpType.LESS_EQUAL;
		} else if (">".equals(t)) {
			return OpType.GREATER;
		} else if (">=".equals(t)) {
			return OpType.GREATER_EQUAL;
		}
		return null;
	}

	/** A table or field name: letters, digits and '_', not a bare number. */
	String name() {
		String t = peek();
		// isNumber rejects all-digit tokens such as "12", while "1a" is accepted as a name.
		if (t == null || !isNameChar(t.charAt(0)) || isNumber(t)) {
			syntaxError();
		}
		this.pos++;
		return t;
	}

	String peek() {
		return this.pos < this.tokens.size() ? this.tokens.get(this.pos) : null;
	}

	boolean accept(String token) {
		if (token.equals(peek())) {
			this.pos++;
			return true;
		}
		return false;
	}

	void expect(String token) {
		if (!accept(token)) {
			syntaxError();
		}
	}

	boolean acceptKeyword(String keyword) {
		if (keyword.equalsIgnoreCase(peek())) {
			this.pos++;
			return true;
		}
		return false;
	}

	void expectKeyword(String keyword) {
		if (!acceptKeyword(keyword)) {
			syntaxError();
		}
	}

	void syntaxError() {
		ErrorMessage.QUERY_SYNTAX.throwError(this.ql);
	}

	static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	static boolean isNumber(String t) {
		for (int i = 0; i < t.length(); i++) {
			if (t.charAt(i) < '0' || t.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** Splits into names, numbers, two-character comparisons and one-character symbols. */
	FastList<String> tokenize(String text) {
		FastList<String> list = new FastList<String>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (isNameChar(c)) {
				while (i < text.length() && isNameChar(text.charAt(i))) {
					i++;
				}
			} else if ("=!<>".indexOf(c) >= 0 && i + 1 < text.length() && text.charAt(i + 1) == '=') {
				i += 2;
			} else if ("<>&|()[],?-".indexOf(c) >= 0) {
				i++;
			} else {
				syntaxError();
			}
			// Whitespace has already continued the loop, so only names, numbers and symbols are
			// added.
			list.add(text.substring(start, i));
		}
		return list;
	}
}
