/*
 * Runs the query language against a table of twenty P records and checks each answer against the
 * same filter applied in Java to the inserted list. Each test gets a fresh in-memory database from
 * open(), which declares the key and two secondary indexes before opening, and close() releases it
 * afterwards. ids() is the path every query takes: it reads the rows of a typed select and also
 * checks that selectCount returns the same number. Results are compared as sets where the query
 * has no order by, and as lists where it does.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.*;
import org.junit.jupiter.api.*;
import zalsaTix.LocalServer.*;
import zalsaTix.bytecodes.*;

public class QueryTest {
    /**
     * Record type for table P; the queries name these public fields exactly as declared.
     */
    public static class P {
        public long Id;
        public String Name;
        public int Age;
        public long Score;
    }

    DB db;
    DB.AutoBox auto;
    /**
     * Records in insertion order, so all.get(6) is the row with Id 7; expect() filters this list
     * to get the reference answer.
     */
    List<P> all = new ArrayList<>();

    @BeforeEach
    void open() {
        db = new DB((byte[]) null);
        // Id is the key; Name(20) limits the indexed Name to 20 characters, and the composite
        // index shows up as P@Name#Age in the index-choice test.
        db.getConfig().ensureTable("P", P.class, "Id");
        db.getConfig().ensureIndex("P", P.class, "Age");
        db.getConfig().ensureIndex("P", P.class, "Name(20)", "Age");
        auto = (DB.AutoBox) db.open();
        // Name cycles through n1, n2, n0 (i % 3), Age through 1 to 4 and then 0 (i % 5), and Score
        // falls from 99 to 80; for example, i = 7 gives Name n1, Age 2, Score 93.
        for (int i = 1; i <= 20; i++) {
            P p = new P();
            p.Id = i;
            p.Name = "n" + i % 3;
            p.Age = i % 5;
            p.Score = 100 - i;
            all.add(p);
            assertTrue(auto.insert("P", p));
        }
    }

    @AfterEach
    void close() {
        db.close();
    }

    /**
     * Runs the query twice, once as a select and once as a count, so a mismatch between the two
     * fails under the query text.
     */
    List<Long> ids(String ql, Object... args) {
        List<Long> r = new ArrayList<>();
        auto.select(P.class, ql, args).forEach(p -> r.add(p.Id));
        assertEquals(r.size(), auto.selectCount(ql, args), ql);
        return r;
    }

    List<Long> expect(Predicate<P> f) {
        return all.stream().filter(f).map(p -> p.Id).collect(Collectors.toList());
    }

    /**
     * Drops order and duplicates, for queries whose row order is not fixed.
     */
    static <T> Set<T> set(List<T> l) {
        return new HashSet<>(l);
    }

    @Test
    void whereOrderLimitFunctionCount() {
        // each comparison, on an indexed field (range scan), a plain field, and with ? on the left
        assertEquals(set(expect(p -> p.Age == 2)), set(ids("from P where Age == ?", 2)));
        assertEquals(set(expect(p -> p.Age != 2)), set(ids("from P where Age != ?", 2)));
        assertEquals(set(expect(p -> p.Age < 2)), set(ids("from P where Age < ?", 2)));
        assertEquals(set(expect(p -> p.Age <= 2)), set(ids("from P where Age <= ?", 2)));
        assertEquals(set(expect(p -> p.Age > 2)), set(ids("from P where Age > ?", 2)));
        assertEquals(set(expect(p -> p.Age >= 2)), set(ids("from P where Age >= ?", 2)));
        assertEquals(set(expect(p -> p.Age > 2)), set(ids("from P where ? < Age", 2)));
        assertEquals(set(expect(p -> p.Age <= 2)), set(ids("from P where ? >= Age", 2)));
        // Score has no index, so these rows come from a plain scan; Score < 90 selects Ids 11 to
        // 20.
        assertEquals(set(expect(p -> p.Score < 90L)), set(ids("from P where Score < ?", 90L)));
        assertEquals(set(expect(p -> p.Score >= 90L)), set(ids("from P where Score >= ?", 90L)));
        // a number argument of another type compares by value, on a key range and on a plain field
        assertEquals(List.of(2L), ids("from P where Id == ?", 2));
        assertEquals(set(expect(p -> p.Age > 2)), set(ids("from P where Age > ?", 2L)));
        // A double bound also works: Score < 89.5 keeps 89 and drops 90, the same rows as Score <
        // 90.
        assertEquals(set(expect(p -> p.Score < 90L)), set(ids("from P where Score < ?", 89.5)));
        // & binds tighter than |; parentheses regroup
        assertEquals(set(expect(p -> p.Name.equals("n1") || p.Name.equals("n2") && p.Age > 2)),
                set(ids("from P where Name == ? | Name == ? & Age > ?", "n1", "n2", 2)));
        assertEquals(set(expect(p -> (p.Name.equals("n1") || p.Name.equals("n2")) && p.Age > 2)),
                set(ids("from P where (Name == ? | Name == ?) & Age > ?", "n1", "n2", 2)));
        // order by several fields, ascending and desc
        List<Long> sorted = all.stream().sorted(Comparator.comparing((P p) -> p.Name).reversed()
                .thenComparing(p -> p.Age).thenComparing(p -> -p.Id)).map(p -> p.Id)
                .collect(Collectors.toList());
        // The reference order is Name descending (n2, n1, n0), then Age ascending, then Id
        // descending through the negated Id.
        assertEquals(sorted, ids("from P order by Name desc, Age, Id desc"));
        // A count of -1 returns every row from the offset, here all 20.
        assertEquals(sorted, ids("from P order by Name desc, Age, Id desc limit 0,-1"));
        // limit 3,5 skips three rows and returns the next five, so it matches subList(3, 8).
        assertEquals(sorted.subList(3, 8), ids("from P order by Name desc, Age, Id desc limit 3,5"));
        // An offset past the 20 rows gives an empty list rather than an error.
        assertEquals(List.of(), ids("from P order by Name desc, Age, Id desc limit 25,2"));
        assertEquals(sorted.subList(2, 4), ids("from P order by Name desc, Age, Id desc limit ?,?", 2L, 2L));
        // function term receives the listed fields; its object is the next ? argument
        FunctionBase fn = new FunctionBase() {
            @Override
            public Object execute(int len, Object[] params) {
                // Age reaches the function as an Integer, hence the cast; the result is true only
                // for Name n2 with Age above 1.
                return len == 2 && params[0].equals("n2") && (Integer) params[1] > 1;
            }
        };
        // Trace: n2 rows are Ids 2, 5, 8, 11, 14, 17, 20; Age above 1 keeps 2, 8, 14, 17; Id > 4
        // leaves 8, 14, 17.
        assertEquals(set(expect(p -> p.Id > 4 && p.Name.equals("n2") && p.Age > 1)),
                set(ids("from P where Id > ? & [Name,Age]", 4L, fn)));
        // untyped select gives Locals with the record's fields
        Local l = auto.select("from P where Id == ?", 7L).iterator().next();
        assertEquals(all.get(6).Name, l.get("Name"));
        assertEquals(all.get(6).Age, l.get("Age"));
    }

    @Test
    void indexChoiceAndSameRowsAsScan() {
        // GetIndexName reports the index the planner would use for a query text; the box must be
        // closed, hence the finally.
        LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) auto.cube();
        try {
            assertEquals("P@Age", box.GetIndexName("from P where Age >= ? & Age < ?"));
            assertEquals("P@Age", box.GetIndexName("from P where ? > Age"));
            // The order of terms does not matter: an equality on Name plus a condition on Age
            // picks the composite index.
            assertEquals("P@Name#Age", box.GetIndexName("from P where Age > ? & Name == ?"));
            assertEquals("P@Name#Age", box.GetIndexName("from P where Name == ?"));
            // An |, a condition on an unindexed field, or an order by with no where all fall back
            // to the primary index P@Id.
            assertEquals("P@Id", box.GetIndexName("from P where Age == ? | Name == ?"));
            assertEquals("P@Id", box.GetIndexName("from P where Score == ?"));
            assertEquals("P@Id", box.GetIndexName("from P order by Age"));
        } finally {
            box.close();
        }
        // the index result equals a scan of the primary index (a | with a false branch)
        String[] conds = { "Age >= ? & Age < ?", "Name == ? & Age > ?", "Name == ? & Age <= ?",
            "Name == ?", "Name >= ? & Name < ?", "Name > ? & Age == ?" };
        Object[][] args = { { 2, 5 }, { "n2", 1 }, { "n2", 5 }, { "n1" }, { "n0", "n2" }, { "n0", 2 } };
        // Each condition is run once on its own and once joined by | to Id == -1, which no row
        // satisfies, so that second run goes through the primary index as the checks above show.
        for (int i = 0; i < conds.length; i++) {
            List<Object> a = new ArrayList<>(Arrays.asList(args[i]));
            List<Long> viaIndex = ids("from P where " + conds[i], a.toArray());
            // The -1 goes last because its ? is the last one in the widened query.
            a.add(-1L);
            List<Long> scan = ids("from P where (" + conds[i] + ") | Id == ?", a.toArray());
            // Requiring a non-empty scan keeps the set comparison from passing on two empty
            // results.
            assertFalse(scan.isEmpty(), conds[i]);
            assertEquals(set(scan), set(viaIndex), conds[i]);
        }
    }

    @Test
    void markersAndErrors() {
        List<Long> plain = ids("from P where Age > ?", 2);
        List<Long> warmed = new ArrayList<>();
        // A leading * returns the same rows in the same order as the plain query.
        auto.select(P.class, "*from P where Age > ?", 2).forEach(p -> warmed.add(p.Id));
        assertEquals(plain, warmed);
        // ! in front, either alone or together with * in either order, makes the returned Locals
        // reject put.
        for (String q : new String[] { "!from P", "*!from P", "!*from P" }) {
            Local ro = auto.select(q).iterator().next();
            assertThrows(Fault.Error.class, () -> ro.put("Age", 1), q);
        }
        // With * alone, the Local accepts put and returns the new value from get.
        Local rw = auto.select("*from P").iterator().next();
        rw.put("Age", 1);
        assertEquals(1, rw.get("Age"));

        // Each text is malformed or incomplete, and the last is well formed but ids(q) gives it no
        // argument for its ?; each failure message must contain the syntax hint.
        for (String q : new String[] { "from", "P where Age == ?", "from P where", "from P where Age ?",
            "from P where Age == ? Id", "from P order Age", "from P where (Age == ?", "from P limit 1",
            "from P where Age == ? #", "from P where Age == ?" }) {
            Fault.Error e = assertThrows(Fault.Error.class, () -> ids(q), q);
            assertTrue(e.getMessage().contains("#from <table>"), q + ": " + e.getMessage());
        }
        // An unknown table fails with a different message that names the table.
        Fault.Error e = assertThrows(Fault.Error.class, () -> ids("from Q"));
        assertTrue(e.getMessage().contains("CannotFindTable Q"), e.getMessage());
    }

    @Test
    void introspection() {
        LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) auto.cube();
        try {
            // The dump is checked only for fragments: the fields used, the argument index, the
            // chosen index and two bracketed values.
            String dump = box.GetExpression("from P where Name == ? order by Age desc limit 1,2");
            for (String s : new String[] { "[Name]", "[Age]", "[0]", "[ P@Name#Age ]", "[ false ]", "[ 2 ]" }) {
                assertTrue(dump.contains(s), dump);
            }
            // GetSchemas maps each table name to a map holding TableName and a list of Indexes,
            // each with IndexName, IsKey and a list of Columns.
            Map<String, Object> t = (Map<String, Object>) box.GetSchemas().get("P");
            assertEquals("P", t.get("TableName"));
            Map<String, Object> idx = new HashMap<>();
            for (Object o : (List<?>) t.get("Indexes")) {
                Map<String, Object> m = (Map<String, Object>) o;
                List<String> cols = new ArrayList<>();
                for (Object c : (List<?>) m.get("Columns")) {
                    cols.add((String) ((Map<?, ?>) c).get("Name"));
                }
                // Each index is recorded as its column names followed by its IsKey flag.
                idx.put((String) m.get("IndexName"), cols + " " + m.get("IsKey"));
            }
            // Only the primary index P@Id is marked as a key.
            assertEquals(Map.of("P@Id", "[Id] true", "P@Age", "[Age] false", "P@Name#Age", "[Name, Age] false"), idx);
        } finally {
            box.close();
        }
    }
}
