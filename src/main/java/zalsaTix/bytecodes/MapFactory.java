package zalsaTix.bytecodes;

import java.util.HashMap;

public final class MapFactory {
    private MapFactory() {
    }

    /**
     * The fields of a bean as a map of name to value.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> toMap(Object bean) {
        Class<Object> type = (Class<Object>) bean.getClass();
        TypeInfo info = TypeInfo.of(type);
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String name : info.fieldNames(null)) {
            map.put(name, info.accessor(null, name).get(bean));
        }
        return map;
    }
}
