/*
 * Wraps a Database and a destination address so that each public call runs as one self-contained
 * unit of work. Each call builds a fresh Box through CreateCube, runs the bind, insert, update,
 * delete, select or id request on it, commits where it wrote, and closes the Box in a finally
 * block whatever the outcome. A write stops at the first rejected row and returns false without
 * calling commit. Commit outcomes other than OK go through CommitResult.Assert, which either
 * throws or returns false. Open must have set both fields before any call, since CreateCube reads
 * them.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.DatabaseFile;
import zalsaTix.bytecodes.EntityList;
import zalsaTix.bytecodes.IdSequence;

public class AutoBox {

    /**
     * Database that supplies every Box; set by Open and read directly by subclasses.
     */
    protected Database ldb;
    /**
     * Address passed to Database.cube each time a Box is created.
     */
    private long destAddress;

    /**
     * Leaves both fields unset so that a subclass can call Open afterwards, which DB.open does.
     */
    protected AutoBox() {
    }

    public AutoBox(Database db, long a) {
        Open(db, a);
    }

    protected void Open(Database db, long a) {
        this.ldb = db;
        this.destAddress = a;
    }

    /**
     * Called once per operation, and the caller always closes the returned Box in its finally
     * block.
     */
    protected Box CreateCube() {
        return ldb.cube(destAddress);
    }

    public final byte[] execute(byte[] command) throws RuntimeException {
        return execute(command, true);
    }

    /**
     * With autocommit the commit result is asserted in throwing mode, so a failed commit raises an
     * exception instead of returning the result.
     */
    public final byte[] execute(byte[] command, boolean autocommit) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            byte[] result = _cube.execute(command);
            if (autocommit) {
                _cube.commit().Assert();
            }
            return result;
        } finally {
            _cube.close();
        }
    }

    public final <V> boolean insert(String table,
            final V... vs) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            Binder b = _cube.bind(table);
            // Rows are inserted in argument order; a rejected row returns false before commit is
            // reached, even when earlier rows in the same call were accepted.
            for (V v : vs) {
                if (!b.insert(v)) {
                    return false;
                }
            }
            // Assert(false) prints a non-OK commit outcome and returns false rather than throwing.
            return _cube.commit().Assert(false);
        } finally {
            _cube.close();
        }
    }

    public final <V> boolean update(String table, Object key, final V v) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            if (!_cube.bind(table, key).update(v)) {
                return false;
            }
            return _cube.commit().Assert(false);
        } finally {
            _cube.close();
        }
    }

    public final <V> boolean update(String table, Object[] keys, final V v) throws RuntimeException {
        // Casting the array to Object selects the single-key overload, so the whole array reaches
        // bind as one composite key.
        return update(table, (Object) keys, v);
    }

    public <V> boolean update(String table,
            final V... vs) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            for (V v : vs) {
                // Each value is passed to bind as its own key argument as well as being the new
                // row content.
                if (!_cube.bind(table, v).update(v)) {
                    return false;
                }
            }
            return _cube.commit().Assert(false);
        } finally {
            _cube.close();
        }
    }

    public final boolean delete(String table,
            Object... pairs) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            // a single key given as plain values is wrapped as one composite key
            if (!(pairs[0] instanceof Object[])) {
                // For example, delete("t", 5, 7) becomes the single key {5, 7}, while delete("t",
                // new Object[]{1}, new Object[]{2}) deletes two rows; at least one argument is
                // required because pairs[0] is read.
                pairs = new Object[]{pairs};
            }
            for (Object v : pairs) {
                if (!_cube.bind(table,
                        v).delete()) {
                    return false;
                }
            }
            return _cube.commit().Assert(false);
        } finally {
            _cube.close();
        }
    }

    public final <V> boolean replace(String table,
            final V... vs) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            for (V v : vs) {
                // A failed update is retried as an insert, so a missing row is added; only a row
                // that can neither be updated nor inserted ends the loop with false.
                if (!_cube.bind(table,
                        v).update(v)) {
                    if (!_cube.bind(table
                    ).insert(v)) {
                        return false;
                    }
                }
            }
            return _cube.commit().Assert(false);
        } finally {
            _cube.close();
        }
    }

    public final <V> Iterable<V> select(Class<V> clazz,
            String cmd, Object... args) throws RuntimeException {
        Box _cube = CreateCube();
        try {
            return EntityList.wrap(_cube.select(clazz, cmd, args));
        } finally {
            _cube.close();
        }
    }

    public final Iterable<Local> select(String cmd, Object... args)
            throws RuntimeException {
        Box _cube = CreateCube();
        try {
            return EntityList.wrap(_cube.select(cmd, args));
        } finally {
            _cube.close();
        }
    }

    public final long selectCount(String cmd, Object... args)
            throws RuntimeException {
        Box _cube = CreateCube();
        try {
            return _cube.selectCount(cmd, args);
        } finally {
            _cube.close();
        }
    }

    public final long newId(int key) {
        return newId(key, 1, false);
    }

    public final long newId(int key, long count) {
        return newId(key, count, false);
    }

    public final long newId(int key, long count, boolean isAwareDLock) {
        // The casts require ldb to be a LocalDatabaseServer.LocalDatabase whose gdb returns a
        // DatabaseFile.
        DatabaseFile dbx = (DatabaseFile) ((LocalDatabaseServer.LocalDatabase) ldb).gdb();
        // With replication on, ids come from IdSequence unless isAwareDLock asks for them to be
        // drawn inside a committed Box; without replication the Box allocates them and nothing is
        // committed.
        if (dbx.isReplication) {
            if (isAwareDLock) {
                Box _cube = CreateCube();
                try {
                    long id = _cube.newId(key, count);
                    _cube.commit().Assert();
                    return id;
                } finally {
                    _cube.close();
                }
            }
            // The key is narrowed to short here, so values outside that range wrap; for example,
            // 40000 becomes -25536.
            return IdSequence.nextId(dbx, (short) key, count);
        } else {
            Box _cube = CreateCube();
            try {
                return _cube.newId(key, count);
            } finally {
                _cube.close();
            }
        }
    }

    public final <V> V selectKey(Class<V> clazz,
            String tableName, Object... keys)
            throws RuntimeException {
        Box _cube = CreateCube();
        try {
            // All keys go to bind as one array, so several values form one composite key.
            return _cube.bind(tableName,
                    keys).select(clazz);
        } finally {
            _cube.close();
        }
    }

    public final Local selectKey(String tableName, Object... keys)
            throws RuntimeException {
        // Untyped lookup that returns the row as a Local map.
        return selectKey(Local.class, tableName, keys);
    }

}
