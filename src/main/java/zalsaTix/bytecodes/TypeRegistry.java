package zalsaTix.bytecodes;

/**
 * The prototype fields of the map table being defined; TypeInfo reads them for Local.
 */
public final class TypeRegistry {
    public static final TypeRegistry current = new TypeRegistry();

    public TypeDictionary entries;
}
