package zalsaTix.bytecodes;

/**
 * Stores the schema list of a database, including table schemas and index schemas.
 */
public final class TableMetadata extends KeyedMap<String, TableSchema> {
    /** Separator between table name and index name in a metadata key. */
    public static final String NAME_SEPARATOR = "@";
    /** Separator between field names in a compound index key. */
    public static final char FIELD_SEPARATOR = '#';

    public TableMetadata() {
    }

    /**
     * Goes through addTable, so names that differ only in case throw here too.
     */
    public TableMetadata(KeyedMap<String, TableSchema> metadata) {
        for (TableSchema schema : metadata.values()) {
            this.addTable(schema);
        }
    }

    /**
     * Adds a table schema to this metadata.
     *
     * @param tableSchema table schema
     */
    public void addTable(TableSchema tableSchema) {
        // Table names are unique ignoring case, so "Users" and "users" cannot coexist; the key
        // keeps the given case.
        for (String t : keys()) {
            if (t.equalsIgnoreCase(tableSchema.tableName)) {
                ErrorMessage.TABLE_INDEX_EXISTED
                        .throwError(tableSchema.tableName);
            }
        }
        put(tableSchema.tableName, tableSchema);

    }

    /**
     * Checks whether a table or field name follows database naming rules.
     *
     * @param name name to check
     */
    public static void checkName(String name) {
        // Null, empty and whitespace-only names are rejected before the character scan.
        if (name == null || name.trim().length() < 1) {
            ErrorMessage.INVALID_NAME.throwError(name);
        }
        // Only letters, digits and '_' pass, so '@' and '#' can never appear in names and the
        // index key stays unambiguous.
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c)&& c != '_') {
                ErrorMessage.INVALID_NAME.throwError(name);
            }
        }
    }

    /**
     * Only column names go into the key; types and lengths do not.
     */
    public static String buildIndexKey(String name, TableSchema.ColumnInfo[] fields) {
        EntityList<String> fieldList = new EntityList<String>();
        for (TableSchema.ColumnInfo field : fields) {
            fieldList.add(field.name);
        }
        return TableMetadata.joinIndexKey(name,
                (String[]) fieldList.toArray(String.class));
    }

    /**
     * Builds the metadata key for an index.
     *
     * @param tableName table name
     * @param fieldName index field names
     * @return encoded index key
     */
    public static String joinIndexKey(String tableName, String[] fieldName) {
        // joinIndexKey("User", ["Id", "Name"]) gives "User@Id#Name"; an empty array gives "User@".
        StringBuilder fieldNames = new StringBuilder();
        for (String rawFieldName : fieldName) {
            if (fieldNames.length() > 0) {
                fieldNames.append(FIELD_SEPARATOR);
            }
            fieldNames.append(rawFieldName);
        }
        return tableName + TableMetadata.NAME_SEPARATOR + fieldNames.toString();
    }
}
