/*
 * Holds the settings a database is opened with: stream creation supplied by subclasses, cache and
 * growth sizes, and the table metadata that the Ensure methods build up. The nested Config offers
 * the same schema calls for either a class or a map prototype. For a map, it installs the map as
 * the current type registry entries under a shared lock and takes column names from the map keys
 * when none are given. It then delegates to the class form with Local.class and clears the
 * registry again. IsSupported checks whether data written through one stream handle is visible
 * through another.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.bytecodes.TableSchema;
import zalsaTix.bytecodes.TableMetadata;
import zalsaTix.bytecodes.TypeDictionary;
import zalsaTix.bytecodes.TypeRegistry;

import java.io.Closeable;
import java.util.Map;
import java.util.UUID;

public abstract class DatabaseConfig implements Closeable {

    public static final class Config {

        /**
         * Shared by all configs, so only one map-based schema call uses TypeRegistry.current at a
         * time.
         */
        private final static Object Sync = new Object();

        public final DatabaseConfig Config;

        public Config(DatabaseConfig config) {
            this.Config = config;
        }

        // replaces the registered type entries with a copy whose keys are normalized names
        private void ReNameTypeObject() {
            TypeDictionary entries = TypeRegistry.current.entries;
            TypeDictionary renamed = new TypeDictionary();

            for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
                String tn = (String) entry.getKey();

                renamed.put(TableSchema.trimIndexName(tn), entry.getValue());
            }
            TypeRegistry.current.entries = renamed;
        }

        /**
         * A Class prototype goes straight to the outer config, while a map prototype takes the
         * registry path below.
         */
        public Config ensureTable(String tableName, Object protoObj,
                String... tags) {

            if (protoObj instanceof Class) {
                Config.EnsureTable((Class) protoObj, tableName, tags);
                return this;
            }

            Map<String, Object> proto = (Map<String, Object>) protoObj;
            synchronized (Sync) {
                TypeRegistry.current.entries =
                        new TypeDictionary(
                                BoxSystem.TypeConvert
                                .ToHashMap(proto)
                                );

                try {
                    // Missing tags, or a null first tag, make every key of the prototype a column,
                    // in the map's key order.
                    if (tags == null || tags.length < 1 || tags[0] == null) {
                        tags =
                                proto.keySet().toArray(new String[proto.size()]);
                    }
                    ReNameTypeObject();
                    // Re-enters this method through the Class branch, which reaches
                    // DatabaseConfig.EnsureTable with Local as the type.
                    return ensureTable(tableName, Local.class, tags);
                } finally {
                    // Cleared in finally so that a failure leaves no registry entries for the next
                    // call.
                    TypeRegistry.current.entries = null;
                }
            }

        }

        /**
         * The null array makes the tags default to all prototype keys.
         */
        public Config ensureIndex(String tableName, Object protoObj) {
            String[] names = null;
            return ensureIndex(tableName, protoObj, names);
        }

        public Config ensureIndex(String tableName, Object protoObj,
                String... tags) {
            return ensureIndex(tableName, protoObj, false, tags);
        }

        public Config ensureIndex(String tableName,
                Object protoObj,
                boolean isUnique, String... tags) {

            if (protoObj instanceof Class) {
                Config.EnsureIndex((Class) protoObj, tableName, isUnique, tags);
                return this;
            }
            Map<String, Object> proto = (Map<String, Object>) protoObj;
            synchronized (Sync) {
                TypeRegistry.current.entries =
                        new TypeDictionary(BoxSystem.TypeConvert.ToHashMap(proto));

                try {
                    if (tags == null || tags.length < 1 || tags[0] == null) {
                        tags =
                                proto.keySet().toArray(new String[proto.size()]);
                    }
                    ReNameTypeObject();
                    return ensureIndex(tableName, Local.class
                            , isUnique, tags);
                } finally {
                    TypeRegistry.current.entries = null;
                }
            }
        }

        public Config ensureUpdateIncrementIndex(String tableName,
                Object protoObj, String... tags) {
            if (protoObj instanceof Class) {
                Config.EnsureUpdateIncrementIndex((Class) protoObj, tableName, tags);
                return this;
            }
            Map<String, Object> proto = (Map<String, Object>) protoObj;
            synchronized (Sync) {
                TypeRegistry.current.entries =
                        new TypeDictionary(BoxSystem.TypeConvert.ToHashMap(proto));
                try {
                    if (tags == null || tags.length < 1 || tags[0] == null) {
                        tags =
                                proto.keySet().toArray(new String[proto.size()]);
                    }
                    // Unlike the table and index forms, this one delegates without renaming the
                    // registry entries.
                    return ensureUpdateIncrementIndex(tableName, Local.class,
                            tags);
                } finally {
                    TypeRegistry.current.entries = null;
                }
            }
        }

    }

    public abstract boolean ExistsStream(String filename);

    public abstract IBStream CreateStream(String filename, StreamAccess flag);

    /**
     * Fluent view bound to this config.
     */
    public final Config W;

    /**
     * Defaults: a 128 KiB growth step, 1024 cache pages and one read stream.
     */
    protected DatabaseConfig() {
        this.W = new Config(
                this);
        this.FileIncSize = 1024 * 128;
        this.CachePageCount = 1024;
        this.ReadStreamCount = 1;
    }

    public SwapType GetSwapType() {
        return SwapType.Last;
    }

    /**
     * Returns a new random UUID on every call.
     */
    public String GetDataBaseCreater() {
        return UUID.randomUUID().toString();
    }

    private TableMetadata _metadatas = new TableMetadata();

    public Object Metadata() {
        return _metadatas;
    }

    public void Metadata(Object value) {
        _metadatas = (TableMetadata) value;
    }

    public <T> void EnsureTable(Class<T> type, String tableName,
            String... names) {
        _metadatas.addTable(TableSchema.create(type, tableName, names));
    }

    /**
     * The table must already have been added, because its metadata entry is cast to TableSchema
     * and used directly.
     */
    public <T> void EnsureIndex(Class<T> type, String tableName,
            boolean isUnique,
            String... names) {
        ((TableSchema) _metadatas.get(tableName)).addIndex(type, isUnique, names);
    }

    public <T> void EnsureIndex(Class<T> type, String tableName, String... names) {
        EnsureIndex(type, tableName, false, names);
    }

    public <T> void EnsureUpdateIncrementIndex(Class<T> type, String tableName,
            String... names) {
        ((TableSchema) _metadatas.get(tableName)).addIncrement(type, names);
    }

    public int CachePageCount;
    public int FileIncSize;
    public byte ReadStreamCount;

    @Override
    public void close() {
    }

    /**
     * Minus signs become underscores; for example, address -5 gives db_5.ibx and 3 gives db3.ibx.
     */
    public static String GetNameByAddrDefault(long address) {
        return "db" + Long.toString(address).replace('-', '_') + ".ibx";
    }

    /**
     * Writes 5,5 and reads once through the second handle, then rewrites the bytes as 6,6 and
     * reads offset 1 again. The result is true only if the reader sees the rewritten byte after
     * its earlier read. A null path uses a fixed probe file name.
     */
    public boolean IsSupported(String spath) {
        String path = (spath == null) ? "_DB_RW_Test_" : spath;
        IBStream fs = CreateStream(path, StreamAccess.ReadWrite);
        try {
            IBStream fsR = CreateStream(path, StreamAccess.Read);
            try {
                fs.Write(0, new byte[]{5, 5}, 0, 2);
                fs.Flush();

                fsR.Read(0, new byte[1], 0, 1);

                fs.Write(0, new byte[]{6, 6}, 0, 2);
                fs.Flush();

                byte[] buffer = new byte[1];
                fsR.Read(1, buffer, 0, 1);

                return (buffer[0] == 6);
            } finally {
                fsR.Dispose();
            }
        } finally {
            fs.Dispose();
        }
    }
}
