package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * An open database file. The file is a log of commit records, each written after the last one;
 * opening it replays them all to rebuild the tables, their indexes (in memory), the stored blocks
 * and the counters. Record values stay in the file and are read when needed.
 */
public final class DatabaseFile implements Closeable {

    /** The tables by name; replaced as a whole when one is created or dropped. */
    public static final class Tables extends KeyedMap<String, TableData> {
        private static final long serialVersionUID = 1L;

        Tables(Map<String, TableData> tables) {
            super(tables);
        }

        public TableData lookup(String name) {
            TableData t = get(name);
            return t != null ? t : TableData.MISSING;
        }
    }

    /** A table: its schema, one Table per index, and its records by primary key. */
    public static final class TableData {
        static final TableData MISSING = new TableData();

        public final boolean exists;
        final TableSchema schema;
        final TableSchema.IndexInfo[] infos;
        final Table[] indexes;
        int primary;
        /** Per primary key, the record's entry in each index. */
        final ConcurrentSkipListMap<Object, Row[]> rows = new ConcurrentSkipListMap<Object, Row[]>(
                IndexContext.KEY_COMPARER);

        private TableData() {
            exists = false;
            schema = null;
            infos = null;
            indexes = null;
        }

        TableData(TableSchema schema) {
            this.exists = true;
            this.schema = schema;
            schema.prepare();
            infos = schema.getIndexes();
            indexes = new Table[infos.length];
            for (int i = 0; i < infos.length; i++) {
                indexes[i] = new Table(infos[i]);
                if (infos[i].isPrimary()) {
                    primary = i;
                }
            }
        }

        /** The key of index i in the record's fields: one value, or Object[] for several columns. */
        Object keyOf(int i, Map<String, Object> fields) {
            TableSchema.ColumnInfo[] cs = infos[i].columns;
            if (cs.length == 1) {
                return cs[0].type.convert(fields.get(cs[0].name));
            }
            Object[] key = new Object[cs.length];
            for (int j = 0; j < cs.length; j++) {
                key[j] = cs[j].type.convert(fields.get(cs[j].name));
            }
            return key;
        }

        /**
         * A primary key as given by a caller: one value, an Object[] (also wrapped in one more
         * array), or a whole record whose key columns are taken.
         */
        Object primaryKey(Object key) {
            TableSchema.ColumnInfo[] cs = infos[primary].columns;
            if (key instanceof Object[] && ((Object[]) key).length == 1
                    && (cs.length == 1 || !isValue(((Object[]) key)[0]))) {
                key = ((Object[]) key)[0];
            }
            if (key instanceof Object[]) {
                Object[] k = ((Object[]) key).clone();
                for (int j = 0; j < k.length && j < cs.length; j++) {
                    k[j] = cs[j].type.convert(k[j]);
                }
                return k;
            }
            if (!isValue(key)) {
                return keyOf(primary, fields(key));
            }
            return cs[0].type.convert(key);
        }

        /** A single value, as opposed to an array or a record. */
        private static boolean isValue(Object v) {
            return v == null || ValueKind.of(v.getClass()) != ValueKind.UNSUPPORTED;
        }
    }

    public boolean needUpdate;
    /** Superseded values found so far, from the last open on. */
    public long freedPageCount;
    public boolean isReplication;

    private final long address;
    private final String name;
    private final DatabaseConfig config;
    private final FileLayer layer;
    /** The counter after the callers' keys 0..1024: the last update-increment stamp given. */
    static final short STAMP_KEY = 1025;

    private long end;
    private final long[] counters = new long[STAMP_KEY + 1];
    volatile Tables tables = new Tables(new HashMap<String, TableData>());
    final ConcurrentHashMap<UUID, Block> blocks = new ConcurrentHashMap<UUID, Block>();

    public DatabaseFile(long address, String name, DatabaseConfig config, IBoxRecycler recycler) {
        this.address = address;
        this.name = name;
        this.config = config;
        this.layer = FileLayer.open(config, name, recycler);
        this.isReplication = recycler != null;
        while (layer.hasBlock(Block.create(end, 4))) {
            int length = new ReusableBuffer(readBytes(end, 4)).readInt();
            if (length <= 0 || !layer.hasBlock(Block.create(end, length)) || !apply(readBytes(end, length), end)) {
                break;
            }
            end += length;
        }
        for (TableSchema ts : ((TableMetadata) config.Metadata()).values()) {
            TableData stored = tables.get(ts.tableName);
            if (stored == null || !stored.schema.sameAs(ts)) {
                needUpdate = true;
            }
        }
    }

    public long getOwner() {
        return address;
    }

    public String getName() {
        return name;
    }

    public DatabaseConfig getConfig() {
        return config;
    }

    public IBoxRecycler getRecycler() {
        return layer.getRecycler();
    }

    public Session openSession(Socket socket) {
        return new Session(this, socket);
    }

    @Override
    public void close() {
        Disposer.dispose(layer);
    }

    public TableMetadata getMetadata() {
        TableMetadata m = new TableMetadata();
        for (TableData t : tables.values()) {
            m.put(t.schema.tableName, t.schema);
        }
        return m;
    }

