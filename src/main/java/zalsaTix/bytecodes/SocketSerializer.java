/*
 * Writes a replication Socket as 32 bytes, its 16-byte UUID then the source and destination
 * addresses as longs, and reads them back in that same order; DEFAULT is one shared instance.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.Replication.Socket;

import java.util.UUID;

/**
 * A socket in 32 bytes: its ID, then the source and destination addresses.
 */
public final class SocketSerializer implements ValueCodec<Socket> {
    public static final ValueCodec<Socket> DEFAULT = new SocketSerializer();

    @Override
    public void write(DataWriter writer, Socket socket) {
        writer.writeUuid(socket.ID);
        writer.writeLong(socket.SourceAddress);
        writer.writeLong(socket.DestAddress);
    }

    @Override
    public Socket read(DataReader reader) {
        UUID id = reader.readUuid();
        // The source is read into a local before the destination, matching the write order.
        long source = reader.readLong();
        return Socket.Create(id, source, reader.readLong());
    }
}
