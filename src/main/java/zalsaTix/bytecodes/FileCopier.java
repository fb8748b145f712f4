/*
 * Copies whole databases and rebuilds tables whose schema changed, using a side file named by
 * fragmentPath as a staging copy. checkMetadata creates missing tables and backs up the changed
 * ones into the fragment under their new schemas. It then seals that file with a 16-byte UUID
 * marker, and restoreFromFragment drops and recreates those tables from it. Because the marker is
 * written last, a fragment without it is discarded rather than loaded, and a sealed fragment left
 * behind is replayed on the next checkMetadata call. copyTable moves rows in batched commits.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxDefragment;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.SwapType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FileCopier {
    /**
     * Length in bytes of the UUID marker at the end of a finished fragment; restoreFromFragment
     * reads exactly this many bytes from the end.
     */
    private static final int MARKER_LENGTH = 16;
    /**
     * Appended by writeMarker once a fragment backup has completed; restoreFromFragment compares
     * the file's last 16 bytes with it.
     */
    private static final UUID FRAGMENT_MARKER = UUID.fromString("D89A18F6-9A64-42A4-BB95-3C87CDEBF761");

    /**
     * Wraps another configuration so side databases keep its page cache size, file growth size,
     * creator name and stream handling, but report SwapType.None.
     */
    static final class NoSwapConfig extends DatabaseConfig {
        DatabaseConfig delegate;

        public NoSwapConfig(DatabaseConfig delegate) {
            this.delegate = delegate;
            this.CachePageCount = delegate.CachePageCount;
            this.FileIncSize = delegate.FileIncSize;
        }

        @Override
        public SwapType GetSwapType() {
            return SwapType.None;
        }

        @Override
        public String GetDataBaseCreater() {
            return delegate.GetDataBaseCreater();
        }

        @Override
        public IBStream CreateStream(String alias, StreamAccess mode) {
            return delegate.CreateStream(alias, mode);
        }

        @Override
        public boolean ExistsStream(String alias) {
            return delegate.ExistsStream(alias);
        }
    }

    /**
     * Copies a database into a new file whose configuration disables swapping.
     *
     * @param src source database file
     * @param targetPath path of the target database
     * @return {@code false} if the path is null or the target already has content,
     *         {@code true} after the source is copied into the target
     */
    public static boolean copyDatabase(DatabaseFile src, String targetPath) {
        if (targetPath == null) {
            return false;
        }
        {
            // The target is opened only to test its length; any content already there stops the
            // copy with false.
            IBStream s = src.getConfig().CreateStream(targetPath, StreamAccess.Read);
            try {
                if (s.Length() > 0) {
                    return false;
                }
            } finally {
                s.Dispose();
            }
        }
        ErrorMessage.print("Copy " + src.getName() + " TO " + targetPath);
        {
            Session ss = src.openSession(Socket.Empty());
            try {
                // Writes every table the source session sees into the target through a no-swap
                // configuration, so the target has all tables before it is reopened below.
                backupTo(src, targetPath, ss.getMetadata());
                NoSwapConfig config = new NoSwapConfig(src.getConfig());
                {
                    DatabaseFile db2 = new DatabaseFile(src.getOwner(), targetPath, config, null);
                    try {
                        {
                            Session s = db2.openSession(Socket.Empty());

                            try {
                                // Carries the id counters for the 1025 keys 0 through 1024: the
                                // source's value, obtained with a step of 0, is passed to
                                // incrementId on the copy.
                                for (short i = 0; i <= 1024; i++) {
                                    long idx = ss.incrementId(i, 0);
                                    s.incrementId(i, idx);
                                }
                                // Stamps in the copy go on above every stamp the source gave, and
                                // every live block is carried over under its UUID.
                                s.raiseId(DatabaseFile.STAMP_KEY,
                                        ss.incrementId(DatabaseFile.STAMP_KEY, 0));
                                for (Map.Entry<UUID, Block> b : src.blocks.entrySet()) {
                                    s.insertBlock(src.read(b.getValue()), b.getKey());
                                }
                                // One commit covers the counters, the stamp and every block
                                // inserted above.
                                CommitResult cr = s.commit();
                                cr.Assert();
                            } finally {
                                s.close();
                            }
                        }

                    } finally {
                        db2.close();
                    }
                }
            } finally {
                ss.close();
            }
        }
        return true;
    }

    /**
     * Brings the stored schemas in line with the configured ones and returns null, or the message
     * of an exception raised while building the fragment. A fragment left from an earlier run is
     * restored first, so an interrupted rebuild is finished before new differences are computed.
     */
    public static String checkMetadata(DatabaseFile db) {
        ErrorMessage.print("CheckingMetadata " + db.getName());
        {
            String failCache = FileCopier.fragmentPath(db.getName());
            if (db.getConfig().ExistsStream(failCache)) {
                restoreFromFragment(db, failCache);
            }
        }
        // The configured schemas are the goal: tables missing from the stored metadata are created
        // in this session, while tables whose stored schema differs by sameAs are only collected
        // for rebuilding.
        TableMetadata objMetadata = (TableMetadata) db.getConfig().Metadata();
        TableMetadata upgradeTableList = new TableMetadata();
        Session ss = db.openSession(Socket.Empty());
        try {
            TableMetadata oldMetadata = ss.getMetadata();

            for (Map.Entry<String, TableSchema> ent : objMetadata) {
                if (oldMetadata.containsKey(ent.getKey())) {
                    if (!oldMetadata.get(ent.getKey()).sameAs(ent.getValue())) {
                        upgradeTableList.addTable(ent.getValue());
                    }
                } else {
                    ErrorMessage.print("Creating Table " + db.getName() + "." + ent.getValue().tableName);
                    ss.createTable(ent.getKey(), ent.getValue());
                }
            }
            // Created tables are committed here, before any rebuild work starts.
            ss.commit().Assert();
        } finally {
            ss.close();
        }
        String error = null;
        if (upgradeTableList.size() > 0) {
            try {
                // The changed tables are copied with their current rows into the fragment under
                // their new schemas; the marker is appended only after that copy returns.
                String failCache = FileCopier.fragmentPath(db.getName());
                FileCopier.backupTo(db, failCache, upgradeTableList);
                writeMarker(db.getConfig(), failCache, FRAGMENT_MARKER);
            } catch (Exception e) {
                error = "Exception Stopping Update " + e.getMessage();
                ErrorMessage.print(error);
            }
            // Runs whether or not the backup succeeded; with a valid marker it swaps the changed
            // tables for the fragment's copies.
            restoreFromFragment(db, FileCopier.fragmentPath(db.getName()));
        }
        return error;

    }

    /**
     * Loads a sealed fragment back into the database: each table it holds is emptied of the
     * fragment's rows and dropped if present, then recreated with the fragment's schema and
     * refilled from the fragment. A fragment that is too short or lacks the marker at its end is
     * truncated to zero length and nothing else happens.
     */
    public static void restoreFromFragment(DatabaseFile db, String failCache) {
        NoSwapConfig fcc = new NoSwapConfig(db.getConfig());
        {
            IBStream s = fcc.CreateStream(failCache, StreamAccess.ReadWrite);
            try {
                // The marker is the last 16 bytes, so a file of 16 bytes or fewer gives a position
                // of 0 or less (a 10-byte file gives -6) and counts as unsealed.
                long markerPos = s.Length() - MARKER_LENGTH;
                if (markerPos <= 0) {
                    s.SetLength(0);
                    return;
                }
                {
                    byte[] buffer = new byte[MARKER_LENGTH];
                    s.Read(markerPos, buffer, 0, buffer.length);
                    ReusableBuffer check = new ReusableBuffer(buffer);
                    // Any other value in the last 16 bytes means the backup never finished, so the
                    // partial file is cleared instead of loaded.
                    if (!FRAGMENT_MARKER.equals(check.readUuid())) {
                        s.SetLength(0);
                        return;
                    }
                }
            } finally {
                s.Dispose();
            }
        }


        ErrorMessage.print("Load " + failCache + " To " + db.getName());
        {
            DatabaseFile cacheDb = new DatabaseFile(db.getOwner(), failCache, fcc, null);
            try {
                {
                    TableMetadata failM;
                    Session failCacheSS = cacheDb.openSession(Socket.Empty());
                    try {
                        failM = failCacheSS.getMetadata();
                        for (TableSchema ts : failM.values()) {
                            boolean exists = false;
                            {
                                Session ss = db.openSession(Socket.Empty());
                                try {
                                    // A session that reports no table list leaves exists false, so
                                    // the table is only created and filled below, not deleted.
                                    if (ss.getTables() != null) {
                                        exists = ss.getTables().lookup(ts.tableName).exists;
                                    }
                                } finally {
                                    ss.close();
                                }
                            }
                            {
                                Session ss = null;
                                if (exists) {
                                    ErrorMessage.print("Deleting Records " + db.getName()
                                            + "." + ts.tableName);
                                    long i = 0;
                                    // Deletes from the database each row the fragment holds for
                                    // this table, opening a session when none is open and
                                    // committing after the 1st row and then after every further
                                    // CopyBatch rows; a failed commit is logged and deleting goes
                                    // on.
                                    for (HashMap rec : Iterables.of(failCacheSS.select(
                                            HashMap.class, ts.tableName, true))) {
                                        ss = ss != null ? ss : db.openSession(Socket.Empty());
                                        ss.delete(ts.tableName, rec);
                                        if (++i % BoxDefragment.CopyBatch == 1) {
                                            if (ss.commit() != CommitResult.OK) {
                                                ErrorMessage
                                                        .print("Delete Ignore " + ts.tableName);
                                            }
                                            ss = null;
                                        }
                                    }
                                    if (ss != null) {
                                        if (ss.commit() != CommitResult.OK) {
                                            ErrorMessage.print("Delete Ignore " + ts.tableName);
                                        }
                                        ss = null;
                                    }
                                    ErrorMessage.print("Deleting Table " + db.getName()
                                            + "." + ts.tableName);
                                    // The table is dropped in its own session once its rows are
                                    // gone, so createTable below adds it again with the fragment's
                                    // schema.
                                    Session deleteTable = db.openSession(Socket.Empty());
                                    deleteTable.dropTable(ts.tableName);
                                    deleteTable.commit().Assert();
                                }
                            }
                        }

                        {
                            // All fragment tables are created in one session and committed
                            // together before any rows are copied into them.
                            Session ss = db.openSession(Socket.Empty());
                            for (TableSchema ts : failM.values()) {
                                ErrorMessage.print("Creating Table " + db.getName()
                                        + "." + ts.tableName);
                                ss.createTable(ts.tableName, ts);
                            }
                            ss.commit().Assert();
                        }

                    } finally {
                        failCacheSS.close();
                    }
                    {
                        // Rows are read through a fresh fragment session after the metadata
                        // session is closed, and copied table by table with copyTable.
                        Session ss = cacheDb.openSession(Socket.Empty());
                        try {
                            for (TableSchema ts : failM.values()) {
                                copyTable(ss, db, ts.tableName, ts.tableName);
                            }
                        } finally {
                            ss.close();
                        }
                    }
                }
            } finally {
                cacheDb.close();
            }
        }

        {
            // The fragment is cleared last, so an exception anywhere above leaves the sealed file
            // in place and the next checkMetadata call replays the restore.
            IBStream s = fcc.CreateStream(failCache, StreamAccess.ReadWrite);
            s.SetLength(0);
            s.Dispose();
        }
    }

    /**
     * Copies every row of sourceTable, read as raw bytes in BoxDefragment.TableCopyOrder, into
     * targetTable of another database and returns the row count. Target sessions are opened on
     * demand and committed after the 1st row and then after each further CopyBatch rows, e.g. rows
     * 1, 101 and 201 when CopyBatch is 100; the remainder is committed after the loop.
     */
    public static long copyTable(Session sourceSession, DatabaseFile targetDb,
            String sourceTable, String targetTable) {
        ErrorMessage.print("Copying " + sourceSession.getDatabaseFile().getName() + "."
                + sourceTable + " To " + targetDb.getName() + "." + targetTable);

        Session ss = null;
        long total = 0;
        try {
            for (BEntity be : Iterables.of(sourceSession.select(BEntity.class,
                    sourceTable, BoxDefragment.TableCopyOrder))) {
                ss = ss != null ? ss : targetDb.openSession(Socket.Empty());
                byte[] data = (byte[]) be.Value;
                if (ss.insert(targetTable, data) == null) {
                    // a row whose key the target holds already cannot be copied
                    CommitResult.Duplicate.Assert();
                }
                if (++total % BoxDefragment.CopyBatch == 1) {
                    ss.commit().Assert();
                    ss = null;
                }
            }
        } catch (RuntimeException e) {
            if (ss != null) {
                ss.close();
                ss = null;
            }
            throw e;
        }
        if (ss != null) {
            ss.commit().Assert();
            ss = null;
        }
        ErrorMessage.print("Copied " + targetDb.getName() + "." + targetTable
                + ", Totals " + total);

        return total;
    }

    /**
     * Copies selected tables from an existing database file into another file.
     *
     * @param src source database file
     * @param targetPath path of the backup database
     * @param newMetadata metadata describing the tables to copy
     */
    public static void backupTo(DatabaseFile src, String targetPath, TableMetadata newMetadata) {
        ErrorMessage.print("Backup " + src.getName() + " To " + targetPath);
        // The target takes newMetadata as its configured schemas, so checkMetadata below creates
        // those tables in it before any rows are copied.
        NoSwapConfig config = new NoSwapConfig(src.getConfig());
        config.Metadata(newMetadata);
        {
            DatabaseFile db2 = new DatabaseFile(src.getOwner(), targetPath, config, null);
            try {
                // Also restores any fragment left beside the target first, as checkMetadata does
                // for every database it checks.
                checkMetadata(db2);
                Session ss = src.openSession(Socket.Empty());
                try {
                    for (TableSchema ts : newMetadata.values()) {
                        copyTable(ss, db2, ts.tableName, ts.tableName);
                    }
                } finally {
                    ss.close();
                }
            } finally {
                db2.close();
            }
        }
    }

    /**
     * Appends a UUID as a 16-byte record at the current end of a stream and flushes it, going to
     * Fault.fail if the serialized UUID is not exactly MARKER_LENGTH bytes long.
     */
    public static void writeMarker(DatabaseConfig config, String alias, UUID marker) {
        IBStream s = config.CreateStream(alias, StreamAccess.ReadWrite);
        try {
            ReusableBuffer bufferWriter = new ReusableBuffer(
                    new byte[MARKER_LENGTH]);
            bufferWriter.writeUuid(marker);
            // Writing at the current length appends, so the marker lands after everything backupTo
            // wrote and becomes the file's last 16 bytes.
            long msgPos = s.Length();
            if (bufferWriter.toBytes().length != MARKER_LENGTH) {
                //marker error
                Fault.fail();
            }
            s.Write(msgPos, bufferWriter.toBytes(), 0,
                    bufferWriter.toBytes().length);
            s.Flush();
        } finally {
            s.Dispose();
        }
    }

    /**
     * Side-file name for an alias's staging copy, e.g. "orders" becomes "orders.frag".
     */
    public static String fragmentPath(String alias) {
        return alias + ".frag";
    }
}
