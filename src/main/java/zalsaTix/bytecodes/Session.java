package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.Replication.Socket;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The work of one box. Writes are encoded at once into the pending record and logged; commit
 * writes them as one record, and close without commit drops them. Key selects and queries see the
 * committed state; the existence checks of writes and block reads see the box's own pending
 * writes first.
 */
public final class Session implements Closeable {

    /** A record this session wrote: what was committed when it first touched it, and its value now. */
    private static final class Pending {
        final Object key;
        final Row[] base;
        Block block;

        Pending(Object key, Row[] base) {
            this.key = key;
            this.base = base;
        }
    }

    public final Socket socket;
    private final DatabaseFile db;
    final EntityList<BEntity> log = new EntityList<BEntity>();
    final ReusableBuffer values = BufferFactory.create();
    final ArrayList<Integer> stamps = new ArrayList<Integer>();
    private final HashMap<String, TreeMap<Object, Pending>> pending = new HashMap<String, TreeMap<Object, Pending>>();
    private final HashMap<UUID, Block> pendingBlocks = new HashMap<UUID, Block>();
    private final HashMap<String, DatabaseFile.TableData> created = new HashMap<String, DatabaseFile.TableData>();
    private final HashSet<String> dropped = new HashSet<String>();
    private boolean changed;

    Session(DatabaseFile db, Socket socket) {
        this.db = db;
        this.socket = socket;
    }

    /** The box's side of the session: its socket, and the log that takes its changes. */
    public Session getHost() {
        return this;
    }

    /** The box's own entity for the change just logged takes that entry's place. */
    public void update(BEntity e) {
        log.set(log.size() - 1, e);
    }

    public boolean isChanged() {
        return changed;
    }

    public DatabaseFile getDatabaseFile() {
        return db;
    }

    public TableMetadata getMetadata() {
        return db.getMetadata();
    }

    public DatabaseFile.Tables getTables() {
        return db.tables;
    }

    static BEntity action(ActionType type, String table, Object key, Block value) {
        BEntity e = new BEntity(type, table, key, value);
        e.Length = value.length;
        return e;
    }

    private void log(ActionType type, String table, Object key, Block value) {
        log.add(action(type, table, key, value));
        changed = true;
    }

    private DatabaseFile.TableData table(String name) {
        DatabaseFile.TableData t = created.get(name);
        if (t == null && !dropped.contains(name)) {
            t = db.tables.get(name);
        }
        return t != null ? t : ErrorMessage.TABLE_NOT_FOUND.throwError(name);
    }

    /** The box's entry for the record under key: its own, or a new one from the committed state. */
    private Pending touch(String name, DatabaseFile.TableData t, Object key) {
        TreeMap<Object, Pending> map = pending.get(name);
        Pending p = map == null ? null : map.get(key);
        if (p == null) {
            p = new Pending(key, t.rows.get(key));
            p.block = p.base == null ? null : p.base[t.primary].block();
        }
        return p;
    }

    /** The box's entry for the existing record under key (as callers give it), or null. */
    private Pending existing(String name, DatabaseFile.TableData t, Object key) {
        changed = false;
        Pending p = touch(name, t, t.primaryKey(key));
        return p.block == null ? null : p;
    }

    /** Keeps the entry with its new value (null when deleted) and logs the change. */
    private ActionResult write(ActionType type, String name, Pending p, Block block) {
        TreeMap<Object, Pending> map = pending.get(name);
        if (map == null) {
            map = new TreeMap<Object, Pending>(IndexContext.KEY_COMPARER);
            pending.put(name, map);
        }
        map.put(p.key, p);
        p.block = block;
        log(type, name, p.key, block != null ? block : Block.create());
        return ActionResult.of(block != null ? block : Block.create(), p.key);
    }

    /** Encodes value (a record, a block value, or stored bytes as they are) into the record. */
    private Block encode(Object value, String incrementField) {
        int start = values.size();
        values.setPosition(start);
        if (value instanceof byte[]) {
            values.writeBytes((byte[]) value);
        } else {
            KeyRef ref = new KeyRef();
            ref.name = incrementField;
            ArrayConverter.writeValue(values, value, incrementField == null ? null : ref);
            if (ref.position >= 0) {
                stamps.add(ref.position);
            }
        }
        return Block.create(start, values.size() - start);
    }

    /** The stored bytes of a value of this session (not yet committed) or of the file. */
    private byte[] bytes(Block b, boolean own) {
        if (!own) {
            return db.read(b);
        }
        byte[] r = new byte[b.length];
        ArrayUtil.copy(values.array(), (int) b.address, r, 0, b.length);
        return r;
    }

