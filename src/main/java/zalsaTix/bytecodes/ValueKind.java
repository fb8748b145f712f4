package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Open enum of the value types a record field or index column may hold, compared by reference.
 * Each kind has a one-byte code, a codec and, where it has one, a fixed byte size. Primitive kinds
 * are written bare, so TRACKED (primitive long) sits at a known place that can be patched; boxed
 * and reference kinds start with a null flag.
 */
public final class ValueKind {
    private static final ValueKind[] byCode = new ValueKind[32];
    private static final HashMap<Class<?>, ValueKind> byClass = new HashMap<Class<?>, ValueKind>();

    public final String name;
    public final byte code;
    private final int size;
    private final TypedValueCodec<Object> codec;

    private ValueKind(int code, Class<?> type, int size, boolean nullable,
            final BiConsumer<DataWriter, Object> writer, final Function<DataReader, Object> reader) {
        this.code = (byte) code;
        this.name = type == null ? "Unsupported" : type.getSimpleName();
        this.size = size;
        this.codec = writer == null ? null : new KindCodec(type, nullable, writer, reader);
        byCode[code] = this;
        if (type != null) {
            byClass.put(type, this);
        }
    }

    private static final class KindCodec implements TypedValueCodec<Object> {
        final Class<?> boxed;
        final boolean nullable;
        final BiConsumer<DataWriter, Object> writer;
        final Function<DataReader, Object> reader;

        KindCodec(Class<?> type, boolean nullable, BiConsumer<DataWriter, Object> writer,
                Function<DataReader, Object> reader) {
            this.boxed = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
            this.nullable = nullable;
            this.writer = writer;
            this.reader = reader;
        }

        @Override
        public void write(DataWriter w, Object obj) {
            if (nullable && w.writeBool(obj == null)) {
                return;
            }
            writer.accept(w, obj);
        }

        @Override
        public Object read(DataReader r) {
            if (nullable && r.readBool()) {
                return null;
            }
            return reader.apply(r);
        }

        @Override
        public boolean accepts(Object obj) {
            return obj == null ? nullable : boxed.isInstance(obj);
        }
    }

    public static final ValueKind UNSUPPORTED = new ValueKind(0, null, 0, false, null, null);
    public static final ValueKind NULL = new ValueKind(1, NullValue.class, 0, true, (w, v) -> {
    }, r -> null);
    /** Primitive long, the only kind whose place writeWithKey reports. */
    public static final ValueKind TRACKED = new ValueKind(2, long.class, 8, false,
            (w, v) -> w.writeLong((Long) v), DataReader::readLong);

    static {
        define(3, int.class, Integer.class, 4, (w, v) -> w.writeInt((Integer) v), DataReader::readInt);
        define(4, short.class, Short.class, 2, (w, v) -> w.writeShort((Short) v), DataReader::readShort);
        define(5, byte.class, Byte.class, 1, (w, v) -> w.writeByte((Byte) v), DataReader::readByte);
        define(6, char.class, Character.class, 2, (w, v) -> w.writeChar((Character) v), DataReader::readChar);
        define(7, boolean.class, Boolean.class, 1, (w, v) -> w.writeBool((Boolean) v), DataReader::readBool);
        define(8, float.class, Float.class, 4, (w, v) -> w.writeFloat((Float) v), DataReader::readFloat);
        define(9, double.class, Double.class, 8, (w, v) -> w.writeDouble((Double) v), DataReader::readDouble);
        new ValueKind(10, Long.class, 8, true, (w, v) -> w.writeLong((Long) v), DataReader::readLong);
        new ValueKind(20, String.class, 0, true, (w, v) -> w.writeString((String) v), DataReader::readString);
        new ValueKind(21, Date.class, 8, true, (w, v) -> w.writeDate((Date) v), DataReader::readDate);
        new ValueKind(22, UUID.class, 16, true, (w, v) -> w.writeUuid((UUID) v), DataReader::readUuid);
        new ValueKind(23, BigDecimal.class, 0, true, (w, v) -> w.writeDecimal((BigDecimal) v),
                DataReader::readDecimal);
        new ValueKind(24, BigInteger.class, 0, true, (w, v) -> w.writeBigInteger((BigInteger) v),
                DataReader::readBigInteger);
        new ValueKind(25, byte[].class, 0, true, (w, v) -> {
            w.writeLength(((byte[]) v).length);
            w.writeBytes((byte[]) v);
        }, r -> r.readBytes(r.readInt()));
    }

    /** A primitive kind at code and its boxed kind at code + 8. */
    private static void define(int code, Class<?> primitive, Class<?> boxed, int size,
            BiConsumer<DataWriter, Object> writer, Function<DataReader, Object> reader) {
        new ValueKind(code, primitive, size, false, writer, reader);
        new ValueKind(code + 8, boxed, size, true, writer, reader);
    }

    public static ValueKind of(Class<?> type) {
        ValueKind k = byClass.get(type);
        return k == null ? UNSUPPORTED : k;
    }

    static ValueKind fromCode(byte code) {
        ValueKind k = code >= 0 && code < byCode.length ? byCode[code] : null;
        return k == null ? (ValueKind) ErrorMessage.UNSUPPORTED_TYPE.throwError(code) : k;
    }

    /** Whether a table column may have this kind: one whose values have an order. */
    public boolean isSupported() {
        return this != UNSUPPORTED && this != NULL && this != of(byte[].class);
    }

    /** Whether an index column of this kind takes a set number of bytes (its column length). */
    public boolean isFixedSize() {
        return isSupported();
    }

    /** The byte size of every value of this kind, or 0 when it varies. */
    public int fixedSize() {
        return size;
    }

    /** A number as this kind's number type; any other value as it is. */
    public Object convert(Object value) {
        if (!(value instanceof Number) || codec == null) {
            return value;
        }
        Class<?> t = ((KindCodec) codec).boxed;
        Number n = (Number) value;
        if (t == Long.class) {
            return n.longValue();
        } else if (t == Integer.class) {
            return n.intValue();
        } else if (t == Short.class) {
            return n.shortValue();
        } else if (t == Byte.class) {
            return n.byteValue();
        } else if (t == Double.class) {
            return n.doubleValue();
        } else if (t == Float.class) {
            return n.floatValue();
        }
        return value;
    }

    public TypedValueCodec<Object> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return name;
    }
}
