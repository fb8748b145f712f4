package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.GlobalDatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

import java.io.Closeable;

/**
 * Writes messages into a database file and hands them to the recycler; reads go through the read
 * streams.
 */
public abstract class FileLayer implements Closeable {
    private final IBoxRecycler recycler;
    private final ReusableBuffer buffer = BufferFactory.create(GlobalDatabaseConfig.Cache_SwapFileBuffer);
    private int next;

    protected FileLayer(IBoxRecycler recycler) {
        this.recycler = recycler;
    }

    /** A swap-file store unless the config asks for no swap. */
    public static FileLayer open(DatabaseConfig config, String name, IBoxRecycler recycler) {
        if (config.GetSwapType() == SwapType.None) {
            return new FileStore(name, config, recycler);
        }
        return new SwapFileStore(name, config, recycler);
    }

    @Override
    public void close() {
    }

    public abstract boolean hasBlock(Block block);

    public abstract FileStream[] getReadStreams();

    public abstract boolean isEmpty();

    public abstract void write(BoxMessage msg);

    public IBoxRecycler getRecycler() {
        return recycler;
    }

    /** The buffer that messages are serialized into, the same on every call. */
    public ReusableBuffer getBuffer() {
        return buffer;
    }

    /** The read streams in turn. */
    public FileStream stream() {
        FileStream[] streams = getReadStreams();
        return streams[(next++ & Integer.MAX_VALUE) % streams.length];
    }
}
