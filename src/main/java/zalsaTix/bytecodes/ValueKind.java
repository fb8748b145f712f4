package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Open enum of the value types a record field or index column may hold, compared by reference.
 * Each kind has a one-byte code, is its own codec and, where it has one, a fixed byte size; kinds
 * override writeValue and readValue. Primitive kinds are written bare, so TRACKED (primitive long)
 * sits at a known place that can be patched; boxed and reference kinds start with a null flag.
 */
public class ValueKind implements TypedValueCodec<Object> {
    private static final ValueKind[] byCode = new ValueKind[32];
    private static final HashMap<Class<?>, ValueKind> byClass = new HashMap<Class<?>, ValueKind>();

    public final String name;
    public final byte code;
    private final int size;
    /** The class of the values: the boxed class of a primitive kind. */
    private final Class<?> boxed;
    private final boolean nullable;
    /** The kind that writes and reads the values: a boxed kind's primitive kind, else itself. */
    private final ValueKind bare;

    protected ValueKind(int code, Class<?> type, Class<?> boxed, int size, boolean nullable) {
        this(code, type, boxed, size, nullable, null);
    }

    private ValueKind(int code, Class<?> type, Class<?> boxed, int size, boolean nullable, ValueKind bare) {
        this.code = (byte) code;
        this.name = type == null ? "Unsupported" : type.getSimpleName();
        this.size = size;
        this.boxed = boxed;
        this.nullable = nullable;
        this.bare = bare == null ? this : bare;
        byCode[code] = this;
        if (type != null) {
            byClass.put(type, this);
        }
    }

    /** The boxed kind, at code + 8, of the primitive kind bare. */
    private static void boxed(ValueKind bare) {
        new ValueKind(bare.code + 8, bare.boxed, bare.boxed, bare.size, true, bare);
    }

    /** Writes a value that is not null; a kind with values overrides it. */
    protected void writeValue(DataWriter w, Object v) {
        Fault.raise();
    }

    protected Object readValue(DataReader r) {
        return Fault.raise();
    }

    @Override
    public void write(DataWriter w, Object obj) {
        if (nullable && w.writeBool(obj == null)) {
            return;
        }
        bare.writeValue(w, obj);
    }

    @Override
    public Object read(DataReader r) {
        if (nullable && r.readBool()) {
            return null;
        }
        return bare.readValue(r);
    }

    @Override
    public boolean accepts(Object obj) {
        return obj == null ? nullable : boxed.isInstance(obj);
    }

    public static final ValueKind UNSUPPORTED = new ValueKind(0, null, null, 0, false);
    public static final ValueKind NULL = new ValueKind(1, NullValue.class, NullValue.class, 0, true) {
        @Override
        protected void writeValue(DataWriter w, Object v) {
        }

        @Override
        protected Object readValue(DataReader r) {
            return null;
        }
    };
    /** Primitive long, the only kind whose place writeWithKey reports. */
    public static final ValueKind TRACKED = new ValueKind(2, long.class, Long.class, 8, false) {
        @Override
        protected void writeValue(DataWriter w, Object v) {
            w.writeLong((Long) v);
        }

        @Override
        protected Object readValue(DataReader r) {
            return r.readLong();
        }
    };

    static {
        boxed(TRACKED);
        boxed(new ValueKind(3, int.class, Integer.class, 4, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeInt((Integer) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readInt();
            }
        });
        boxed(new ValueKind(4, short.class, Short.class, 2, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeShort((Short) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readShort();
            }
        });
        boxed(new ValueKind(5, byte.class, Byte.class, 1, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeByte((Byte) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readByte();
            }
        });
        boxed(new ValueKind(6, char.class, Character.class, 2, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeChar((Character) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readChar();
            }
        });
        boxed(new ValueKind(7, boolean.class, Boolean.class, 1, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeBool((Boolean) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readBool();
            }
        });
        boxed(new ValueKind(8, float.class, Float.class, 4, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeFloat((Float) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readFloat();
            }
        });
        boxed(new ValueKind(9, double.class, Double.class, 8, false) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeDouble((Double) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readDouble();
            }
        });
        new ValueKind(20, String.class, String.class, 0, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeString((String) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readString();
            }
        };
        new ValueKind(21, Date.class, Date.class, 8, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeDate((Date) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readDate();
            }
        };
        new ValueKind(22, UUID.class, UUID.class, 16, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeUuid((UUID) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readUuid();
            }
        };
        new ValueKind(23, BigDecimal.class, BigDecimal.class, 0, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeDecimal((BigDecimal) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readDecimal();
            }
        };
        new ValueKind(24, BigInteger.class, BigInteger.class, 0, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeBigInteger((BigInteger) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readBigInteger();
            }
        };
        new ValueKind(25, byte[].class, byte[].class, 0, true) {
            @Override
            protected void writeValue(DataWriter w, Object v) {
                w.writeLength(((byte[]) v).length);
                w.writeBytes((byte[]) v);
            }

            @Override
            protected Object readValue(DataReader r) {
                return r.readBytes(r.readInt());
            }
        };
    }

    public static ValueKind of(Class<?> type) {
        ValueKind k = byClass.get(type);
        return k == null ? UNSUPPORTED : k;
    }

    static ValueKind fromCode(byte code) {
        ValueKind k = code >= 0 && code < byCode.length ? byCode[code] : null;
        return k == null ? ErrorMessage.UNSUPPORTED_TYPE.throwError(code) : k;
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
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (boxed == Long.class) {
            return n.longValue();
        } else if (boxed == Integer.class) {
            return n.intValue();
        } else if (boxed == Short.class) {
            return n.shortValue();
        } else if (boxed == Byte.class) {
            return n.byteValue();
        } else if (boxed == Double.class) {
            return n.doubleValue();
        } else if (boxed == Float.class) {
            return n.floatValue();
        }
        return value;
    }

    /** The kind's codec, null for UNSUPPORTED. */
    public TypedValueCodec<Object> codec() {
        return this == UNSUPPORTED ? null : this;
    }
}
