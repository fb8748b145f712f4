/*
 * Wraps a ValueWriter as a ContextCodec and forwards every call to it. write passes a null key, so
 * no field position is ever recorded.
 */
package zalsaTix.bytecodes;

public class CodecAdapter<T> implements ContextCodec<T> {
	final ValueWriter<T> codec;

	public CodecAdapter(ValueWriter<T> codec) {
		this.codec = codec;
	}

	@Override
	public void writeWithKey(DataWriter writer, T obj, KeyRef selectKey) {
		codec.writeWithKey(writer, obj, selectKey);
	}

	@Override
	public void write(DataWriter writer, T obj) {
		this.writeWithKey(writer, obj, null);
	}

	@Override
	public T read(DataReader reader) {
		return codec.read(reader);
	}

}
