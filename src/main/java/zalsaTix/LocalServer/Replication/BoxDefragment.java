/*
 * Copies a local database's underlying DatabaseFile to a new file. The target file is named either
 * directly or through DatabaseConfig from an address.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.bytecodes.DatabaseFile;
import zalsaTix.bytecodes.FileCopier;

public class BoxDefragment {

    public static boolean TableCopyOrder = true;
    public static int CopyBatch = 1000;

    public static boolean copy(LocalDatabaseServer.LocalDatabase ldb, long destAddr) {
        // Non-positive addresses return false before any name lookup or copying.
        if (destAddr <= 0) {
            return false;
        }
        return copy(ldb, DatabaseConfig.GetNameByAddrDefault(destAddr));
    }

    public static boolean copy(LocalDatabaseServer.LocalDatabase ldb, String toNewFile) {

        return FileCopier.copyDatabase((DatabaseFile) ldb.gdb(), toNewFile);
    }
}
