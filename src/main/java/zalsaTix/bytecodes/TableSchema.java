/*
 * Describes a table as an ordered list of indexes whose columns are resolved from a row class, and
 * turns that description into and out of bytes. create starts a schema with a unique stored
 * primary index. addIndex and addIncrement append further indexes under rules that keep one
 * long-typed increment field apart from the other keys. prepare then caches the primary index, the
 * increment field, an index array and the distinct column names. Schemas are compared with sameAs
 * in list order, and SERIALIZER writes and reads them in one fixed layout.
 */
package zalsaTix.bytecodes;

/**
 * Describes a table schema and its index definitions.
 */
public final class TableSchema implements Equatable<TableSchema> {
    /**
     * Describes one column inside a table or index.
     */
    public static final class ColumnInfo implements Equatable<ColumnInfo> {
        /**
         * Column name resolved on the row type; of checks it with TableMetadata.checkName, so only
         * letters, digits and underscores pass.
         */
        public String name;
        public ValueKind type;
        /**
         * Key length: the type's fixed size when it has one, otherwise a given or default length
         * as buildColumns works it out.
         */
        public int length;

        public static ColumnInfo of(String name, ValueKind type, int length) {
            TableMetadata.checkName(name);
            ColumnInfo field = new ColumnInfo();
            field.name = name;
            field.type = type;
            field.length = length;
            return field;
        }

        private ColumnInfo() {
        }

        @Override
        public boolean sameAs(ColumnInfo ii) {
            return this.type == ii.type && this.length == ii.length
                    && this.name.equals(ii.name);
        }

        @Override
        public boolean equals(Object obj) {
            return Fault.fail();
        }
    }

    /**
     * Describes an index definition.
     */
    public static final class IndexInfo implements Equatable<IndexInfo> {
        /** Metadata key name for the index. */
        public String keyName;
        /**
         * Name of the table the index belongs to, also the first part of keyName.
         */
        public String tableName;
        public boolean unique;
        /** Ordered columns that form the index key. */
        public ColumnInfo[] columns;
        /**
         * With unique this sets the role: stored and unique is the primary index, stored without
         * unique the increment index, and addIndex creates unstored ones.
         */
        public boolean stored;
        /**
         * create gives each new index a fresh block from Block.create, and the serializer writes
         * and reads it back.
         */
        public Block storage;

        public boolean isPrimary() {
            return stored && unique;
        }

        public boolean isIncrement() {
            return stored && !unique;
        }

        public boolean isNotStored() {
            return !stored;
        }

        private IndexInfo() {
        }

        /**
         * Rejects an empty column list, then builds keyName from table and column names, e.g.
         * table "Orders" with columns id and date gives "Orders@id#date".
         */
        public static IndexInfo create(String name, boolean unique,
                ColumnInfo[] fields, boolean stored) {
            if (fields.length < 1) {
                ErrorMessage.EMPTY_INDEX.raise();
            }
            IndexInfo indexInfo = new IndexInfo();
            indexInfo.tableName = name;
            indexInfo.unique = unique;
            indexInfo.columns = fields;
            indexInfo.keyName = TableMetadata.buildIndexKey(name, fields);
            indexInfo.stored = stored;
            indexInfo.storage = Block.create();
            return indexInfo;
        }

        @Override
        public boolean sameAs(IndexInfo ii) {
            // Indexes match only when keyName, both flags and the column count agree and each
            // column matches at the same position.
            boolean rtv = this.keyName.equals(ii.keyName)
                    && this.unique == ii.unique && this.stored == ii.stored
                    && columns.length == ii.columns.length;
            if (rtv) {
                for (int i = 0; i < columns.length; i++) {
                    if (!columns[i].sameAs(ii.columns[i])) {
                        return false;
                    }
                }
            }
            return rtv;
        }

        @Override
        public boolean equals(Object obj) {
            return Fault.fail();
        }

    }

