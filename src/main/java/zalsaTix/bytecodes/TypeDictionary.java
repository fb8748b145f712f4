package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * Field name to prototype value, for tables defined from a map.
 */
@SuppressWarnings("rawtypes")
public class TypeDictionary extends KeyedMap {
    private static final long serialVersionUID = 1L;

    public TypeDictionary() {
    }

    @SuppressWarnings("unchecked")
    public TypeDictionary(HashMap<String, Object> map) {
        super(map);
    }
}
