/*
 * Keeps the queue's state in memory alongside its file: the head and tail blocks, the last
 * enqueued socket ID, and a free list of unused file ranges kept in address order. The constructor
 * walks the stored chain to rebuild that state. enqueue takes space from the free list, stages the
 * record in a shared buffer and writes it together with the tail link or head update. peek reads
 * the head record, and dequeue returns the head's space and moves the head pointer to its link.
 * Public operations are synchronized because they share the staging buffer and these fields.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.Block;
import zalsaTix.bytecodes.BoxMessage;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.EntityList;
import zalsaTix.bytecodes.ErrorMessage;
import zalsaTix.bytecodes.Fault;
import zalsaTix.bytecodes.FileLayer;
import zalsaTix.bytecodes.FileStream;
import zalsaTix.bytecodes.ReusableBuffer;
import zalsaTix.bytecodes.SocketSerializer;
import zalsaTix.bytecodes.ValueCodec;

import java.io.Closeable;
import java.util.UUID;

/**
 * Disk-backed FIFO of messages. The first 12 bytes of the file hold the head block; each record is
 * laid out as the socket taking 32 bytes, the payload, then a 12-byte link to the next record,
 * where an empty block ends the chain.
 */
public class QBuffer implements Closeable {

    public static class Data {
        public final Socket Socket;
        public final byte[] Item;

        public Data(Socket socket, byte[] item) {
            Socket = socket;
            Item = item;
        }

        public BoxData asBoxData() {
            return new BoxData(this.Item);
        }
    }

    public static String GetBufferName(String name) {
        return name + ".buf";
    }

    /**
     * A free file range. EndingAddress is inclusive and SlideAddress is the first byte after it,
     * so Address 12 with Length 144 gives 155 and 156.
     */
    static class FreedBlock {
        public long Address;
        public long Length;

        public static FreedBlock Create(long addr, long len) {
            return new FreedBlock(addr, len);
        }

        public FreedBlock(long addr, long len) {
            Address = addr;
            Length = len;
        }

        public long EndingAddress() {
            return Address + Length - 1L;
        }

        public long SlideAddress() {
            return Address + Length;
        }
    }

    private Block firstBlock;
    private Block lastBlock;
    private UUID lastGuid;
    private EntityList<FreedBlock> freedBlock;
    private ReusableBuffer cached;
    private FileLayer fLayer;
    private String name;

    public QBuffer(String name, DatabaseConfig config) {
        this.name = name;

        // This sets ReadStreamCount on the caller's own config object before the file is opened.
        config.ReadStreamCount = 1;
        fLayer = FileLayer.open(config, name, null);
        firstBlock = Block.create();
        lastBlock = Block.create();
        lastGuid = null;
        freedBlock = new EntityList<>();
        // Everything after the 12-byte head slot starts free. With MaxLength this range ends at
        // Long.MAX_VALUE - 1, so SlideAddress is exactly Long.MAX_VALUE without overflow.
        freedBlock.add(FreedBlock.Create(12, MaxLength));

        cached = BufferFactory.create(32);

        // rebuild the queue chain and the free list from an existing file
        if (!fLayer.isEmpty()) {
            FileStream ds = fLayer.stream();
            cached.reset();
            cached.setSize(12 + 16);
            ds.read(0, cached.array(), 0, 12);
            firstBlock = cached.readBlock();

            Block now = firstBlock;
            while (!now.isEmpty()) {
                lastBlock = now;
                // Marks each stored record as used so that later allocations cannot overlap it.
                Allocate(lastBlock);
                ds.read(lastBlock.address, cached.array(), 0, 16);
                cached.reset();
                // Restores lastGuid from the tail record so that the duplicate check in enqueue
                // still holds after reopening.
                lastGuid = cached.readUuid();
                cached.reset();

                ds.read(lastBlock.address + lastBlock.length - 12, cached.array(), 0, 12);

                now = cached.readBlock();
            }
        }
    }

    static final long MaxLength = Long.MAX_VALUE - 12;

    /**
     * First fit: an exact match removes the free range, and a larger range is split with the block
     * taken from its front. For example, free (12, MaxLength) and len 144 give a block at 12 and
     * leave the range at 156 with length MaxLength - 144. If no range is big enough, it fails
     * through Fault.raise.
     */
    private Block Allocate(int len) {
        for (int i = 0; i < freedBlock.size(); i++) {
            FreedBlock lb = freedBlock.get(i);
            if (lb.Length == len) {
                freedBlock.remove(i);
                return Block.create(lb.Address, (int) lb.Length);
            } else if (lb.Length > len) {
                Block b = Block.create(lb.Address, len);

                lb.Address += len;
                lb.Length -= len;

                freedBlock.set(i, lb);
                return b;
            }
        }
        return Fault.raise();
    }

    /**
     * Carves a known record out of the free range that contains it. The right piece replaces that
     * entry and the left piece is inserted before it, which keeps address order. A record lying
     * inside no free range raises the format error.
     */
    private void Allocate(Block lBlock) {
        for (int i = 0; i < freedBlock.size(); i++) {
            FreedBlock lb = freedBlock.get(i);
            if (lBlock.address >= lb.Address && lBlock.endingAddress() <= lb.EndingAddress()) {
                FreedBlock left = FreedBlock.Create(lb.Address, lBlock.address - lb.Address);
                FreedBlock right = FreedBlock.Create(lBlock.slideAddress(), lb.EndingAddress() - lBlock.endingAddress());
                if (left.Length < 0 || right.Length < 0) {
                    Fault.raise();
                }

                if (right.Length > 0) {
                    freedBlock.set(i, right);
                } else {
                    freedBlock.remove(i);
                }

                if (left.Length > 0) {
                    freedBlock.insert(i, left);
                }
                return;
            }
        }
        ErrorMessage.STREAM_QUEUE_FORMAT_ERROR.throwError("AC");
    }

