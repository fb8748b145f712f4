/*
 * Adds writeWithKey, which may record where a named field's value starts.
 */
package zalsaTix.bytecodes;

public interface ValueWriter<T> extends ValueCodec<T> {

	public void writeWithKey(final DataWriter writer, T obj, KeyRef selectKey);
}
