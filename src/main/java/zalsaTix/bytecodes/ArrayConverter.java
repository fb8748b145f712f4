package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * Self-describing values: each starts with a tag, then an Object[] (count and items), a value of a
 * ValueKind (kind and value), or a record (ObjectCodec). Stored values and keys use this form.
 */
public final class ArrayConverter {
    private static final byte ARRAY = 1;
    private static final byte VALUE = 2;
    private static final byte RECORD = 3;

    private ArrayConverter() {
    }

    public static void write(DataWriter writer, Object[] values) {
        writer.writeInt(values.length);
        for (Object v : values) {
            writeValue(writer, v, null);
        }
    }

    public static Object read(DataReader reader) {
        Object[] values = new Object[reader.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readValue(reader, HashMap.class);
        }
        return values;
    }

    /** Writes a value; in a record, ref (if not null) learns where its tracked field went. */
    @SuppressWarnings("unchecked")
    public static void writeValue(DataWriter writer, Object value, KeyRef ref) {
        if (value instanceof Object[]) {
            writer.writeByte(ARRAY);
            write(writer, (Object[]) value);
            return;
        }
        ValueKind kind = value == null ? ValueKind.NULL : ValueKind.of(value.getClass());
        if (kind != ValueKind.UNSUPPORTED) {
            writer.writeByte(VALUE);
            writer.writeKind(kind);
            kind.codec().write(writer, value);
        } else {
            writer.writeByte(RECORD);
            CodecFactory.getCodec((Class<Object>) value.getClass()).writeWithKey(writer, value, ref);
        }
    }

    /** Reads a value; a record is read as recordType. */
    public static Object readValue(DataReader reader, Class<?> recordType) {
        switch (reader.readByte()) {
        case ARRAY:
            return read(reader);
        case VALUE:
            return reader.readKind().codec().read(reader);
        case RECORD:
            return CodecFactory.getCodec(recordType).read(reader);
        default:
            return Fault.internalError();
        }
    }
}
