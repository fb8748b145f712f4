/*
 * Serializes an object as a null flag, a header of field names and value kinds, then each field's
 * value in header order. For an ordinary class the field list and header bytes are built once in
 * the constructor through TypeInfo. For a dynamic type the object is treated as a Map, and a
 * header is built from its entries on each write. read never uses the cached fields: it reads the
 * header from the data and sets each value by name on a fresh instance.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ObjectCodec<D> implements ValueCodec<D>, ValueWriter<D>, TypedValueCodec<D> {

	final TypeInfo typeInfo;
	final Class<D> type;
	final boolean isHashMap;
	final boolean isLocal;

	private final byte[] defaultBytes;

	private final FieldInfo[] fields;

	/**
	 * One field to write: its codec, whether it is of TRACKED kind, and either an accessor that
	 * reads the value from the object or, for a map entry, the value itself in defaultValue.
	 */
	static final class FieldInfo {

		public final ValueCodec<Object> codec;
		public final String name;
		public final boolean tracked;
		public final TypeInfo.FieldAccessor accessor;
		public final Object defaultValue;

		public FieldInfo(final String name, final ValueCodec<Object> codec, final boolean tracked,
				final TypeInfo.FieldAccessor accessor, final Object defaultValue) {
			this.name = name;
			this.codec = codec;
			this.tracked = tracked;
			this.accessor = accessor;
			this.defaultValue = defaultValue;
		}

	}

	@SuppressWarnings("unchecked")
	public ObjectCodec(final Class<D> type) {
		this.type = type;
		this.typeInfo = TypeInfo.of(type);
		this.isHashMap = (type == HashMap.class);
		this.isLocal = (type == Local.class);

		// The header is written once into a buffer and kept as defaultBytes; a null defaultBytes
		// later selects the map path in writeWithKey.
		if (!TypeInfo.isDynamic(this.type)) {
			ReusableBuffer buffer = BufferFactory.create();
			this.fields = this.createFields(buffer);
			this.defaultBytes = new byte[buffer.size()];
			ArrayUtil.copy(buffer.array(), 0, this.defaultBytes, 0, this.defaultBytes.length);
		} else {
			this.defaultBytes = null;
			this.fields = null;
		}
	}

	@Override
	public boolean accepts(final Object obj) {
		// Only the exact class matches, so a subclass instance is refused; null is accepted
		// because it is written as a null flag.
		return (obj == null || obj.getClass() == this.type);
	}

	private FieldInfo[] createFields(final DataWriter writer) {
		final Collection<String> set = this.typeInfo.fieldNames(null);
		FieldInfo[] fieldInfos = new FieldInfo[set.size()];
		int cnt = 0;

		// Header layout is a field count, then a name and a kind per field, which is the layout
		// readFields reads back.
		writer.writeInt(set.size());
		for (final String name : set) {

			final Class<?> fieldType = this.typeInfo.fieldType(null, name);
			ValueKind kind = ValueKind.of(fieldType);
			if (kind == ValueKind.UNSUPPORTED) {
				fieldInfos = null;
				ErrorMessage.UNSUPPORTED_TYPE.throwError(fieldType.getName());
			}
			writer.writeString(name);
			writer.writeKind(kind);

			TypeInfo.FieldAccessor accessor = this.typeInfo.accessor(null, name);
			if (accessor == null) {
				Fault.internalError();
			}
			// tracked marks TRACKED-kind fields, the only ones that can record a key position in
			// writeWithKey.
			fieldInfos[cnt++] = new FieldInfo(name, kind.codec(), kind == ValueKind.TRACKED, accessor,
					FNoneObject.Value);

		}
		return fieldInfos;
	}

	@SuppressWarnings("unchecked")
	private static FieldInfo[] createFields(final DataWriter writer, final Map<String, Object> map) {
		FieldInfo[] fieldInfos = new FieldInfo[map.size()];
		int cnt = 0;
		writer.writeInt(map.size());
		for (final Map.Entry<String, Object> en : map.entrySet()) {
			final Object obj = en.getValue();
			final Class<?> fieldType = (obj == null) ? NullValue.class : obj.getClass();

			/* special Long -> long instead of Long class */
			final Class<?> fType = (fieldType == Long.class) ? long.class : fieldType;
			ValueKind kind = ValueKind.of(fType);
			if (kind == ValueKind.UNSUPPORTED) {
				ErrorMessage.UNSUPPORTED_TYPE.throwError(en.getKey() + "|" + fType.getName());
			}
			writer.writeString(en.getKey());
			writer.writeKind(kind);

			// With no accessor, writeWithKey writes defaultValue, which here is this map's entry
			// value.
			fieldInfos[cnt++] = new FieldInfo(en.getKey(), kind.codec(), kind == ValueKind.TRACKED, null, obj);
		}
		return fieldInfos;
	}

	private static FieldInfo[] readFields(final DataReader reader) {

		int count = reader.readInt();
		FieldInfo[] fieldInfos = new FieldInfo[count];
		for (int i = 0; i < count; i++) {
			String name = reader.readString();
			@SuppressWarnings("rawtypes")
			final ValueCodec c = reader.readKind().codec();
			// Fields read back carry no accessor or tracked flag; the name and codec are enough to
			// decode and set the value.
			FieldInfo info = new FieldInfo(name, c, false, null, null);
			fieldInfos[i] = info;
		}
		return fieldInfos;
	}

	@Override
	public void write(final DataWriter writer, final D obj) {
		this.writeWithKey(writer, obj, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void writeWithKey(final DataWriter writer, final D obj, KeyRef selectKey) {

		// writeBool returns the flag it wrote, so a null object ends right after the flag.
		if (writer.writeBool(obj == null)) {
			return;
		}
		FieldInfo[] fieldInfos;
		{
			if (this.defaultBytes != null) {
				writer.writeBytes(this.defaultBytes);
				fieldInfos = this.fields;
			} else {
				fieldInfos = ObjectCodec.createFields(writer,
						((Map<String, Object>) obj));
			}

			for (int i = 0; i < fieldInfos.length; i++) {
				FieldInfo field = fieldInfos[i];
				final Object fieldValue = (field.accessor == null) ? field.defaultValue
						: field.accessor.get(obj);
				// The position is taken before the value is written, so it points at the value's
				// start; clearing selectKey means only the first matching field records it.
				if (field.tracked && selectKey != null && field.name.equals(selectKey.name)) {
					selectKey.position = writer.position();
					selectKey = null;
				}
				field.codec.write(writer, fieldValue);
			}
		}
	}

	@Override
	public D read(final DataReader reader) {

		if (reader.readBool()) {
			return null;
		}
		final D obj = this.newInstance();
		final FieldInfo[] fieldInfos = ObjectCodec.readFields(reader);

		for (int i = 0; i < fieldInfos.length; i++) {
			final FieldInfo field = fieldInfos[i];
			final Object val = field.codec.read(reader);

			this.typeInfo.setValue(obj, field.name, val);
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	private D newInstance() {
		if (this.isHashMap) {
			return (D) new HashMap<>(32);
		}
		if (isLocal) {
			return (D) new Local();
		}
		try {
			return this.type.newInstance();
		} catch (Throwable e) {
			return Fault.wrap(e);
		}
	}
}