    /**
     * writer and reader using the same SERIALIZER
     */
    private static final class TableSchemaSerializer implements
            ValueWriter<TableSchema> {
        private void writeColumn(DataWriter output, ColumnInfo column) {
            output.writeString(column.name);
            output.writeKind(column.type);
            output.writeInt(column.length);
        }

        private ColumnInfo readColumn(DataReader input) {
            // Java evaluates the arguments left to right, matching writeColumn's name, kind,
            // length order; going through of re-checks each name with checkName.
            return ColumnInfo.of(input.readString(), input.readKind(),
                    input.readInt());
        }

        /**
         * Layout: tableName, stored, unique, storage, column count, columns. readIndex must follow
         * the same order. keyName is not written; it is rebuilt on read.
         */
        private void writeIndex(DataWriter output, IndexInfo index) {
            output.writeString(index.tableName);
            output.writeFlag(index.stored);
            output.writeFlag(index.unique);
            output.writeStorage(index.storage);
            output.writeInt(index.columns.length);
            for (int j = 0; j < index.columns.length; j++) {
                writeColumn(output, index.columns[j]);
            }
        }

        /**
         * Reads the fields in writeIndex's order; the column count sizes the array before the
         * columns are read.
         */
        private IndexInfo readIndex(DataReader input) {
            IndexInfo index = new IndexInfo();
            index.tableName = input.readString();
            index.stored = input.readBool();
            index.unique = input.readBool();
            index.storage = input.readBlock();
            index.columns = new ColumnInfo[input.readInt()];
            for (int j = 0; j < index.columns.length; j++) {
                index.columns[j] = readColumn(input);
            }
            // keyName is derived from the name and columns just read, so it agrees with them.
            index.keyName = TableMetadata.buildIndexKey(index.tableName, index.columns);
            return index;
        }

        /**
         * Layout: table name, index count, then each index in list order; readSchema reads back
         * the same sequence.
         */
        public void writeSchema(DataWriter output, TableSchema value, KeyRef options) {
            output.writeString(value.tableName);
            output.writeInt(value.indexList.size());
            for (IndexInfo indexInfo : value.indexList) {
                writeIndex(output, indexInfo);
            }
        }

        public void writeSchemaPlain(DataWriter output, TableSchema value) {
            writeSchema(output, value, null);
        }

        public TableSchema readSchema(DataReader input) {
            // Only tableName and indexList are restored; the cached fields stay unset until
            // prepare runs on the new schema.
            TableSchema schema = new TableSchema();
            schema.tableName = input.readString();
            int fc = input.readInt();
            for (int i = 0; i < fc; i++) {
                IndexInfo ii = readIndex(input);
                schema.indexList.add(ii);
            }
            return schema;
        }

        @Override
        public void write(DataWriter output, TableSchema value) {
            writeSchemaPlain(output, value);
        }

        @Override
        public void writeWithKey(DataWriter output, TableSchema value, KeyRef options) {
            writeSchema(output, value, options);
        }

        @Override
        public TableSchema read(DataReader input) {
            return readSchema(input);
        }

    }

    /**
     * Shared serializer instance; the class holds no fields.
     */
    public static final ValueWriter<TableSchema> SERIALIZER = new TableSchemaSerializer();

    public String tableName;
    /**
     * Set by prepare to the last column of an increment index; null when there is none.
     */
    public String incrementFieldName;
    /**
     * Set by prepare to each distinct column name used by any index.
     */
    public String[] columnNames;
    /**
     * Cached by prepare; while it is null, prepare rebuilds all cached fields.
     */
    private IndexInfo primaryIndex;
    private IndexInfo[] indexes;

    /**
     * Validates the table name, allows at most 32 characters (a 33-character name raises
     * NAME_TOO_LONG) and starts the list with a unique stored primary index over the given fields.
     */
    public static <T> TableSchema create(Class<T> rowType, String tableName,
            String... indexFields) {
        TableMetadata.checkName(tableName);
        if (tableName.length() > 32) {
            ErrorMessage.NAME_TOO_LONG.raise();
        }
        ColumnInfo[] columns = (ColumnInfo[]) buildColumns(rowType, indexFields)
                .toArray(
                        ColumnInfo.class);
        TableSchema schema = new TableSchema();
        schema.tableName = tableName;
        schema.indexList.add(IndexInfo.create(tableName, true, columns, true));
        return schema;
    }

