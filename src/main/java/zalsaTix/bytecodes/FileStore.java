/*
 * A FileLayer over a single data file, with a configurable number of read-only streams and one
 * read-write DataFile that takes all writes. The constructor refuses a database whose swap file
 * exists, because that layout belongs to SwapFileStore. It also releases the read streams if the
 * write stream cannot be opened. write stores a message's pages straight to the data file and,
 * when a recycler is set, also hands it the message bytes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

public final class FileStore extends FileLayer {

    FileStream[] readStreams;
    DataFile writeStream;

    public FileStore(final String name, final DatabaseConfig config, final IBoxRecycler recycler) {
        super(recycler);
        if (config.ExistsStream(SwapFileStore.swapFileName(name))) {
            ErrorMessage.DATABASE_TYPE_MISMATCH.throwError(SwapType.Last, SwapFileStore.swapFileName(name));
        }
        // The count is clamped to 1..99 and written back into config, so 0 becomes 1 and 150
        // becomes 99.
        if (config.ReadStreamCount < 1) {
            config.ReadStreamCount = 1;
        }
        if (config.ReadStreamCount > 99) {
            config.ReadStreamCount = 99;
        }
        this.readStreams = new ReadStream[config.ReadStreamCount];

        for (int i = 0; i < this.readStreams.length; i++) {
            this.readStreams[i] = new ReadStream(config.CreateStream(name, StreamAccess.Read));
        }
        try {
            this.writeStream = new DataFile(config.CreateStream(name, StreamAccess.ReadWrite), config.FileIncSize);
        } catch (RuntimeException e) {
            // a refused read-write open releases the read streams opened above
            for (int i = 0; i < this.readStreams.length; i++) {
                Disposer.dispose(this.readStreams[i]);
            }
            throw e;
        }

    }

    @Override
    public void close() {
        // The base class closes first, then the write stream, then each read stream; readStreams
        // becomes null, so getReadStreams returns null after close.
        super.close();
        writeStream.close();

        if (null != this.readStreams) {
            for (int i = 0; i < this.readStreams.length; i++) {
                this.readStreams[i] = Disposer.dispose(this.readStreams[i]);
            }
        }
        this.readStreams = null;
    }

    @Override
    public boolean hasBlock(final Block block) {
        return writeStream.hasBlock(block);
    }

    @Override
    public FileStream[] getReadStreams() {
        return this.readStreams;
    }

    @Override
    public boolean isEmpty() {
        if (this.writeStream.stream().Length() == 0L) {
            return true;
        }
        return false;
    }

    @Override
    public void write(final BoxMessage msg) {

        IBoxRecycler recycler = getRecycler();
        // The message is serialized into the shared buffer only when a recycler exists, because
        // only the recycler copy below reads it.
        ReusableBuffer b = getBuffer();
        if (recycler != null) {
            msg.writeTo(b);
        }
        writeStream.write(msg.pages);
        if (recycler != null) {
            byte[] tmp = msg.data;
            // msg.data is passed as is when present; otherwise a copy sized to the serialized
            // length is made, so the recycler never holds the reused buffer.
            if (tmp == null) {
                tmp = new byte[b.size()];
                ArrayUtil.copy(b.array(), 0, tmp, 0, tmp.length);
            }
            recycler.onReceived(msg.target, new BoxData(tmp), true);
        }
    }
}
