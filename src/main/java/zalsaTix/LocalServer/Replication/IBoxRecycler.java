package zalsaTix.LocalServer.Replication;

/**
 * Set by the caller on a database (DB.setBoxRecycler) to receive every message written to its
 * file: live is true as it is written, false when it is replayed from the swap file at open.
 */
public interface IBoxRecycler {
    void onReceived(Socket target, BoxData data, boolean live);
}
