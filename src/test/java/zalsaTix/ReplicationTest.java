/*
 * Checks that each commit reaches a recycler callback as a BoxData message, and that replaying
 * these messages rebuilds the same rows elsewhere, whether one message at a time, as a whole
 * batch, or through a Mirror file. master() is the shared setup: it registers the recycler so msgs
 * collects the commits, then writes rows whose final state, Id 1 "a2" and Id 3 "c", is what
 * assertRows expects. The last test covers execute, both its default reply and a server override.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.*;
import zalsaTix.LocalServer.IO.*;
import zalsaTix.LocalServer.Replication.*;

public class ReplicationTest {
    public static class P {
        public long Id;
        public String Name;
    }

    @TempDir
    Path dir;
    /**
     * Filled by the recycler in commit order; master() must run before a test reads it.
     */
    List<BoxData> msgs = new ArrayList<>();

    static P p(long id, String name) {
        P p = new P();
        p.Id = id;
        p.Name = name;
        return p;
    }

    static DB.AutoBox open(DB db) {
        db.getConfig().ensureTable("P", P.class, "Id");
        return (DB.AutoBox) db.open();
    }

    /** Opens a master that records its messages, and writes to it: 1 and 3 stay, 2 is deleted. */
    DB.AutoBox master(DB db) {
        // The callback is registered before open(), and it keeps only the message.
        db.setBoxRecycler((s, d, live) -> msgs.add(d));
        DB.AutoBox auto = open(db);
        // The insert through the AutoBox and the box commit below each produce a message; the
        // box's three actions end up together in the last one.
        assertTrue(auto.insert("P", p(1, "a"), p(2, "b")));
        Box b = auto.cube();
        assertTrue(b.bind("P").insert(p(3, "c")));
        assertTrue(b.bind("P", 1L).update(p(1, "a2")));
        assertTrue(b.bind("P", 2L).delete());
        assertEquals(CommitResult.OK, b.commit());
        b.close();
        return auto;
    }

    static void assertRows(DB.AutoBox auto) {
        List<String> rows = new ArrayList<>();
        // Each row becomes Id followed by Name, so "1a2" is Id 1 with Name a2.
        auto.select(P.class, "from P order by Id").forEach(x -> rows.add(x.Id + x.Name));
        assertEquals(List.of("1a2", "3c"), rows);
    }

    @Test
    void recyclerGetsEachCommitWithItsActions() {
        DB db = new DB((byte[]) null);
        master(db);
        List<String> acts = new ArrayList<>();
        // The actions come in the order they were made, each with its table, key and value; the
        // deleted row carries a null value, and a value may arrive either as a P or as a Map, so
        // both are read.
        for (BEntity e : msgs.get(msgs.size() - 1).getActions()) {
            acts.add(e.ActionType.Ord + " " + e.TableName + " " + e.Key + " "
                    + (e.Value == null ? null : e.Value instanceof P ? ((P) e.Value).Name : ((Map<?, ?>) e.Value).get("Name")));
        }
        assertEquals(List.of("9 P 3 c", "7 P 1 a2", "6 P 2 null"), acts);
        int before = msgs.size();
        // The box is closed without commit, and the check below expects no new message.
        Box b = db.open().cube();
        b.bind("P").insert(p(4, "d"));
        b.close();
        assertEquals(before, msgs.size(), "no message without a commit");
        db.close();
    }

    @Test
    void masterAndSlaveReplicate() {
        DB m = new DB((byte[]) null);
        master(m);
        DB s1 = new DB((byte[]) null), s2 = new DB((byte[]) null);
        DB.AutoBox a1 = open(s1), a2 = open(s2);
        // Messages are replayed in commit order, the slave form into s1 and the master form into
        // s2; both must end with the master's rows.
        for (BoxData d : msgs) {
            assertEquals(CommitResult.OK, d.slaveReplicate(a1.getDatabase()));
            assertEquals(CommitResult.OK, d.masterReplicate(a2.getDatabase()));
        }
        assertRows(a1);
        assertRows(a2);
        // all messages in one call: one box, one commit
        DB s3 = new DB((byte[]) null), s4 = new DB((byte[]) null);
        DB.AutoBox a3 = open(s3), a4 = open(s4);
        // The static forms take every message at once and apply them in a single commit.
        BoxData[] all = msgs.toArray(new BoxData[0]);
        assertEquals(CommitResult.OK, BoxData.slaveReplicate(a3.getDatabase(), all));
        assertEquals(CommitResult.OK, BoxData.masterReplicate(a4.getDatabase(), all));
        assertRows(a3);
        assertRows(a4);
        for (DB d : new DB[] { m, s1, s2, s3, s4 }) {
            d.close();
        }
    }

    @Test
    void mirrorFileOpensAsCopy() {
        // File databases are placed in the temporary folder; master 1's messages are written to
        // mirror 2, and then DB 2 opens with the master's rows.
        DB.root(dir.toString());
        DB m = new DB(1);
        master(m);
        m.close();
        Mirror mirror = Mirror.Create(2);
        mirror.write(msgs.toArray(new BoxData[0]));
        mirror.close();
        DB copy = new DB(2);
        assertRows(open(copy));
        copy.close();
    }

    @Test
    void executeEchoesOrCallsOverride() throws Exception {
        DB db = new DB((byte[]) null);
        // By default execute returns the bytes of "echo" followed by the parameter.
        assertArrayEquals("echo\1\2".getBytes(), open(db).execute(new byte[] { 1, 2 }));
        db.close();
        // The override builds a memory-stream config holding table P, and its Execute inserts a
        // row keyed by the first byte and returns that byte plus one: 5 gives 6 and a row 5 named
        // "x".
        LocalDatabaseServer server = new LocalDatabaseServer() {
            @Override
            protected DatabaseConfig BuildDatabaseConfig(long address) {
                DatabaseConfig c = new BoxMemoryStreamConfig();
                c.W.ensureTable("P", P.class, "Id");
                return c;
            }

            @Override
            protected byte[] Execute(Box box, byte[] parameter) {
                box.bind("P").insert(p(parameter[0], "x"));
                return new byte[] { (byte) (parameter[0] + 1) };
            }
        };
        AutoBox auto = new AutoBox(server.getInstance(1), 0);
        assertArrayEquals(new byte[] { 6 }, auto.execute(new byte[] { 5 }));
        assertEquals("x", auto.selectKey(P.class, "P", 5L).Name);
        server.close();
    }
}
