/*
 * Drives the engine through DB and AutoBox end to end. Covers byte-array and file databases, key
 * rules for single and composite keys, and Box units that commit together or are dropped on close.
 * Also covers commit rejections, id counters, update-increment stamps, schema upgrades, defragment
 * copies, and blocks and field fetches through raw BEntity actions. Helpers configure table T
 * keyed by Id before open, because every schema call here precedes the open it applies to. File
 * tests point DB.root at the per-test temp directory and pick distinct database numbers, so
 * reopening a number finds the same files.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalsaTix.LocalServer.*;
import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.BoxDefragment;

public class EngineTest {
    @TempDir
    Path dir;

    public static class Item {
        public long Id;
        public String Name;
        public long Ver;

        public Item() {
        }

        Item(long id, String name) {
            Id = id;
            Name = name;
        }
    }

    public static class Pair {
        public String A;
        public int B;
        public String V;
    }

    /**
     * Returns the same db so configuration and open can be chained.
     */
    static DB table(DB db) {
        db.getConfig().ensureTable("T", Item.class, "Id");
        return db;
    }

    /**
     * Adds a unique index on Name(20) and opens; later inserts that repeat a Name fail on commit.
     */
    static DB.AutoBox unique(DB db) {
        db.getConfig().ensureIndex("T", Item.class, true, "Name(20)");
        return db.open();
    }

    /**
     * Joins Id and Name, so row 1 named "a" becomes "1a"; the TreeSet makes comparisons
     * order-free.
     */
    static Set<String> names(Iterable<Item> items) {
        Set<String> s = new TreeSet<>();
        items.forEach(i -> s.add(i.Id + i.Name));
        return s;
    }

    static Set<String> all(DB.AutoBox a) {
        return names(a.select(Item.class, "from T"));
    }

    @Test
    void memoryBytesOpenAsCopy() {
        DB db = table(new DB((byte[]) null));
        DB.AutoBox a = db.open();
        assertTrue(a.insert("T", new Item(1, "a"), new Item(2, "b")));
        assertTrue(a.update("T", 2L, new Item(2, "c")));
        byte[] bytes = db.GetBuffer();
        // The snapshot opens both from the byte array and from a stream; each copy holds the
        // updated row 2 ("2c").
        for (DB copy : new DB[] {new DB(bytes), new DB(new ByteArrayInputStream(bytes))}) {
            DB.AutoBox b = table(copy).open();
            assertEquals(Set.of("1a", "2c"), all(b));
            assertTrue(b.insert("T", new Item(3, "d")));
            copy.close();
        }
        // Inserts into the copies leave the original without row 3.
        assertEquals(Set.of("1a", "2c"), all(a));
        db.close();
    }

    @Test
    void fileKeepsRowsAndIndexes() {
        DB.root(dir.toString());
        DB db = table(new DB());
        db.getConfig().ensureIndex("T", Item.class, "Name(20)");
        DB.AutoBox a = db.open();
        // Opening a file database with no number creates db1.ibx in the root, which is why the
        // reopen below uses number 1.
        assertTrue(new File(dir.toFile(), "db1.ibx").length() > 0);
        a.insert("T", new Item(1, "x"), new Item(2, "y"));
        a.delete("T", 1L);
        db.close();
        // The reopen calls no ensureTable, yet the table and its Name index still answer.
        DB again = new DB(1);
        DB.AutoBox b = again.open();
        assertEquals(Set.of("2y"), all(b));
        assertEquals(1, b.selectCount("from T where Name==?", "y"));
        again.close();
    }

    @Test
    void keyWriteRules() {
        DB db = table(new DB((byte[]) null));
        db.getConfig().ensureTable("P", Pair.class, "A(10)", "B");
        DB.AutoBox a = db.open();
        assertTrue(a.insert("T", new Item(1, "a")));
        // The second item repeats key 1, and item 2 is then absent, so a multi-row insert is all
        // or nothing.
        assertFalse(a.insert("T", new Item(2, "b"), new Item(1, "z")));
        assertNull(a.selectKey(Item.class, "T", 2L));
        assertFalse(a.update("T", 9L, new Item(9, "u")));
        assertFalse(a.delete("T", 9L));
        // replace updates the existing key 1 and inserts the new key 3.
        assertTrue(a.replace("T", new Item(1, "r"), new Item(3, "n")));
        assertEquals("r", a.selectKey(Item.class, "T", 1L).Name);
        Local l = a.selectKey("T", 3L);
        assertEquals("n", l.get("Name"));
        Item rec = new Item(3, "own");
        // With no key argument, update takes the key from the record's Id.
        assertTrue(a.update("T", rec));
        assertEquals("own", a.selectKey(Item.class, "T", rec).Name);
        assertTrue(a.delete("T", 1L));
        assertEquals(Set.of("3own"), all(a));

        Pair p = new Pair();
        p.A = "k";
        p.B = 1;
        p.V = "one";
        assertTrue(a.insert("P", p));
        p.B = 2;
        p.V = "two";
        // The same object inserts twice because B changed, giving two composite keys ("k",1) and
        // ("k",2).
        assertTrue(a.insert("P", p));
        assertEquals("one", a.selectKey(Pair.class, "P", "k", 1).V);
        p.V = "two2";
        // A composite key is passed as an Object[] in column order.
        assertTrue(a.update("P", new Object[] {"k", 2}, p));
        assertFalse(a.delete("P", "k", 3));
        assertTrue(a.delete("P", "k", 1));
        assertNull(a.selectKey("P", "k", 1));
        assertEquals("two2", a.selectKey("P", "k", 2).get("V"));
        p.V = "own";
        assertTrue(a.update("P", p));
        assertEquals("own", a.selectKey(Pair.class, "P", p).V);
        assertTrue(a.delete("P", p));
        assertNull(a.selectKey("P", "k", 2));
        db.close();
    }

    @Test
    void boxCommitsTogetherOrNothing() {
        DB db = table(new DB((byte[]) null));
        DB.AutoBox a = db.open();
        a.insert("T", new Item(1, "a"));
        Box box = a.cube();
        assertTrue(box.bind("T").insert(new Item(2, "b")));
        // Within one box the key-2 insert already counts, so a second insert of it fails at once.
        assertFalse(box.bind("T").insert(new Item(2, "again")));
        assertTrue(box.bind("T", 1L).update(new Item(1, "a2")));
        assertTrue(box.bind("T", 2L).delete());
        // After the box deleted row 2, updating it in the same box fails.
        assertFalse(box.bind("T", 2L).update(new Item(2, "gone")));
        assertTrue(box.bind("T").insert(new Item(3, "c")));
        // Uncommitted box changes stay invisible outside the box.
        assertEquals(Set.of("1a"), all(a));
        // Reads through the box still see row 1 as "a", not its own pending update.
        assertEquals("a", box.bind("T", 1L).select(Item.class).Name);
        assertEquals(CommitResult.OK, box.commit());
        box.close();
        assertEquals(Set.of("1a2", "3c"), all(a));

        box = a.cube();
        box.bind("T").insert(new Item(4, "d"));
        box.bind("T", 1L).delete();
        box.newId(0, 1);
        // Closing without commit discards the insert, the delete and the id request.
        box.close();
        assertEquals(Set.of("1a2", "3c"), all(a));
        db.close();
    }

    @Test
    void commitRejections() {
        DB db = table(new DB((byte[]) null));
        DB.AutoBox a = unique(db);
        a.insert("T", new Item(1, "a"), new Item(2, "b"));

        Box x = a.cube(), y = a.cube();
        x.bind("T", 1L).update(new Item(1, "x"));
        y.bind("T", 1L).update(new Item(1, "y"));
        assertEquals(CommitResult.OK, x.commit());
        CommitResult r = y.commit();
        // Both boxes changed row 1; the first commit wins and the second gets Conflict, whose
        // Assert throws.
        assertEquals(CommitResult.Conflict, r);
        assertThrows(CommitExpection.class, r::Assert);
        x.close();
        y.close();

        x = a.cube();
        y = a.cube();
        x.bind("T", 2L).delete();
        // Row 2 changes outside the box after the box read it for deletion, so the box's commit
        // conflicts.
        a.update("T", 2L, new Item(2, "b2"));
        assertEquals(CommitResult.Conflict, x.commit());
        x.close();

        x = a.cube();
        x.bind("T").insert(new Item(5, "p"));
        y.bind("T").insert(new Item(5, "q"));
        assertEquals(CommitResult.OK, x.commit());
        r = y.commit();
        // Both boxes inserted key 5; the later commit gets Duplicate and row 5 keeps "p".
        assertEquals(CommitResult.Duplicate, r);
        assertThrows(CommitExpection.class, r::Assert);
        x.close();
        y.close();
        assertEquals("p", a.selectKey(Item.class, "T", 5L).Name);

        x = a.cube();
        x.bind("T").insert(new Item(6, "x"));
        r = x.commit();
        // Row 1 is named "x" since the first commit above, so the unique Name index rejects a
        // second "x".
        assertEquals(CommitResult.IndexConstraint, r);
        assertThrows(CommitExpection.class, r::Assert);
        x.close();
        x = a.cube();
        x.bind("T").insert(new Item(6, "s"));
        x.bind("T").insert(new Item(7, "s"));
        // Two names repeated inside one box are also rejected, and no part of the box is kept.
        assertEquals(CommitResult.IndexConstraint, x.commit());
        x.close();
        assertNull(a.selectKey("T", 6L));

        // Row 1 takes "b2" from row 2 while row 2 takes "x" from row 1; the commit succeeds, so
        // the unique check judges the final names.
        x = a.cube();
        x.bind("T", 1L).update(new Item(1, "b2"));
        x.bind("T", 2L).update(new Item(2, "x"));
        assertEquals(CommitResult.OK, x.commit());
        x.close();
        assertEquals(Set.of("1b2", "2x", "5p"), all(a));
        db.close();
    }

    @Test
    void failedInsertLeavesRecordUntouched() {
        DB db = table(new DB((byte[]) null));
        DB.AutoBox a = unique(db);
        a.insert("T", new Item(1, "a"));
        // In the second pass row 1 is changed outside the box before commit; the box's failed
        // insert of key 1 must not make it conflict.
        for (boolean meanwhile : new boolean[] {false, true}) {
            Box x = a.cube();
            assertFalse(x.bind("T").insert(new Item(1, "z")));
            long id = meanwhile ? 3 : 2;
            assertTrue(x.bind("T").insert(new Item(id, "n" + id)));
            if (meanwhile) {
                assertTrue(a.update("T", 1L, new Item(1, "a2")));
            }
            assertEquals(CommitResult.OK, x.commit());
            x.close();
            assertEquals("n" + id, a.selectKey(Item.class, "T", id).Name);
        }
        db.close();
    }

    @Test
    void idsRiseAndSurviveReopen() {
        DB.root(dir.toString());
        DB db = table(new DB(3));
        DB.AutoBox a = db.open();
        long first = a.newId(1);
        assertEquals(first + 1, a.newId(1));
        // newId(1, 5) advances counter 1 by five and returns the new value: first+1 plus 5 is
        // first+6.
        assertEquals(first + 6, a.newId(1, 5));
        // A step of 0 reads the counter without moving it.
        assertEquals(first + 6, a.newId(1, 0));
        // id(2) uses its own counter and leaves counter 1 at first+6.
        int other = a.id(2);
        assertEquals(other + 1, a.id(2));
        assertEquals(first + 6, a.newId(1, 0));
        db.close();
        DB again = new DB(3);
        DB.AutoBox b = again.open();
        // Counters continue after reopen: first+6 becomes first+7, and other+1 becomes other+2.
        assertEquals(first + 7, b.newId(1));
        assertEquals(other + 2, b.id(2));
        again.close();
    }

    static DB vers(DB db) {
        // Ver is stamped with a rising number on each committed insert and update.
        db.getConfig().ensureUpdateIncrementIndex("T", Item.class, "Ver");
        return db;
    }

    @Test
    void updateIncrementStamps() {
        DB.root(dir.toString());
        DB db = vers(table(new DB(4)));
        DB.AutoBox a = db.open();
        Box x = a.cube(), y = a.cube();
        x.bind("T").insert(new Item(1, "a"));
        y.bind("T").insert(new Item(2, "b"));
        // y commits first, so row 2 gets the smaller stamp: stamps follow commit order, not insert
        // order.
        y.commit();
        x.commit();
        x.close();
        y.close();
        long v1 = a.selectKey(Item.class, "T", 1L).Ver, v2 = a.selectKey(Item.class, "T", 2L).Ver;
        assertTrue(v1 > v2 && v2 > 0);
        a.update("T", 2L, new Item(2, "b2"));
        long v3 = a.selectKey(Item.class, "T", 2L).Ver;
        assertTrue(v3 > v1);
        // Only row 2 was written after v1, so only it has Ver above v1.
        assertEquals(Set.of("2b2"), names(a.select(Item.class, "from T where Ver>?", v1)));
        db.close();
        DB again = vers(table(new DB(4)));
        DB.AutoBox b = again.open();
        b.insert("T", new Item(3, "c"));
        // The stamp counter continues after reopen, so a new insert gets Ver above v3.
        assertTrue(b.selectKey(Item.class, "T", 3L).Ver > v3);
        assertEquals(Set.of("3c"), names(b.select(Item.class, "from T where Ver>?", v3)));
        again.close();
    }

    @Test
    void schemaUpgradeThroughFrag() {
        DB.root(dir.toString());
        DB db = table(new DB(5));
        DB.AutoBox a = db.open();
        a.insert("T", new Item(1, "s"), new Item(2, "s"), new Item(3, "t"));
        a.newId(0, 4);
        db.close();

        DB up = table(new DB(5));
        // Reopening with a new Name index builds it over the three stored rows.
        up.getConfig().ensureIndex("T", Item.class, "Name(20)");
        DB.AutoBox b = up.open();
        assertEquals(Set.of("1s", "2s", "3t"), all(b));
        assertEquals(Set.of("1s", "2s"), names(b.select(Item.class, "from T where Name==?", "s")));
        // newId(0, 4) left counter 0 at 4, so the next id after the upgrade is 5.
        assertEquals(5, b.newId(0));
        // After the upgrade the .frag file is empty or absent.
        assertEquals(0, new File(dir.toFile(), "db5.ibx.frag").length());
        up.close();

        DB bad = table(new DB(5));
        // A unique Name index cannot hold the two rows named "s", so the upgrade throws
        // UpdateException.
        assertThrows(UpdateException.class, () -> unique(bad));
        // After the failed upgrade the database still opens, with its three rows intact.
        DB.AutoBox c = bad.open();
        assertEquals(Set.of("1s", "2s", "3t"), all(c));
        bad.close();
    }

    @Test
    void upgradeOverRepeatingKeyFails() {
        DB.root(dir.toString());
        DB db = table(new DB(8));
        db.open().insert("T", new Item(1, "s"), new Item(2, "s"), new Item(3, "t"));
        db.close();
        DB rekeyed = new DB(8);
        rekeyed.getConfig().ensureTable("T", Item.class, "Name(20)");
        // Rekeying T by Name fails because "s" repeats, and the next open still finds all rows.
        assertThrows(UpdateException.class, rekeyed::open);
        assertEquals(Set.of("1s", "2s", "3t"), all(rekeyed.open()));
        assertEquals(0, new File(dir.toFile(), "db8.ibx.frag").length());
        rekeyed.close();
    }

    @Test
    void defragmentCopy() {
        DB.root(dir.toString());
        DB db = table(new DB(6));
        DB.AutoBox a = db.open();
        a.insert("T", new Item(1, "a"), new Item(2, "b"), new Item(3, "c"));
        a.update("T", 1L, new Item(1, "a2"));
        a.delete("T", 3L);
        long id = a.newId(9, 4);
        Box x = a.cube();
        UUID block = (UUID) act(x, ActionType.InsertBlock, null, null, "kept");
        x.commit();
        x.close();
        LocalDatabaseServer.LocalDatabase ldb = (LocalDatabaseServer.LocalDatabase) a.getDatabase();
        // Copying to number 0 returns false; copying to 7 succeeds once, and a second copy to 7
        // returns false.
        assertFalse(BoxDefragment.copy(ldb, 0));
        assertTrue(BoxDefragment.copy(ldb, 7));
        assertFalse(BoxDefragment.copy(ldb, 7));
        db.close();
        DB copy = table(new DB(7));
        DB.AutoBox b = copy.open();
        assertEquals(Set.of("1a2", "2b"), all(b));
        // The copy carries counter 9 on from its last value.
        assertEquals(id + 1, b.newId(9));
        // Key 3 was deleted in the source and can be inserted again in the copy.
        assertTrue(b.insert("T", new Item(3, "c")));
        Box y = b.cube();
        // Blocks committed in the source are present in the copy.
        assertEquals("kept", act(y, ActionType.GetBlock, null, block, String.class));
        y.close();
        copy.close();
    }

    @Test
    void stampsInCopyStayAboveSource() {
        DB.root(dir.toString());
        DB db = vers(table(new DB(9)));
        DB.AutoBox a = db.open();
        a.insert("T", new Item(1, "a"), new Item(2, "b"));
        long last = a.selectKey(Item.class, "T", 2L).Ver;
        a.delete("T", 2L);
        assertTrue(BoxDefragment.copy((LocalDatabaseServer.LocalDatabase) a.getDatabase(), 10));
        db.close();
        for (int i = 0; i < 2; i++) {
            DB copy = vers(table(new DB(10)));
            DB.AutoBox b = copy.open();
            b.update("T", 1L, new Item(1, "a" + i));
            // Each update in the copy gets a stamp above the source's last one, even that of the
            // deleted row 2, across two reopenings.
            assertTrue(b.selectKey(Item.class, "T", 1L).Ver > last + i);
            copy.close();
        }
    }

    /**
     * Runs one raw action through Box.Action; the meaning of key and value depends on the action
     * type.
     */
    static Object act(Box box, ActionType t, String table, Object key, Object value) {
        BEntity e = new BEntity();
        e.ActionType = t;
        e.TableName = table;
        e.Key = key;
        e.Value = value;
        return box.Action(e);
    }

    @Test
    void blocksAndFetchFields() {
        DB db = table(new DB((byte[]) null));
        DB.AutoBox a = db.open();
        a.insert("T", new Item(1, "a"), new Item(2, "b"), new Item(3, "c"));
        Box x = a.cube(), y = a.cube();
        // InsertBlock returns the new block's UUID.
        UUID s = (UUID) act(x, ActionType.InsertBlock, null, null, "first");
        UUID l = (UUID) act(x, ActionType.InsertBlock, null, null, new Object[] {"p"});
        // The inserting box can read its own uncommitted block.
        assertEquals("first", act(x, ActionType.GetBlock, null, s, String.class));
        // Another box sees nothing until the commit, then sees the value.
        assertNull(act(y, ActionType.LoadBlock, null, s, null));
        assertEquals(CommitResult.OK, x.commit());
        x.close();
        assertEquals("first", act(y, ActionType.LoadBlock, null, s, null));

        x = a.cube();
        act(x, ActionType.UpdateBlock, null, s, "second");
        act(x, ActionType.MergeBlock, null, l, new Object[] {"q", "r"});
        // Closing without commit drops both the update and the merge.
        x.close();
        assertEquals("first", act(y, ActionType.GetBlock, null, s, String.class));
        x = a.cube();
        act(x, ActionType.UpdateBlock, null, s, "second");
        act(x, ActionType.MergeBlock, null, l, new Object[] {"q", "r"});
        x.commit();
        x.close();
        assertEquals("second", act(y, ActionType.GetBlock, null, s, String.class));
        // MergeBlock appended "q" and "r" to the stored "p".
        assertArrayEquals(new Object[] {"p", "q", "r"}, (Object[]) act(y, ActionType.LoadBlock, null, l, null));

        // A copy opened from the buffer keeps the committed block.
        DB.AutoBox b = table(new DB(db.GetBuffer())).open();
        Box z = b.cube();
        assertEquals("second", act(z, ActionType.LoadBlock, null, s, null));
        z.close();

        @SuppressWarnings("unchecked")
        Iterable<Local> rows = (Iterable<Local>) act(y, ActionType.FetchFields, "T", 2, new String[] {"Name"});
        List<Local> got = new ArrayList<>();
        rows.forEach(got::add);
        assertEquals(2, got.size());
        for (Local r : got) {
            assertEquals(Set.of("Name"), r.keySet());
        }
        y.close();
        db.close();
    }
}
