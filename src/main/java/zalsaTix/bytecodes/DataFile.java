/*
 * Writes a message's pages into the database stream, growing the file first when a page ends past
 * its length. Each page write is wrapped in BeginWrite and EndWrite, and the stream is flushed
 * once after all pages.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.IBStream;

/**
 * The read-write stream of a database file. Pages past the end first grow the file in steps of
 * fileIncSize bytes.
 */
public final class DataFile {
    private final IBStream stream;
    private final int fileIncSize;

    public DataFile(IBStream stream, int fileIncSize) {
        this.stream = stream;
        // Values of 1 or more keep the rounding division in write from dividing by zero.
        this.fileIncSize = Math.max(fileIncSize, 1);
    }

    public void write(BoxMessage.Pages pages) {
        for (BoxMessage.Page p : pages) {
            long end = p.position + p.data.length;
            long length = stream.Length();
            if (end > length) {
                // The shortfall is rounded up to a whole step. With length 1000, step 256 and a
                // page ending at 1300, the shortfall is 300, which rounds up to 512, so the new
                // length is 1512.
                stream.SetLength(length + ((end - length + fileIncSize - 1) / fileIncSize) * fileIncSize);
            }
            stream.BeginWrite(p.position, p.data.length);
            stream.Write(p.position, p.data, 0, p.data.length);
            stream.EndWrite();
        }
        stream.Flush();
    }

    public boolean hasBlock(Block block) {
        return block.address >= 0 && block.slideAddress() <= stream.Length();
    }

    public IBStream stream() {
        return stream;
    }

    public void close() {
        stream.Dispose();
    }
}
