/*
 * Converts values to and from byte arrays through codecs chosen by class, and reads map entries in
 * a way that tells an absent key apart from a key mapped to null.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayConverter;
import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.CodecFactory;
import zalsaTix.bytecodes.ReusableBuffer;

import java.util.Map;

public final class ByteTool {

    /**
     * Returns FNoneObject.Value only when the key is absent, while a key present with a null value
     * yields null; containsKey is checked only after get returns null.
     */
    public static Object BGetValue(Map<String, Object> map, String s) {
        Object el = map.get(s);
        if (el == null && !map.containsKey(s)) {
            return FNoneObject.Value;
        }
        return el;
    }

    public static <T> T ObjectConvert(Class<T> type, byte[] buffer) {
        ReusableBuffer buf = new ReusableBuffer(buffer);
        return CodecFactory.getCodec(type).read(buf);
    }

    public static <T> byte[] ObjectConvert(T value) {
        return ObjectConvert(value, null);
    }

    public static byte[] Resize(byte[] buffer, int len) {
        return ArrayUtil.resize(buffer, len);
    }

    /**
     * A byte array is returned as is, without encoding. Otherwise the value is written from
     * position 0 with the codec for its runtime class, and exactly ms.size() bytes are copied out,
     * so the result has no spare capacity.
     */
    private static <T> byte[] ObjectConvert(T value,
            Object ms_) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        ReusableBuffer ms = ms_ != null ? (ReusableBuffer) ms_ :
                BufferFactory.create();
        ms.setPosition(0);
        CodecFactory.getCodec((Class<T>) value.getClass()).write(ms, value);
        byte[] buffer = new byte[ms.size()];
        ArrayUtil.copy(ms.array(), 0, buffer, 0, buffer.length);
        return buffer;
    }

    public static byte[] ArrayConvert(Object[] value) {
        ReusableBuffer ms = BufferFactory.create();
        ArrayConverter.write(ms, value);
        byte[] buffer = new byte[ms.size()];
        ArrayUtil.copy(ms.array(), 0, buffer, 0, buffer.length);
        return buffer;
    }

    public static Object[] ArrayConvert(byte[] buffer) {
        ReusableBuffer ms = new ReusableBuffer(buffer);
        return (Object[]) ArrayConverter.read(ms);
    }
}