    /**
     * Returns a block to the free list, merging it with a range that starts right after it.
     * Otherwise it merges with a range that ends right before it, and then also with the following
     * range if that closes the gap. If neither applies, the block is inserted before the first
     * range beyond it. If no case matches, the format error is raised.
     */
    private void DeAllocate(Block lBlock) {
        for (int i = 0; i < freedBlock.size(); i++) {
            FreedBlock lb = freedBlock.get(i);
            if (lBlock.slideAddress() == lb.Address) {
                lb.Address = lBlock.address;
                lb.Length += lBlock.length;
                freedBlock.set(i, lb);
                return;
            }
            if (lb.SlideAddress() == lBlock.address) {
                lb.Length += lBlock.length;
                freedBlock.set(i, lb);

                FreedBlock rb = freedBlock.get(i + 1);
                if (lb.SlideAddress() == rb.Address) {
                    rb.Address = lb.Address;
                    rb.Length += lb.Length;

                    freedBlock.set(i + 1, rb);
                    freedBlock.remove(i);
                }
                return;
            }
            if (lBlock.slideAddress() < lb.Address) {
                freedBlock.insert(i, FreedBlock.Create(lBlock.address, lBlock.length));
                return;
            }
        }
        ErrorMessage.STREAM_QUEUE_FORMAT_ERROR.throwError("DA");
    }

    public String getName() {
        return name;
    }

    private static final ValueCodec<Socket> socketSerializer = SocketSerializer.DEFAULT;

    public synchronized void enqueue(Socket socket, BoxData outBox) {
        this.enqueue(new Data(socket, outBox.toBytes()));

    }

    public synchronized boolean enqueue(Data data) {
        final Socket socket = data.Socket;
        final byte[] buffer = data.Item;

        if (buffer == null) {
            return false;
        }
        // Drops a message whose socket ID equals the one enqueued just before it. lastGuid is
        // updated only after all checks pass.
        if (socket.ID.equals(lastGuid)) {
            return false;
        }
        if (buffer.length < 1) {
            return false;
        }

        lastGuid = socket.ID;
        // 32-byte socket, payload and 12-byte next link; a 100-byte payload needs 144 bytes. The
        // staging buffer starts with the record's own 12-byte block, which becomes the previous
        // tail's link, or the head.
        int alloLen = 12 + 20 + buffer.length + 12;
        Block newBlock = this.Allocate(alloLen);
        if (newBlock.length != alloLen) {
            Fault.raise();
        }

        BoxMessage msg = new BoxMessage(Socket.Empty());

        cached.reset();

        cached.writeStorage(newBlock);
        socketSerializer.write(cached, socket);
        cached.writeBytes(buffer);
        cached.writeStorage(Block.create());

        if (!lastBlock.isEmpty()) {
            long off = lastBlock.address + lastBlock.length - 12;
            msg.writeTo(cached, off, 12, 0);
        }
        lastBlock = newBlock;
        msg.writeTo(cached, newBlock.address, newBlock.length, 12);

        if (firstBlock.isEmpty()) {
            firstBlock = newBlock;
            msg.writeTo(cached, 0, 12, 0);
        }

        // The link patch, the new record and any head update reach the file in this one write.
        fLayer.write(msg);
        return true;
    }

    /**
     * Returns the head record without removing it, or null when the queue is empty.
     */
    public synchronized QBuffer.Data peek() {
        if (firstBlock.isEmpty()) {
            return null;
        }
        cached.reset();
        cached.setSize(firstBlock.length);
        FileStream ds = fLayer.stream();
        ds.read(firstBlock.address, cached.array(), 0, firstBlock.length);
        Socket socket = socketSerializer.read(cached);

        // The payload length is the block length minus the 12-byte link and the 32-byte socket.
        byte[] bytes = new byte[firstBlock.length - 12 - 32];
        cached.readInto(bytes, 0, bytes.length);

        return new QBuffer.Data(socket, bytes);
    }

    public synchronized boolean dequeue() {
        if (firstBlock.isEmpty()) {
            return false;
        }
        // Freeing only edits the in-memory list, so the head's link can still be read from the
        // file afterwards.
        DeAllocate(firstBlock);
        long off = firstBlock.address + firstBlock.length - 12;

        FileStream ds = fLayer.stream();
        cached.reset();
        ds.read(off, cached.array(), 0, 12);
        firstBlock = cached.readBlock();
        // With the queue now empty, the tail is reset so that the next enqueue becomes the head
        // again.
        if (firstBlock.isEmpty()) {
            lastBlock = Block.create();
        }

        BoxMessage msg = new BoxMessage(Socket.Empty());
        // The 12 bytes just read are written back to offset 0 as the new head pointer. lastGuid
        // stays unchanged.
        msg.writeTo(cached, 0, 12, 0);
        fLayer.write(msg);

        return true;
    }

    @Override
    public synchronized void close() {
        if (cached != null) {
            // An empty queue must have its free list back to the single initial range at 12 with
            // MaxLength, showing that all space was returned. A null buffer marks the queue as
            // already closed.
            if (firstBlock.isEmpty() && (this.freedBlock.size() != 1 || this.freedBlock.get(0).Length != MaxLength || this.freedBlock.get(0).Address != 12)) {
                Fault.raise();
            }
            fLayer = Disposer.dispose(fLayer);
            cached = null;
        }
    }
}