    /** Null when the key exists already. */
    public ActionResult insert(String tableName, Object value) {
        changed = false;
        DatabaseFile.TableData t = table(tableName);
        Object key = t.keyOf(t.primary, DatabaseFile.fields(value));
        Pending p = touch(tableName, t, key);
        if (p.block != null) {
            return null;
        }
        return write(ActionType.Insert, tableName, p, encode(value, t.schema.incrementFieldName));
    }

    /** Replaces the record stored under key; null when there is none. */
    public ActionResult replaceKey(String tableName, Object key, Object value) {
        DatabaseFile.TableData t = table(tableName);
        Pending p = existing(tableName, t, key);
        return p == null ? null : write(ActionType.Update, tableName, p, encode(value, t.schema.incrementFieldName));
    }

    /** Null when there is no record under key. */
    public ActionResult delete(String tableName, Object key) {
        Pending p = existing(tableName, table(tableName), key);
        return p == null ? null : write(ActionType.Delete, tableName, p, null);
    }

    /** The committed record under key as type, or null. */
    public Object select(Class<?> type, String tableName, boolean readonly, Object key) {
        DatabaseFile.TableData t = db.tables.lookup(tableName);
        if (!t.exists) {
            return ErrorMessage.TABLE_NOT_FOUND.throwError(tableName);
        }
        Row[] rows = t.rows.get(t.primaryKey(key));
        return rows == null ? null : new QueryContext(db, tableName).toObject(rows[t.primary], type, readonly);
    }

    /** Every committed record of the table as type, in primary key order. */
    public <T> Enumerable<T> select(Class<T> type, String tableName, boolean inKeyOrder) {
        DatabaseFile.TableData t = db.tables.lookup(tableName);
        FastList<T> list = new FastList<T>();
        QueryContext context = new QueryContext(db, tableName);
        if (t.exists) {
            for (Row[] rows : t.rows.values()) {
                list.add(context.toObject(rows[t.primary], type, false));
            }
        }
        return list;
    }

    public <V> Enumerable<V> query(Queries.Query query, int count, boolean readonly) {
        return DataSourceFactory.create(new QueryContext(db, null), query, count, readonly);
    }

    /** Up to count records of the table, each holding only the named fields. */
    public Object fetchFields(String tableName, int count, String[] names) {
        EntityList<Local> list = new EntityList<Local>();
        DatabaseFile.TableData t = table(tableName);
        QueryContext context = new QueryContext(db, tableName);
        for (Row[] rows : t.rows.values()) {
            if (list.size() >= count) {
                break;
            }
            Local full = context.load(rows[t.primary]);
            Local local = new Local();
            for (String n : names) {
                if (full.containsKey(n)) {
                    local.put(n, full.get(n));
                }
            }
            local.Entity = full.Entity;
            list.add(local);
        }
        return list;
    }

    /** The value of a stored block as type, or null. */
    public Object get(Class<?> type, Block block) {
        UUID id = (UUID) block.getValue();
        Block own = pendingBlocks.get(id);
        Block stored = own != null ? own : db.blocks.get(id);
        return stored == null ? null : ArrayConverter.readValue(new ReusableBuffer(bytes(stored, own != null)), type);
    }

    private Block putBlock(ActionType type, UUID id, Object value) {
        Block b = encode(value, null);
        b.value = id;
        pendingBlocks.put(id, b);
        log(type, null, id, b);
        return b;
    }

    /** Stores value under id, or a new UUID when id is null; the block's value is the UUID. */
    public Block insertBlock(Object value, UUID id) {
        return putBlock(ActionType.InsertBlock, id != null ? id : UUID.randomUUID(), value);
    }

    public Block updateBlock(Block block, Object value) {
        return putBlock(ActionType.UpdateBlock, (UUID) block.getValue(), value);
    }

    /** Appends the items to the list stored in the block. */
    public Block mergeBlock(Block block, EntityList<Object> items) {
        Object old = get(Object.class, block);
        EntityList<Object> list = old instanceof Object[] ? new EntityList<Object>((Object[]) old)
                : new EntityList<Object>();
        if (old != null && !(old instanceof Object[])) {
            list.add(old);
        }
        for (Object item : items) {
            list.add(item);
        }
        return putBlock(ActionType.MergeBlock, (UUID) block.getValue(), list.toArray(Object.class));
    }

    /** A block whose value is the stored value. */
    public Block loadBlock(Block block) {
        changed = false;
        return Block.create(0, 0, get(Object.class, block));
    }

    /**
     * Adds count to the counter key and returns its new value. The change is durable at once, and
     * a commit of this session also carries it.
     */
    public long incrementId(short key, long count) {
        long v = db.incrementId(key, count);
        if (count != 0) {
            log(ActionType.NewId, null, key, encode(v, null));
        }
        return v;
    }

