/*
 * Defines the expression tree node as a type plus a child array, with ConstantNode as a leaf
 * subclass that carries a value. A shared factory instance creates both kinds of node.
 */
package zalsaTix.bytecodes;

public class ExprFactory {
	public final static ExprFactory INSTANCE = new ExprFactory();

	public static class ExprNode {

		public final OpType type;
		public final ExprNode[] children;

		public ExprNode(OpType type, ExprNode... children) {
			this.type = type;
			this.children = children;
		}

		/**
		 * Builds a copy with the same type and new children. Subclasses override it so that
		 * ExprTree.rewrite keeps their extra state.
		 */
		public ExprNode withChildren(ExprNode[] newChildren) {
			return new ExprNode(this.type, newChildren);
		}

		@SuppressWarnings("unchecked")
		public <T> ConstantNode<T> asConstant(Class<T> valueClass) {
			// Returns this node typed as ConstantNode<T> only when it is a constant whose non-null
			// value is an instance of valueClass. Otherwise it returns null, including for a
			// constant holding null.
			if (this instanceof ConstantNode) {
				Object value = ((ConstantNode<?>) this).getValue();
				if (value != null && valueClass.isAssignableFrom(value.getClass())) {
					return (ConstantNode<T>) this;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return ExprTree.dump(this, 0);
		}

	}

	public static final class ConstantNode<T> extends ExprNode {
		public final T value;

		public ConstantNode(T value) {
			super(OpType.CONSTANT);
			this.value = value;
		}

		@Override
		public ExprNode withChildren(ExprNode[] newChildren) {
			// A constant ignores the new children and keeps its value.
			return new ConstantNode<>(this.value);
		}

		public Object getValue() {
			return this.value;
		}
	}

	public <T> ConstantNode<T> newConstant(T value) {
		return new ConstantNode<>(value);
	}

	public ExprNode newNode(OpType type, ExprNode... children) {
		return new ExprNode(type, children);
	}
}
