package zalsaTix.LocalServer.Replication;

import java.util.UUID;

/**
 * Who wrote a message: its ID and the source and destination addresses.
 */
public class Socket {
    public UUID ID;
    public long SourceAddress;
    public long DestAddress;

    public static Socket Create(UUID id, long sourceAddress, long destAddress) {
        Socket s = new Socket();
        s.ID = id;
        s.SourceAddress = sourceAddress;
        s.DestAddress = destAddress;
        return s;
    }

    /** A socket with a new ID and no addresses. */
    public static Socket Empty() {
        return Create(UUID.randomUUID(), 0L, 0L);
    }
}
