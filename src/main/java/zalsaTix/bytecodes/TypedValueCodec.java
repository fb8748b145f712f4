/*
 * A ValueCodec that can also report, through accepts, whether it handles an object.
 */
package zalsaTix.bytecodes;

public interface TypedValueCodec<T> extends ValueCodec<T> {

	public boolean accepts(Object obj);
}
