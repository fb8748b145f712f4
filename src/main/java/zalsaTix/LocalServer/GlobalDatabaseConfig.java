package zalsaTix.LocalServer;

import java.util.Comparator;

/**
 * Settings shared by every database in the process.
 */
public final class GlobalDatabaseConfig {
    /** Starting size of a file layer's buffer, and so of its swap file. */
    public static int Cache_SwapFileBuffer = 1024 * 256;
    /** Starting size of the buffers that encode values. */
    public static int Cache_DynamicObjectLength = 1024 * 32;
    /** When set, orders strings in comparisons and index keys. */
    public static Comparator<String> StringComparison = null;

    private GlobalDatabaseConfig() {
    }
}