    /** The index whose key name is indexKeyName ("T@A#B"), or null. */
    Table findIndex(String indexKeyName) {
        int at = indexKeyName.indexOf(TableMetadata.NAME_SEPARATOR);
        TableData t = at < 0 ? null : tables.get(indexKeyName.substring(0, at));
        if (t != null) {
            for (Table index : t.indexes) {
                if (index.indexContext.index.keyName.equals(indexKeyName)) {
                    return index;
                }
            }
        }
        return null;
    }

    private byte[] readBytes(long position, int length) {
        byte[] b = new byte[length];
        layer.stream().read(position, b, 0, length);
        return b;
    }

    byte[] read(Block block) {
        return readBytes(block.address, block.length);
    }

    /**
     * Adds count to the counter key and returns its new value. A change is written at once in a
     * record of its own.
     */
    public synchronized long incrementId(short key, long count) {
        if (count != 0) {
            counters[key] += count;
            ReusableBuffer values = BufferFactory.create(32);
            ArrayConverter.writeValue(values, counters[key], null);
            EntityList<BEntity> actions = new EntityList<BEntity>();
            actions.add(Session.action(ActionType.NewId, null, key, Block.create(0, values.size())));
            write(Socket.Empty(), actions, values);
        }
        return counters[key];
    }

    /**
     * Writes the session's commit record, under the lock that orders commits, when the session's
     * checks pass. Update-increment fields are stamped here, in commit order.
     */
    synchronized CommitResult commit(Session session) {
        CommitResult r = session.check(tables);
        if (r != CommitResult.OK || session.log.size() == 0) {
            return r;
        }
        for (int at : session.stamps) {
            int p = session.values.position();
            session.values.setPosition(at);
            session.values.writeLong(++counters[STAMP_KEY]);
            session.values.setPosition(p);
        }
        byte[] record = write(session.socket, session.log, session.values);
        apply(record, end - record.length);
        return CommitResult.OK;
    }

    private byte[] write(Socket socket, EntityList<BEntity> actions, ReusableBuffer values) {
        ReusableBuffer b = BoxMessage.writeRecord(end, socket, actions, values);
        BoxMessage msg = new BoxMessage(socket);
        msg.writeTo(b, end, b.size(), 0);
        layer.write(msg);
        end += b.size();
        return b.toBytes();
    }

    /** The fields of a record: a map, a bean, or stored bytes. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(Object record) {
        if (record instanceof byte[]) {
            return (Map<String, Object>) decode((byte[]) record);
        }
        return record instanceof Map ? (Map<String, Object>) record : MapFactory.toMap(record);
    }

    static Object decode(byte[] bytes) {
        return ArrayConverter.readValue(new ReusableBuffer(bytes), HashMap.class);
    }

    /** Applies the actions of the commit record at address; false when it is no record. */
    private boolean apply(byte[] record, long at) {
        EntityList<BEntity> actions = new EntityList<BEntity>();
        if (BoxMessage.readRecord(record, actions) == null) {
            return false;
        }
        for (BEntity e : actions) {
            Block b = (Block) e.Value;
            byte[] value = new byte[b.length];
            if (b.length > 0) {
                ArrayUtil.copy(record, (int) (b.address - at), value, 0, b.length);
            }
            switch (e.ActionType.Ord) {
            case 7:
            case 9:
                put(e.TableName, e.Key, b, fields(value));
                break;
            case 6:
                remove(tables.get(e.TableName), e.Key);
                break;
            case 12:
            case 14:
            case 15:
                if (blocks.put((UUID) e.Key, b) != null) {
                    freedPageCount++;
                }
                break;
            case 4:
                short k = (Short) e.Key;
                counters[k] = Math.max(counters[k], (Long) decode(value));
                break;
            case 16:
            case 17:
                Tables next = new Tables(tables);
                next.remove(e.TableName);
                if (e.ActionType.Ord == ActionType.CreateTable.Ord) {
                    next.put(e.TableName,
                            new TableData(TableSchema.SERIALIZER.read(new ReusableBuffer(value))));
                }
                tables = next;
                break;
            default:
                break;
            }
        }
        return true;
    }

    private void remove(TableData t, Object key) {
        Row[] old = t == null ? null : t.rows.remove(key);
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                t.indexes[i].getKeys().remove(old[i]);
            }
            freedPageCount++;
        }
    }

    private void put(String table, Object key, Block block, Map<String, Object> fields) {
        TableData t = tables.get(table);
        if (t == null) {
            return;
        }
        remove(t, key);
        Row[] rows = new Row[t.indexes.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Row(i == t.primary ? key : t.keyOf(i, fields), key, block);
            t.indexes[i].getKeys().add(rows[i]);
        }
        t.rows.put(key, rows);
        Object stamp = t.schema.incrementFieldName == null ? null : fields.get(t.schema.incrementFieldName);
        if (stamp instanceof Long) {
            counters[STAMP_KEY] = Math.max(counters[STAMP_KEY], (Long) stamp);
        }
    }
}
