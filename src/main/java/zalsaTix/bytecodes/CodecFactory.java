/*
 * Hands out codecs by class. byte[] gets one shared ByteArrayCodec. Any other class gets a
 * CodecAdapter around an ObjectCodec, built on first request and then reused from a cache keyed by
 * class.
 */
package zalsaTix.bytecodes;

public final class CodecFactory {

	static final class ByteArrayCodec implements ContextCodec<byte[]> {

		public static final ByteArrayCodec INSTANCE = new ByteArrayCodec();

		private ByteArrayCodec() {
		}

		@Override
		public void writeWithKey(DataWriter writer, byte[] obj, KeyRef selectKey) {
			writer.writeBytes(obj);
		}

		public byte[] readBytes(final DataReader reader) {
			return Fault.internalError();
		}

		@Override
		public void write(DataWriter writer, byte[] obj) {
			this.writeWithKey(writer, obj, null);
		}

		@Override
		public byte[] read(final DataReader reader) {
			return readBytes(reader);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T, R extends ContextCodec<T>> R getCodec(final Class<T> type) {
		if (type == byte[].class) /* byte[] support */ {
			return (R) ByteArrayCodec.INSTANCE;
		}
		return (R) getOrCreateCodec(type);
	}

	private static <T> ContextCodec<T> getOrCreateCodec(final Class<T> type) {
		@SuppressWarnings("unchecked")
		CodecAdapter<T> codec = (CodecAdapter<T>) CodecCache.cache.get(type);
		if (codec == null) {
			codec = CodecCache.create(type);
			CodecCache.cache.put(type, codec);
		}

		return codec;
	}

	static final class CodecCache {

		public static CodecTable<Class<?>, CodecAdapter<?>> cache;
		static {
			cache = new CodecTable<>(256);
		}

		public static <T> CodecAdapter<T> create(final Class<T> type) {
			return new CodecAdapter<T>(new ObjectCodec<T>(type));
		}

	}
}
