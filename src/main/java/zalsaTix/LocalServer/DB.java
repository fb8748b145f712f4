/*
 * Owns one embedded database backed either by an in-memory byte buffer or by files under a root
 * path. The database is opened lazily on the first open call, and each open hands out an AutoBox
 * view bound to it. The open database is cached in a volatile field guarded by this object's
 * monitor, so concurrent open calls share one instance until close clears it. A later open builds
 * a new instance from the same config and recycler.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.StreamUtil;

import java.io.Closeable;
import java.io.InputStream;

public class DB implements Closeable {

    private volatile Database ldb;
    private DatabaseConfig config;
    private IBoxRecycler recycler;
    private long address;

    /**
     * Memory-backed config whose close does nothing.
     */
    private static final class MMConfig extends BoxMemoryStreamConfig {

        public MMConfig(byte[] bytes) {
            super(bytes);
        }

        @Override
        public void close() {

        }
    }

    private static final class FConfig extends BoxFileStreamConfig {

        public FConfig() {
        }

        @Override
        public void close() {

        }
    }

    /**
     * Server that returns the stored config and recycler for any address, so getInstance opens the
     * database with exactly what this DB holds.
     */
    private static final class FDS extends LocalDatabaseServer {

        final DatabaseConfig cfg;
        final IBoxRecycler recycler;

        public FDS(DatabaseConfig cfg, IBoxRecycler recycler) {
            this.cfg = cfg;
            this.recycler = recycler;
        }

        @Override
        protected DatabaseConfig BuildDatabaseConfig(long address) {
            return cfg;
        }

        @Override
        protected IBoxRecycler BuildBoxRecycler(long address,
                DatabaseConfig config) {
            return recycler;
        }

        @Override
        public void close() {
        }
    }

    public static void root(String path) {
        BoxFileStreamConfig.Root(path);
    }

    public DB(InputStream ms) {
        this(StreamUtil.readAll(ms));
    }

    /**
     * A null buffer starts an empty database. The input is cloned, so later changes to the
     * caller's array have no effect, and the address is fixed at 1.
     */
    public DB(byte[] bs) {
        if (bs == null) {
            bs = new byte[0];
        }
        this.address = 1;
        config = new MMConfig(bs.clone());
        config.CachePageCount = 64;
        config.FileIncSize = 1;
    }

    public byte[] GetBuffer() {
        // Only a memory-backed database has a buffer; a file-backed one returns null.
        if (config instanceof BoxMemoryStreamConfig) {
            return ((BoxMemoryStreamConfig) config).getBuffer();
        }
        return null;
    }

    public DB(long address, String path) {
        this.address = address;
        // Sets the root through the static setter before the file config is built; a null path is
        // passed on unchanged.
        DB.root(path);
        config = new FConfig();
    }

    public DB() {
        this(1);
    }

    public DB(String path) {
        this(1, path);
    }

    public DB(long address) {
        this(address, null);
    }

    public static final class AutoBox
            extends
            zalsaTix.LocalServer.AutoBox {

        public Box cube() {
            return super.CreateCube();
        }

        public Database getDatabase() {
            return ldb;
        }

        public int id(int key, int count, boolean dlock) {
            return (int) super.newId(key, count, dlock);
        }

        public int id(int key) {
            return id(key, 1, false);
        }
    }

    public AutoBox open() throws UpdateException, RuntimeException {
        return open(0);
    }

    /**
     * If getInstance throws UpdateException, the database it carries is still cached before the
     * exception is rethrown, so a later open reuses it. The server object is closed in every case,
     * and a becomes the destination address of the returned AutoBox.
     */
    public AutoBox open(long a) throws UpdateException, RuntimeException {
        Database db;
        synchronized (this) {
            if (ldb == null) {
                FDS dbs = new FDS(config, recycler);
                try {
                    ldb = dbs.getInstance(address);
                } catch (UpdateException ex) {
                    ldb = ex.database;
                    throw ex;
                } finally {
                    dbs.close();
                }
            }
            db = ldb;
        }
        // Each call returns a new AutoBox that shares the cached database.
        AutoBox lc = new AutoBox();
        lc.Open(db, a);
        return lc;
    }

    @Override
    public void close() throws RuntimeException {
        synchronized (this) {
            if (ldb != null) {
                ldb.close();
                ldb = null;
            }
        }
    }

    public boolean isClosed() {
        if (ldb == null) {
            return true;
        }
        return false;
    }

    public DatabaseConfig.Config getConfig() {
        return this.config.W;
    }

    /**
     * Read only when open builds the server, so it applies to databases opened after this call.
     */
    public void setBoxRecycler(IBoxRecycler recycler) {
        this.recycler = recycler;
    }

   /**
    * Sets two static GlobalDatabaseConfig cache sizes as well as this config's page count, growth
    * step and read stream count, then returns the config so it can be changed further.
    */
   public DatabaseConfig minConfig() {
       GlobalDatabaseConfig.Cache_SwapFileBuffer = 1024 * 64;
       GlobalDatabaseConfig.Cache_DynamicObjectLength = 1024 * 8;
       config.CachePageCount = 64;
       config.FileIncSize = 64 * 1024;
       config.ReadStreamCount = 1;
       return this.config;
    }
}
