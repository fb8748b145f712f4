package zalsaTix.bytecodes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields of a record type. A class's fields are its instance fields, superclass first; a map
 * type is dynamic, its fields belong to each instance, and for Local while a map prototype is
 * being registered they are the prototype's (TypeRegistry).
 */
public final class TypeInfo {

    public interface FieldAccessor {
        Object get(Object obj);
    }

    private static final ConcurrentHashMap<Class<?>, TypeInfo> cache = new ConcurrentHashMap<Class<?>, TypeInfo>();

    private final boolean dynamic;
    private final KeyedMap<String, Field> fields = new KeyedMap<String, Field>();

    private TypeInfo(Class<?> type) {
        dynamic = isDynamic(type);
        if (!dynamic) {
            addFields(type);
        }
    }

    private void addFields(Class<?> type) {
        if (type == null || type == Object.class) {
            return;
        }
        addFields(type.getSuperclass());
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
        }
    }

    public static <D> TypeInfo of(Class<D> type) {
        TypeInfo t = cache.get(type);
        if (t == null) {
            t = new TypeInfo(type);
            TypeInfo old = cache.putIfAbsent(type, t);
            t = old != null ? old : t;
        }
        return t;
    }

    public static <D> boolean isDynamic(Class<D> type) {
        return Map.class.isAssignableFrom(type);
    }

    @SuppressWarnings("unchecked")
    public Collection<String> fieldNames(Object context) {
        if (dynamic) {
            TypeDictionary entries = TypeRegistry.current.entries;
            return entries == null ? fields.keys() : (Collection<String>) entries.keys();
        }
        return fields.keys();
    }

    /**
     * The field's type, or null when there is no such field. A prototype value gives its class,
     * with Long taken as long, as map records store it.
     */
    public Class<?> fieldType(Object context, String name) {
        if (dynamic) {
            TypeDictionary entries = TypeRegistry.current.entries;
            Object v = entries == null ? null : entries.get(name);
            if (v == null) {
                return null;
            }
            Class<?> c = v instanceof Class ? (Class<?>) v : v.getClass();
            return c == Long.class ? long.class : c;
        }
        Field f = fields.get(name);
        return f == null ? null : f.getType();
    }

    public FieldAccessor accessor(Object context, final String name) {
        if (dynamic) {
            return new FieldAccessor() {
                @Override
                public Object get(Object obj) {
                    return ((Map<?, ?>) obj).get(name);
                }
            };
        }
        final Field f = fields.get(name);
        if (f == null) {
            return null;
        }
        return new FieldAccessor() {
            @Override
            public Object get(Object obj) {
                try {
                    return f.get(obj);
                } catch (IllegalAccessException e) {
                    return Fault.wrap(e);
                }
            }
        };
    }

    /** Sets a field; a stored field that the class no longer has is skipped. */
    @SuppressWarnings("unchecked")
    public void setValue(Object obj, String name, Object value) {
        if (dynamic) {
            ((Map<String, Object>) obj).put(name, value);
            return;
        }
        Field f = fields.get(name);
        if (f != null) {
            try {
                f.set(obj, value);
            } catch (IllegalAccessException e) {
                Fault.wrap(e);
            }
        }
    }
}
