package zalsaTix.bytecodes;

import java.util.HashMap;

public final class MapFactory {
    private MapFactory() {
    }

    /**
     * The fields of a bean as a map of name to value.
     */
    public static HashMap<String, Object> toMap(Object bean) {
        TypeInfo info = TypeInfo.of(bean.getClass());
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String name : info.fieldNames(null)) {
            map.put(name, info.accessor(null, name).get(bean));
        }
        return map;
    }
}
