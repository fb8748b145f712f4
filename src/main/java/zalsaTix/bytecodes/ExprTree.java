/*
 * Provides traversal helpers for expression trees. walk visits descendants in pre-order,
 * descending only where the visitor returns true. rewrite rebuilds a tree bottom-up unless the
 * rewriter replaces a node. findTableName uses walk to record a table index node's name, and dump
 * renders the indented text form that ExprNode.toString returns.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprFactory.ExprNode;

public final class ExprTree {

	/**
	 * The root itself is never passed to the visitor; only its descendants are.
	 */
	public static void walk(final ExprNode node, final Func<ExprNode, Boolean> visitor) {

		if (node.children != null) {
			for (ExprFactory.ExprNode child : node.children) {
				if (visitor.apply(child)) {
					walk(child, visitor);
				}
			}
		}
	}

	public static ExprNode rewrite(final ExprNode node, final Func<ExprNode, ExprNode> rewriter) {

		// A non-null result replaces the whole subtree, and its children are not visited.
		ExprNode replaced = rewriter.apply(node);
		if (replaced != null)
			return replaced;
		if (node.children == null)
			return node.withChildren(null);
		ExprNode[] newChildren = new ExprNode[node.children.length];
		for (int i = 0; i < newChildren.length; i++) {
			newChildren[i] = rewrite(node.children[i], rewriter);
		}
		return node.withChildren(newChildren);
	}

	public static String findTableName(ExprNode node) {
		// A one-element array lets the anonymous visitor record the name, which stays null when no
		// TABLE_INDEX node lies below the root.
		final String[] name = { null };
		ExprTree.walk(node, new Func<ExprNode, Boolean>() {
			@Override
			public Boolean apply(ExprNode t) {
				if (t.type == OpType.TABLE_INDEX) {
					Nodes.TableIndexNode e = new Nodes.TableIndexNode(t);
					name[0] = e.tableName;
					// stop walking once the table is found
					return false;
				}
				return true;
			}

		});

		return name[0];
	}

	public static String dump(ExprNode node, int n) {
		StringBuilder sb = new StringBuilder();
		final String emptyChar = "  ";
		// Each node starts on a new line indented by two spaces per depth level, so the recursive
		// calls with n + 1 produce a nested layout.
		sb.append("\r\n");
		for (int i = 0; i < n; i++) {
			sb.append(emptyChar);
		}
		// A null node returns only a marker, which drops the indentation already built.
		if (node == null) {
			return " [ ExpNULL ] ";
		}
		if (node.type == OpType.LOAD_COLUMN) {
			Nodes.LoadColumnNode columnNode = new Nodes.LoadColumnNode(node);
			sb.append(node.type.toString()).append(" ");
			sb.append("[").append(columnNode.column).append("]  ");
		} else if (node.type == OpType.CAST) {
			Nodes.CastNode cast = new Nodes.CastNode(node);
			sb.append(node.type.toString()).append(" ");
			sb.append("[").append(cast.type).append("]");

			sb.append(dump(cast.source, n + 1));
		} else if (node.type == OpType.ARG) {
			Nodes.ArgNode argNode = new Nodes.ArgNode(node);
			sb.append(node.type.toString()).append(" ");
			sb.append("[").append(argNode.value).append("]");
		} else if (node.type == OpType.CONSTANT) {
			Object value = ((ExprFactory.ConstantNode<?>) node).getValue();
			sb.append("[ ").append(value).append(" ]");
		} else {
			sb.append(node.type.toString()).append(" ");
			if (node.children != null) {
				for (ExprFactory.ExprNode e : node.children) {
					sb.append(dump(e, n + 1)).append(" ");
				}
			}
		}

		return sb.toString();
	}
}
