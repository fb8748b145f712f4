package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.math.BigDecimal;

public final class Comparisons {
	/**
	 * The FNoneObject marker makes every operator false, including != .
	 */
	public static boolean applyOp(Object a, OpType op, Object b) {
		if (a == FNoneObject.Value || b == FNoneObject.Value)
			return false;
		return op.evaluate(a, b);
	}

	/**
	 * Null sorts below everything. With StringComparison set, a String a uses it and b must also
	 * be a String; numbers of two types compare by value; otherwise a must be Comparable to b.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Object a, Object b) {
		if (null == a) {
			return null == b ? 0 : -1;
		}
		if (null == b) {
			return 1;
		}
		if (null != GlobalDatabaseConfig.StringComparison && a instanceof String) {
			return GlobalDatabaseConfig.StringComparison.compare((String) a, (String) b);
		}
		if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return ((Comparable) a).compareTo(b);
	}

	public static boolean equal(Object a, Object b) {
		if (a == b)
			return true;
		if (a == FNoneObject.Value || b == FNoneObject.Value)
			return false;
		// Arrays compare element by element up to a's length; b must be an Object[] at least that
		// long.
		if (a instanceof Object[]) {
			Object[] ao = (Object[]) a;
			Object[] bo = (Object[]) b;
			for (int i = 0; i < ao.length; i++) {
				if (Comparisons.compare(ao[i], bo[i]) != 0) {
					return false;
				}
			}
			return true;
		}
		return compare(a, b) == 0;
	}
}