    /** Raises the counter key to value when it is lower, through incrementId. */
    void raiseId(short key, long value) {
        long v = value - db.incrementId(key, 0);
        if (v > 0) {
            incrementId(key, v);
        }
    }

    /** Logs the schema's bytes as they are (TableSchema.SERIALIZER). */
    public void createTable(String tableName, TableSchema schema) {
        ReusableBuffer b = BufferFactory.create();
        TableSchema.SERIALIZER.write(b, schema);
        byte[] bytes = b.toBytes();
        created.put(tableName, new DatabaseFile.TableData(TableSchema.SERIALIZER.read(new ReusableBuffer(bytes))));
        dropped.remove(tableName);
        log(ActionType.CreateTable, tableName, null, encode(bytes, null));
    }

    public void dropTable(String tableName) {
        created.remove(tableName);
        dropped.add(tableName);
        log(ActionType.DropTable, tableName, null, Block.create());
    }

    /**
     * Applies every logged action of another database's messages and commits them as one.
     */
    public CommitResult execute(BoxMessage msg) {
        if (msg.entities != null) {
            for (BEntity e : msg.entities) {
                Block b = (Block) e.Value;
                byte[] value = b.isEmpty() ? null : msg.reader.read(b).toBytes();
                switch (e.ActionType.Ord) {
                case 7:
                case 9: {
                    DatabaseFile.TableData t = table(e.TableName);
                    write(e.ActionType, e.TableName, touch(e.TableName, t, t.primaryKey(e.Key)), encode(value, null));
                    break;
                }
                case 6:
                    delete(e.TableName, e.Key);
                    break;
                case 12:
                case 14:
                case 15:
                    putBlock(e.ActionType, (UUID) e.Key, value);
                    break;
                case 4:
                    raiseId((Short) e.Key, (Long) DatabaseFile.decode(value));
                    break;
                case 16:
                    TableSchema ts = TableSchema.SERIALIZER.read(new ReusableBuffer(value));
                    DatabaseFile.TableData old = db.tables.get(e.TableName);
                    if (old == null || !old.schema.sameAs(ts)) {
                        createTable(e.TableName, ts);
                    }
                    break;
                case 17:
                    dropTable(e.TableName);
                    break;
                default:
                    break;
                }
            }
        }
        return commit();
    }

    /**
     * Conflict when a record this session changed was changed by another commit since it first
     * touched it, Duplicate when a key it inserted was committed meanwhile, IndexConstraint when a
     * unique index would hold a value twice. Runs under the database's commit lock.
     */
    CommitResult check(DatabaseFile.Tables tables) {
        for (Map.Entry<String, TreeMap<Object, Pending>> te : pending.entrySet()) {
            DatabaseFile.TableData committed = created.containsKey(te.getKey()) ? null : tables.get(te.getKey());
            for (Map.Entry<Object, Pending> pe : te.getValue().entrySet()) {
                Pending p = pe.getValue();
                Row[] now = committed == null ? null : committed.rows.get(pe.getKey());
                if (p.base != null && now != p.base) {
                    return CommitResult.Conflict;
                }
                if (p.base == null && p.block != null && now != null) {
                    return CommitResult.Duplicate;
                }
            }
            DatabaseFile.TableData t = table(te.getKey());
            for (int i = 0; i < t.indexes.length; i++) {
                if (!t.infos[i].unique || i == t.primary) {
                    continue;
                }
                TreeMap<Object, Object> seen = new TreeMap<Object, Object>(IndexContext.KEY_COMPARER);
                for (Map.Entry<Object, Pending> pe : te.getValue().entrySet()) {
                    if (pe.getValue().block == null) {
                        continue;
                    }
                    Object k = t.keyOf(i, DatabaseFile.fields(bytes(pe.getValue().block, true)));
                    if (seen.put(k, pe.getKey()) != null) {
                        return CommitResult.IndexConstraint;
                    }
                    if (committed != null) {
                        for (Row r : committed.indexes[i].getKeys().subSet(Row.lower(k), true, Row.upper(k), true)) {
                            if (!te.getValue().containsKey(r.getPrimaryKey())) {
                                return CommitResult.IndexConstraint;
                            }
                        }
                    }
                }
            }
        }
        return CommitResult.OK;
    }

    public CommitResult commit() {
        CommitResult r = db.commit(this);
        if (r == CommitResult.OK) {
            close();
        }
        return r;
    }

    /** Drops whatever was not committed. */
    @Override
    public void close() {
        log.items.clear();
        values.reset();
        stamps.clear();
        pending.clear();
        pendingBlocks.clear();
        created.clear();
        dropped.clear();
    }
}
