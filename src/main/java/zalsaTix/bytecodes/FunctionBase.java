package zalsaTix.bytecodes;

/**
 * A user function called from a query as [F1,F2,...]; it receives the field values in params.
 */
public abstract class FunctionBase {

	/** The array that receives the len field values. */
	public Object[] createArgs(int len) {
		return new Object[len];
	}

	public abstract Object execute(int len, Object[] params);
}