    public <T> void addIndex(Class<T> rowType, boolean unique,
            String... indexFields) {
        // A new index may not use a field that is the last column of an increment index, e.g. with
        // an increment index ending in seq, adding an index on "seq" is refused.
        for (IndexInfo ii : indexList) {
            if (ii.isIncrement()) {
                for (String fn : indexFields) {
                    if (ii.columns[ii.columns.length - 1].name.equals(fn)) {
                        ErrorMessage.UPDATE_INCREMENT_CONTRACT
                                .throwError("Index2 " + fn);
                    }
                }
            }
        }
        addIndexInternal(rowType, unique, false, indexFields);
    }

    public <T> void addIncrement(Class<T> rowType, String... indexFields) {
        // The increment field is the last name given; it may not appear in the primary or an
        // unstored index, and an existing increment index must end in the same field.
        for (IndexInfo ii : indexList) {
            if (ii.isPrimary() || ii.isNotStored()) {
                for (ColumnInfo ci : ii.columns) {
                    if (ci.name
                            .equals(indexFields[indexFields.length - 1])) {
                        ErrorMessage.UPDATE_INCREMENT_CONTRACT
                                .throwError("Index "
                                        + indexFields[indexFields.length - 1]);
                    }
                }
            }
            if (ii.isIncrement()) {
                if (!ii.columns[ii.columns.length - 1].name.equals(
                        indexFields[indexFields.length - 1])) {
                    ErrorMessage.UPDATE_INCREMENT_CONTRACT.throwError(
                            "TwoIncFields(last is incField) " + indexFields[indexFields.length - 1] + "," + ii.columns[ii.columns.length - 1].name);
                }
            }

        }
        // The increment field must resolve to primitive long on the row type, so a Long or int
        // field is refused.
        Class<?> theType = TypeInfo.of(
                rowType).fieldType(null,
                indexFields[indexFields.length - 1]);
        if (!long.class.equals(theType)) {
            ErrorMessage.UPDATE_INCREMENT_CONTRACT
                    .throwError(indexFields[indexFields.length - 1]
                            + " Not (long) Type " + theType);
        }
        // Increment indexes are stored and not unique, which is what isIncrement tests.
        addIndexInternal(rowType, false, true, indexFields);

    }

    private <T> void addIndexInternal(Class<T> rowType, boolean unique,
            boolean stored, String... indexFields) {
        ColumnInfo[] columns = (ColumnInfo[]) buildColumns(rowType, indexFields).toArray(
                ColumnInfo.class);
        IndexInfo newIndex = IndexInfo.create(tableName,
                unique, columns, stored);
        // A duplicate keyName, meaning the same table and the same fields in the same order, is
        // refused.
        if (findIndex(newIndex.keyName) != null) {
            ErrorMessage.TABLE_INDEX_EXISTED
                    .throwError(newIndex.keyName);
        }
        indexList.add(newIndex);
    }

    public IndexInfo prepare() {
        // Setup runs only while no primary index is cached, so later calls return the cached one
        // without rebuilding.
        if (primaryIndex == null) {
            tableName = tableName.intern();
            indexes = (IndexInfo[]) indexList.toArray(
                    IndexInfo.class);
            for (IndexInfo ii : indexList) {
                if (ii.isPrimary()) {
                    // A second, different primary index makes prepare go to Fault.fail.
                    if (primaryIndex != null && primaryIndex != ii) {
                        Fault.fail();
                    }
                    primaryIndex = ii;
                }
                // If several indexes are increments, the last one in the list sets the field name.
                if (ii.isIncrement()) {
                    incrementFieldName = ii.columns[ii.columns.length - 1].name;
                }
            }
            if (incrementFieldName != null) {
                incrementFieldName = incrementFieldName.intern();
            }
            // Map keys collect the distinct column names across all indexes; the value stored for
            // each is the shared PlatformCheck instance.
            KeyedMap<String, Object> cols = new KeyedMap<String, Object>();
            for (IndexInfo ii : indexes) {
                ii.keyName = ii.keyName.intern();
                for (ColumnInfo ci : ii.columns) {
                    ci.name = ci.name.intern();
                    cols.put(ci.name, PlatformCheck.INSTANCE);
                }
            }
            columnNames = cols.keys().toArray(new String[cols.size()]);
        }
        // Null when the list has no stored unique index.
        return primaryIndex;
    }

