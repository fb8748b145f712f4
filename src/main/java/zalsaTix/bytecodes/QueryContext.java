package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Local;

import java.util.HashMap;

/**
 * What one query reads through: the database's indexes, and the records it has read, each
 * decoded once.
 */
public final class QueryContext {
    final DatabaseFile db;
    private String tableName;
    private final HashMap<Long, byte[]> bytes = new HashMap<Long, byte[]>();
    private final HashMap<Long, Local> records = new HashMap<Long, Local>();

    public QueryContext(DatabaseFile db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    /** The index named indexKeyName ("T@A#B"). */
    public Table getTable(String indexKeyName) {
        Table t = db.findIndex(indexKeyName);
        if (t == null) {
            return ErrorMessage.TABLE_NOT_FOUND.throwError(indexKeyName);
        }
        tableName = t.indexContext.index.tableName;
        return t;
    }

    byte[] read(Row row) {
        byte[] b = bytes.get(row.address());
        if (b == null) {
            b = db.read(row.block());
            bytes.put(row.address(), b);
        }
        return b;
    }

    Local load(Row row) {
        Local local = records.get(row.address());
        if (local == null) {
            local = decode(row, Local.class);
            records.put(row.address(), local);
        }
        return local;
    }

    private <T> T decode(Row row, Class<T> type) {
        T value = type.cast(ArrayConverter.readValue(new ReusableBuffer(read(row)), type));
        if (value instanceof Local) {
            BEntity entity = new BEntity();
            entity.TableName = tableName;
            entity.Key = row.getPrimaryKey();
            ((Local) value).Entity = entity;
        }
        return value;
    }

    /**
     * The record as type: a Local (also for Object, the one the query's conditions read), a
     * HashMap, a bean, or a BEntity holding the stored bytes. A readonly Local refuses changes.
     */
    @SuppressWarnings("unchecked")
    <T> T toObject(Row row, Class<T> type, boolean readonly) {
        if (type == BEntity.class) {
            BEntity e = new BEntity();
            e.TableName = tableName;
            e.Key = row.getPrimaryKey();
            e.Value = read(row);
            e.Length = row.block().length;
            return (T) e;
        }
        if (type == Local.class || type == Object.class) {
            Local local = load(row);
            if (readonly) {
                local.Readonly();
            }
            return (T) local;
        }
        return decode(row, type);
    }
}
