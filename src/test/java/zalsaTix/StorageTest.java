/*
 * Tests the local storage layer. It covers a file-backed queue that keeps FIFO order across
 * reopenings, the replay of a swap file into its data file on open, and the recycler callback that
 * receives each written message. It also covers single-process locking of a database and deleting
 * one database's files. Each test first points DB.root at the JUnit temporary directory, so every
 * store it opens lives in a fresh directory. The helpers build messages from (position, bytes)
 * pages, serialize them, and compare queued data field by field.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.BoxMemoryStreamConfig;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.bytecodes.BoxMessage;
import zalsaTix.bytecodes.BufferFactory;
import zalsaTix.bytecodes.Fault;
import zalsaTix.bytecodes.FileLayer;
import zalsaTix.bytecodes.ReusableBuffer;

class StorageTest {
    @TempDir
    Path dir;

    static Socket sock(long src) {
        // The destination is always source plus one, so sock(7) has source 7 and destination 8,
        // and a random ID keeps sockets apart.
        return Socket.Create(UUID.randomUUID(), src, src + 1);
    }

    /** A message of the pages (position, bytes), alternating. */
    static BoxMessage msg(Socket s, Object... pages) {
        BoxMessage m = new BoxMessage(s);
        // Arguments alternate Long position and byte[] page, so the loop steps by two; an odd
        // count fails on pages[i + 1].
        for (int i = 0; i < pages.length; i += 2) {
            byte[] b = (byte[]) pages[i + 1];
            m.writeTo(new ReusableBuffer(b), (Long) pages[i], b.length, 0);
        }
        return m;
    }

    static byte[] bytes(BoxMessage m) {
        ReusableBuffer b = BufferFactory.create();
        m.writeTo(b);
        return b.toBytes();
    }

    /**
     * Same file config but reporting SwapType.None, used to check opening against a leftover swap
     * file and writing without swap.
     */
    static DatabaseConfig noSwap() {
        return new BoxFileStreamConfig() {
            @Override
            public SwapType GetSwapType() {
                return SwapType.None;
            }
        };
    }

    byte[] file(String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    /**
     * Sockets are compared by ID and addresses, not identity, because data peeked after a reopen
     * is rebuilt from the file.
     */
    static void assertData(Socket s, byte[] item, QBuffer.Data d) {
        assertEquals(s.ID, d.Socket.ID);
        assertEquals(s.SourceAddress, d.Socket.SourceAddress);
        assertEquals(s.DestAddress, d.Socket.DestAddress);
        assertArrayEquals(item, d.Item);
    }

    @Test
    void qbufferIsDurableFifo() {
        DB.root(dir.toString());
        Socket a = sock(1), b = sock(3), c = sock(5);
        byte[] ia = {1, 2, 3, 4, 5}, ib = {6, 7}, ic = {8, 9};
        QBuffer q = new QBuffer("q.buf", new BoxFileStreamConfig());
        assertTrue(q.enqueue(new QBuffer.Data(a, ia)));
        assertTrue(q.enqueue(new QBuffer.Data(b, ib)));
        // Rejected although the addresses differ: an entry whose socket ID is already queued is
        // refused, as is an empty item below.
        assertFalse(q.enqueue(new QBuffer.Data(Socket.Create(b.ID, 0, 0), ic)));
        assertFalse(q.enqueue(new QBuffer.Data(c, new byte[0])));
        assertData(a, ia, q.peek());
        // A second peek returns the same head, so peek does not remove it.
        assertData(a, ia, q.peek());
        assertTrue(q.dequeue());
        // c is smaller than a, so it fills a's freed space in front of b
        assertTrue(q.enqueue(new QBuffer.Data(c, ic)));
        q.close();

        // After reopening, b comes before c even though c sits physically in front, so order does
        // not follow file position.
        q = new QBuffer("q.buf", new BoxFileStreamConfig());
        // c's ID survives the reopen, so a duplicate is still refused.
        assertFalse(q.enqueue(new QBuffer.Data(Socket.Create(c.ID, 0, 0), ia)));
        assertData(b, ib, q.peek());
        assertTrue(q.dequeue());
        assertData(c, ic, q.peek());
        assertTrue(q.dequeue());
        assertNull(q.peek());
        assertFalse(q.dequeue());
        q.close();

        // Once drained and reopened the queue is empty, and a's ID is accepted again because its
        // earlier entry was dequeued.
        q = new QBuffer("q.buf", new BoxFileStreamConfig());
        assertNull(q.peek());
        assertTrue(q.enqueue(new QBuffer.Data(a, ib)));
        assertData(a, ib, q.peek());
        assertTrue(q.dequeue());
        q.close();
    }

    @Test
    void swapFileReplaysPendingMessage() throws Exception {
        DB.root(dir.toString());
        Socket s = sock(7);
        byte[] page = {9, 8, 7, 6};
        byte[] pending = bytes(msg(s, 5L, page));
        // the swap file is longer than the message it holds
        Files.write(dir.resolve("d.ibx.swp"), Arrays.copyOf(pending, pending.length + 16));
        List<Object[]> got = new ArrayList<>();
        // Opening replays the swap: one callback with live false, the 4-byte page lands at bytes 5
        // to 8 of d.ibx, and the swap's first four bytes are zeroed.
        FileLayer fl = FileLayer.open(new BoxFileStreamConfig(), "d.ibx",
                (t, d, live) -> got.add(new Object[]{t, d, live}));
        assertEquals(1, got.size());
        assertEquals(s.ID, ((Socket) got.get(0)[0]).ID);
        assertArrayEquals(pending, ((BoxData) got.get(0)[1]).toBytes());
        assertEquals(false, got.get(0)[2]);
        assertArrayEquals(page, Arrays.copyOfRange(file("d.ibx"), 5, 9));
        assertArrayEquals(new byte[4], Arrays.copyOf(file("d.ibx.swp"), 4));
        fl.close();
        // With the swap header cleared, a second open replays nothing, so got stays at one entry.
        fl = FileLayer.open(new BoxFileStreamConfig(), "d.ibx",
                (t, d, live) -> got.add(new Object[]{t, d, live}));
        fl.close();
        assertEquals(1, got.size());

        // Without swap support, a leftover swap file makes open throw an error that names that
        // file.
        Fault.Error e = assertThrows(Fault.Error.class, () -> FileLayer.open(noSwap(), "d.ibx", null));
        assertTrue(e.getMessage().contains("d.ibx.swp"), e.getMessage());

        // a message cut short in the swap file is dropped, and the store still works
        Files.write(dir.resolve("t.ibx.swp"), Arrays.copyOf(pending, pending.length - 2));
        fl = FileLayer.open(new BoxFileStreamConfig(), "t.ibx",
                (t, d, live) -> got.add(new Object[]{t, d, live}));
        // The truncated message produced no callback, and the new store starts empty.
        assertEquals(1, got.size());
        assertTrue(fl.isEmpty());
        // A normal write also reaches the recycler, raising got to two, and puts the page at
        // offset 0.
        fl.write(msg(s, 0L, page));
        assertEquals(2, got.size());
        assertFalse(fl.isEmpty());
        fl.close();
        assertArrayEquals(page, Arrays.copyOf(file("t.ibx"), 4));
    }

    @Test
    void storesHandEveryMessageToRecycler() throws Exception {
        DB.root(dir.toString());
        // Each check runs with and without swap; the file name comes from the swap type so the two
        // stores never share files.
        for (DatabaseConfig cfg : new DatabaseConfig[]{new BoxFileStreamConfig(), noSwap()}) {
            String name = cfg.GetSwapType() + ".ibx";
            // The file grows in 10-byte steps: bytes 0 to 2 give length 10, then a page ending at
            // 8 + 5 = 13 gives 20.
            cfg.FileIncSize = 10;
            List<BoxData> got = new ArrayList<>();
            List<Boolean> lives = new ArrayList<>();
            FileLayer fl = FileLayer.open(cfg, name, (t, d, live) -> {
                got.add(d);
                lives.add(live);
            });
            BoxMessage[] sent = {msg(sock(1), 0L, new byte[]{1, 2, 3}),
                msg(sock(2), 8L, new byte[]{4, 5, 6, 7, 8}, 3L, new byte[]{9}),
                BoxMessage.fromBytes(bytes(msg(sock(3), 13L, new byte[]{10})), false)};
            fl.write(sent[0]);
            assertEquals(10, file(name).length, name);
            fl.write(sent[1]);
            assertEquals(20, file(name).length, name);
            fl.write(sent[2]);
            fl.close();
            // Expected layout: 1,2,3 at 0; 9 at 3; untouched zeros at 4 to 7; 4 to 8 at 8 to 12;
            // 10 at 13.
            assertArrayEquals(new byte[]{1, 2, 3, 9, 0, 0, 0, 0, 4, 5, 6, 7, 8, 10},
                    Arrays.copyOf(file(name), 14), name);
            assertEquals(List.of(true, true, true), lives, name);
            assertEquals(sent.length, got.size(), name);
            assertArrayEquals(sent[2].data, got.get(2).toBytes(), name);
            for (int i = 0; i < sent.length; i++) {
                BoxMessage back = BoxMessage.fromBytes(got.get(i).toBytes(), false);
                assertEquals(sent[i].target.ID, back.target.ID, name);
                assertArrayEquals(bytes(sent[i]), bytes(back), name);
            }
        }
    }

    @Test
    void configsSupportAndLockFiles() {
        DB.root(dir.toString());
        assertTrue(new BoxFileStreamConfig().IsSupported("rw.test"));
        assertTrue(new BoxMemoryStreamConfig(new byte[8]).IsSupported(null));

        // The static flag is saved and restored in finally so later tests see its prior value.
        boolean single = BoxFileStreamConfig.SingleProcess;
        BoxFileStreamConfig.SingleProcess = true;
        try {
            DB a = new DB(5);
            a.open();
            DB b = new DB(5);
            // A second DB with the same number cannot open while the first is open; the failed
            // open leaves it closed, and it opens once the first closes.
            assertThrows(RuntimeException.class, b::open);
            assertTrue(b.isClosed());
            a.close();
            b.open();
            b.close();
        } finally {
            BoxFileStreamConfig.SingleProcess = single;
        }
    }

    @Test
    void deleteDBFilesRemovesAllFilesOfOneDatabase() throws Exception {
        DB.root(dir.toString());
        String[] parts = {"", ".swp", ".frag", ".buf", ".buf.swp"};
        for (String p : parts) {
            Files.createFile(dir.resolve("db_4.ibx" + p));
        }
        // Without the underscore this name belongs to no database 4 and must survive deletion.
        Files.createFile(dir.resolve("db4.ibx"));
        assertTrue(BoxSystem.DBDebug.DeleteDBFiles(-4));
        for (String p : parts) {
            assertFalse(Files.exists(dir.resolve("db_4.ibx" + p)), p);
        }
        assertTrue(Files.exists(dir.resolve("db4.ibx")));
        // Deleting again when the files are already gone still reports true.
        assertTrue(BoxSystem.DBDebug.DeleteDBFiles(-4));
    }
}
