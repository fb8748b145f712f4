/*
 * The basic codec contract: write a value to a DataWriter, read one back.
 */
package zalsaTix.bytecodes;

public interface ValueCodec<T> {

	public void write(final DataWriter writer, T obj);

	public T read(final DataReader reader);
}