    /**
     * Null until prepare has run.
     */
    public IndexInfo[] getIndexes() {
        return indexes;
    }

    /**
     * Order matters: sameAs, the serializer and prepare all walk this list in sequence.
     */
    public EntityList<IndexInfo> indexList = new EntityList<IndexInfo>();


    /**
     * Linear search by exact, case-sensitive keyName; null if none matches.
     */
    public IndexInfo findIndex(String f) {
        for (IndexInfo ii : indexList) {
            if (ii.keyName.equals(f)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    public boolean sameAs(TableSchema other) {
        // Schemas match only with the same name and the same indexes in the same order, so two
        // indexes added in swapped order make sameAs false.
        boolean rtv = this.tableName.equals(other.tableName)
                && indexList.size() == other.indexList.size();
        if (rtv) {
            for (int i = 0; i < indexList.size(); i++) {
                IndexInfo ii = indexList.get(i);
                if (!ii.sameAs(other.indexList.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return rtv;
    }

    @Override
    public boolean equals(Object obj) {
        return Fault.fail();
    }

    /**
     * Strips an optional size suffix, e.g. " name(20) " gives "name"; without a parenthesis only
     * whitespace is trimmed.
     */
    public static String trimIndexName(String field) {
        int start = field.indexOf('(');
        if (start < 0) {
            return field.trim();
        }
        return field.substring(0, start).trim();
    }

    private static <T> EntityList<ColumnInfo> buildColumns(
            Class<T> rowType, String[] indexFields) {
        if (indexFields == null || indexFields.length < 1) {
            ErrorMessage.EMPTY_INDEX.raise();
        }
        EntityList<ColumnInfo> fields = new EntityList<ColumnInfo>();
        TypeInfo resolver = TypeInfo.of(rowType);
        for (String f : indexFields) {
            int indexSize = -1;
            String fname = trimIndexName(f);
            // A size is parsed only when '(' comes after the first character: "name(20)" yields 20
            // from "20)" with the parenthesis replaced and trimmed; a non-numeric size makes
            // Integer.valueOf throw NumberFormatException.
            int start = f.indexOf('(');
            if (start > 0) {
                indexSize = Integer.valueOf(f.substring(start + 1)
                        .replace(')', ' ').trim());
            }
            Class<?> type = resolver.fieldType(null,
                    fname);
            // A name the row type cannot resolve raises FIELD_NOT_FOUND; a type ValueKind does not
            // support raises UNSUPPORTED_COLUMN.
            if (type == null) {
                return ErrorMessage.FIELD_NOT_FOUND
                        .throwError(
                                fname);
            }
            ValueKind valueInfo = ValueKind.of(type);
            if (!valueInfo.isSupported()) {
                return ErrorMessage.UNSUPPORTED_COLUMN
                        .throwError(
                                fname);
            }
            {
                // A type with a fixed size overrides any size given in parentheses.
                int fixedProtoSize = valueInfo.fixedSize();
                if (fixedProtoSize > 0) {
                    indexSize = fixedProtoSize;
                }
            }
            // Explicit string sizes pass through ColumnLength.forLength, and any size still below
            // 1 falls back to the type's default from ColumnLength.forType.
            if (type == String.class && indexSize > 0) {
                indexSize = ColumnLength.forLength(indexSize);
            }
            if (indexSize < 1) {
                indexSize = ColumnLength.forType(type);
            }
            fields.add(ColumnInfo.of(fname, valueInfo, indexSize));
        }
        return fields;
    }
}
