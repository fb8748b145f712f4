/*
 * Builds a chain of row sources for a query tree. A CAST root wraps an index query whose select
 * node is planned and then turned into a range scan over a table's keys. That scan is optionally
 * wrapped with a WHERE filter, an ordering and a skip/take limit, and the result is converted to
 * typed objects. QueryBuilder.build calls planQuery first, and a constant false WHERE
 * short-circuits to an empty source. Between stages, applyToRows preloads up to count rows sorted
 * by primary key, then clears the shared budget so that only its first call loads anything.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

public final class DataSourceFactory {
	public static <V> Enumerable<V> create(QueryContext context, ExprNode query,
			int count, boolean readonly) {
		return ScanBuilder.create(context, query, count, readonly);
	}

	final static class ScanBuilder {
		public static <V> Enumerable<V> create(
				QueryContext context, ExprNode query, int count,
				boolean readonly) {
			// Only a CAST root is handled here; any other node type is passed to Fault.raise.
			if (query.type == OpType.CAST) {
				Nodes.CastNode cast = new Nodes.CastNode(query);
				Enumerable<Row> source = IndexScanFactory
						.createIndexSource(context, cast.source,
								count);
				if (source != null) {
					return new TypedSource<V>(cast.type,
							context, source, readonly);
				}
				return null;
			}
			return Fault.raise();
		}
	}

	static class IndexScanFactory {
		public static Enumerable<Row> createIndexSource(QueryContext context, ExprNode queryNode,
				int count) {
			// The cast's source is read as a select node, and its query goes to QueryBuilder
			// together with the row budget.
			Nodes.SelectNode indexSelect = new Nodes.SelectNode(queryNode);
			return new QueryBuilder(context, indexSelect.query)
					.build(count);
		}
	}

	static class QueryBuilder {
		private final QueryContext table;

		public QueryBuilder(QueryContext table, ExprNode filter) {
			this.table = table;
			this.filter = filter;
		}

		private final ExprNode filter;

		public static class QueryPlan {
			public FastList<Nodes.OrderByNode> orderBy;
			public Nodes.LimitNode limit;
			public Nodes.WhereNode where;
		}

		/**
		 * Scans the query's context children once. Repeated ORDER_BY_ASCENDING entries accumulate
		 * in order, while a later LIMIT or WHERE replaces an earlier one. The result is empty only
		 * when a WHERE condition is constant and evaluates to false.
		 */
		public static Maybe<QueryPlan> planQuery(Nodes.QueryNode node) {
			FastList<Nodes.OrderByNode> orderByList = null;
			Nodes.LimitNode limitNode = null;
			Nodes.WhereNode whereNode = null;

			ExprNode context = node.context;
			ExprNode[] contextChildren = context.children;
			for (int i = 0; i < contextChildren.length; i++) {
				ExprNode current = contextChildren[i];
				if (current.type == OpType.ORDER_BY_ASCENDING) {
					if (orderByList == null) {
						orderByList = new FastList<Nodes.OrderByNode>();
					}
					orderByList.add(new Nodes.OrderByNode(current));
				} else if (current.type == OpType.LIMIT) {
					limitNode = new Nodes.LimitNode(current);
				} else if (current.type == OpType.WHERE) {
					whereNode = new Nodes.WhereNode(current);
					if (ExprAnalyzer.isConstant(whereNode.condition)) {
						// A constant condition needs no row, so it is evaluated with a null row,
						// and its result must be a Boolean for the cast below.
						Object constantResultBool = ExprEvaluator.evaluateRow(whereNode.condition, null);
						if (!(Boolean) constantResultBool) {
							// empty Result
							return Maybe.empty();
						}
					}
				}
			}
			QueryPlan qp = new QueryPlan();
			qp.limit = limitNode;
			qp.orderBy = orderByList;
			qp.where = whereNode;
			return Maybe.of(qp);
		}

		public Enumerable<Row> build(int count) {
			// Re-reading the filter as a query node exposes its context clauses and its target,
			// which must be a table index node carrying the range conditions.
			Nodes.QueryNode queryForAppliedRange = new Nodes.QueryNode(this.filter);

			Maybe<QueryPlan> qp = planQuery(queryForAppliedRange);
			if (!qp.hasValue) {
				return Sources.empty();
			}
			FastList<Nodes.OrderByNode> orderByList = qp.value.orderBy;
			Nodes.LimitNode limitNode = qp.value.limit;
			Nodes.WhereNode whereNode = qp.value.where;

			ExprNode target = queryForAppliedRange.target;
			Nodes.TableIndexNode intoIndexNode = new Nodes.TableIndexNode(target);

			Nodes.RangeCondition[] ranges = intoIndexNode.conditions;
			Table table = this.table.getTable(intoIndexNode.tableName);
			KeySet<Row> indexKeys = table.getKeys();
			IndexContext indexContext = table.indexContext;

			// The direction comes from the first range condition only, so at least one condition
			// must exist; a null setting leaves ascending false.
			boolean ascending = false;
			if (ranges[0].ascending != null) {
				ascending = ranges[0].ascending;
			}
			Enumerable<Row> source = RangeSource
					.create(indexKeys, indexContext, ascending, ranges, table.getComparer());

			// A one-element array lets applyToRows zero the budget for every later stage after the
			// first call.
			int[] remaining = { count };

			if (whereNode != null) {
				// When a WHERE exists, this call attaches records for up to count rows of the
				// unfiltered range, and the later calls see a budget of 0.
				applyToRows(this.table,source, true, remaining);
				source = new WhereSource(source, this.table, whereNode.condition);
			}

			if (orderByList != null && orderByList.size() > 0) {
				applyToRows(this.table,source, true, remaining);
				source = OrderedSource.create(source, this.table, orderByList);
			}

			if (limitNode != null) {
				// Skip and take are applied after filtering and ordering, so they count rows of
				// the final order.
				source = new LimitedSource(source, limitNode.skip, limitNode.take);
			}

			// With neither WHERE nor ORDER BY, this is the call that does the work, and it
			// prefetches rows of the limited source instead of attaching them.
			applyToRows(this.table,source, false, remaining);
			return source;
		}

		/**
		 * Enumerates the source once, on its own pass separate from the caller's later
		 * enumeration, to collect at most remaining[0] rows. It sorts them by primary key and then
		 * loads or prefetches each against the context. For example, with a count of 3 the
		 * post-decrement check admits three rows and breaks on the fourth.
		 */
		static void applyToRows(
				final QueryContext table,
				Enumerable<Row> source,
				boolean attach, int[] remaining) {
			if (remaining[0] > 0) {

				int pageSize = remaining[0];
				
				FastList<Row> cache = new FastList<Row>(256);
				for (Row key : Iterables.of(source)) {
					// check end
					if ((pageSize--) <= 0) {
						break;
					}
					cache.add(key);
					
				}
				// Sorting the batch by primary key makes the loads and prefetches run in key order
				// rather than scan order.
				cache.sort(new Comparer<Row>() {
					@Override 
					public int compare(Row a, Row b){ 
						return IndexContext.KEY_COMPARER.compare(a.getPrimaryKey(), b.getPrimaryKey());
					 
					}
				});
				for (Row r : cache) {
					if (attach) {
						r.loadRecord(table);
					} else {
						r.prefetch(table);
					}
				}
			}
			// The budget is cleared even when nothing was loaded, so a count of zero or less never
			// triggers loading.
			remaining[0] = 0;
		}

	}
}
