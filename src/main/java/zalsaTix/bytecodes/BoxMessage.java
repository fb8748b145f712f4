package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One write to a database file: the writer's socket and the pages to write. Serialized it is: int
 * total length, socket (32 bytes), int page count, then per page long position, int length and
 * the bytes. A commit writes one page, its commit record: int record length, the committing
 * socket, int action count, per action byte code, table name, key, value Block and int length;
 * then the values, which the Blocks address in the file.
 */
public final class BoxMessage {

    public static final class Page {
        public final long position;
        public final byte[] data;

        Page(long position, byte[] data) {
            this.position = position;
            this.data = data;
        }
    }

    public static final class Pages implements Iterable<Page> {
        final ArrayList<Page> list = new ArrayList<Page>();

        public int count() {
            return list.size();
        }

        @Override
        public Iterator<Page> iterator() {
            return list.iterator();
        }
    }

    /** A stored value read from the pages. */
    public static final class Entry {
        final byte[] bytes;

        Entry(byte[] bytes) {
            this.bytes = bytes;
        }

        public Entry load(ReusableBuffer buffer) {
            return this;
        }

        public byte[] toBytes() {
            return bytes;
        }

        /** The value; a record decodes as a HashMap. */
        public Object decode() {
            return ArrayConverter.readValue(new ReusableBuffer(bytes), HashMap.class);
        }
    }

    /** Finds the bytes of a file Block inside the pages. */
    public final class Reader {
        public Entry read(Block block) {
            for (Page p : pages) {
                long off = block.address - p.position;
                if (off >= 0 && off + block.length <= p.data.length) {
                    byte[] bytes = new byte[block.length];
                    ArrayUtil.copy(p.data, (int) off, bytes, 0, block.length);
                    return new Entry(bytes);
                }
            }
            return Fault.raise("Block " + block.address);
        }
    }

    public Socket target;
    public final Pages pages = new Pages();
    /** The serialized form when this was parsed from bytes, else null. */
    public byte[] data;
    /** The committing socket of the first commit record in the pages. */
    public Socket header;
    /** The logged actions of the commit records, their Values Blocks of the file. */
    public EntityList<BEntity> entities;
    public final Reader reader = new Reader();

    public BoxMessage(Socket target) {
        this.target = target;
    }

    /** Adds the page file[position, position+length) := buffer.array()[offset, offset+length). */
    public void writeTo(ReusableBuffer buffer, long position, int length, int offset) {
        byte[] b = new byte[length];
        ArrayUtil.copy(buffer.array(), offset, b, 0, length);
        pages.list.add(new Page(position, b));
    }

    /** Serializes the message into buffer from 0; buffer.size() is then its length. */
    public void writeTo(ReusableBuffer buffer) {
        buffer.reset();
        buffer.writeInt(0);
        SocketSerializer.DEFAULT.write(buffer, target);
        buffer.writeInt(pages.count());
        for (Page p : pages) {
            buffer.writeLong(p.position);
            buffer.writeInt(p.data.length);
            buffer.writeBytes(p.data);
        }
        int size = buffer.size();
        buffer.setPosition(0);
        buffer.writeInt(size);
        buffer.setPosition(size);
    }

    /**
     * Parses a serialized message and keeps bytes as data; with records, also the commit records
     * in its pages. Null when the bytes are not a whole message.
     */
    public static BoxMessage fromBytes(byte[] bytes, boolean records) {
        try {
            ReusableBuffer b = new ReusableBuffer(bytes);
            if (b.readInt() != bytes.length) {
                return null;
            }
            BoxMessage msg = new BoxMessage(SocketSerializer.DEFAULT.read(b));
            int n = b.readInt();
            for (int i = 0; i < n; i++) {
                long position = b.readLong();
                msg.pages.list.add(new Page(position, b.readBytes(b.readInt())));
            }
            msg.data = bytes;
            if (records) {
                for (Page p : msg.pages) {
                    EntityList<BEntity> actions = new EntityList<BEntity>();
                    Socket s = readRecord(p.data, actions);
                    if (s != null) {
                        msg.addRecord(s, actions);
                    }
                }
            }
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Adds a commit record's actions; the first record's socket is the header. */
    private void addRecord(Socket socket, EntityList<BEntity> actions) {
        if (entities == null) {
            header = socket;
            entities = actions;
        } else {
            for (BEntity e : actions) {
                entities.add(e);
            }
        }
    }

    /** One message holding the pages and commit records of all the given messages, in order. */
    public static BoxMessage fromBytes(byte[][] messages) {
        BoxMessage all = null;
        for (byte[] bytes : messages) {
            BoxMessage m = fromBytes(bytes, true);
            if (m == null) {
                return Fault.raise("BoxMessage");
            }
            if (all == null) {
                all = m;
                all.data = null;
            } else {
                all.pages.list.addAll(m.pages.list);
                if (m.entities != null) {
                    all.addRecord(m.header, m.entities);
                }
            }
        }
        return all;
    }

    /**
     * Writes the commit record that starts at address into a new buffer. Each action's Value is a
     * Block inside values; it is moved to its file address here.
     */
    static ReusableBuffer writeRecord(long address, Socket socket, EntityList<BEntity> actions, ReusableBuffer values) {
        ReusableBuffer b = BufferFactory.create(values.size() + 256);
        b.writeInt(0);
        SocketSerializer.DEFAULT.write(b, socket);
        b.writeInt(actions.size());
        int[] blockAt = new int[actions.size()];
        int i = 0;
        for (BEntity e : actions) {
            b.writeByte(e.ActionType.Ord);
            b.writeString(e.TableName);
            ArrayConverter.writeValue(b, e.Key, null);
            blockAt[i++] = b.position();
            b.writeStorage((Block) e.Value);
            b.writeInt(e.Length);
        }
        int head = b.size();
        i = 0;
        for (BEntity e : actions) {
            Block v = (Block) e.Value;
            if (!v.isEmpty()) {
                v.address += address + head;
            }
            b.setPosition(blockAt[i++]);
            b.writeStorage(v);
        }
        b.setPosition(head);
        b.writeRange(values.array(), 0, values.size());
        b.setPosition(0);
        b.writeInt(b.size());
        b.setPosition(b.size());
        return b;
    }

    /**
     * Reads the commit record that fills bytes into actions and returns its socket, or null when
     * the bytes are no commit record.
     */
    static Socket readRecord(byte[] bytes, EntityList<BEntity> actions) {
        if (bytes.length < 40) {
            return null;
        }
        ReusableBuffer b = new ReusableBuffer(bytes);
        int length = b.readInt();
        if (length != bytes.length) {
            return null;
        }
        try {
            Socket socket = SocketSerializer.DEFAULT.read(b);
            int n = b.readInt();
            for (int i = 0; i < n; i++) {
                BEntity e = new BEntity();
                e.ActionType = ActionType.From(b.readByte());
                e.TableName = b.readString();
                e.Key = ArrayConverter.readValue(b, HashMap.class);
                e.Value = b.readBlock();
                e.Length = b.readInt();
                actions.add(e);
            }
            return b.position() <= bytes.length ? socket : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
