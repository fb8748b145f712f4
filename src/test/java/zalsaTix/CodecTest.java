/*
 * Round-trips records through the ByteTool conversions and checks that index keys order query
 * results. recordsRoundTripThroughTheCodec turns a bean into a name-to-value map, then sends the
 * bean, the map, a Local and an object array to bytes and back. Each result is compared with the
 * name-sorted flattening of the first map. indexKeysOrderRows inserts seven rows and checks the
 * row order of two queries.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.*;
import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.*;

public class CodecTest {
    /**
     * One public field for each primitive type, its boxed class and each reference type the value
     * kinds cover, so one record covers every kind.
     */
    public static class All {
        public String s;
        public int i;
        public Integer bi;
        public long l;
        public Long bl;
        public short sh;
        public Short bsh;
        public byte b;
        public Byte bb;
        public char c;
        public Character bc;
        public boolean z;
        public Boolean bz;
        public float f;
        public Float bf;
        public double d;
        public Double bd;
        public Date date;
        public UUID id;
        public BigDecimal dec;
        public BigInteger big;
        public byte[] bytes;
    }

    /**
     * Edge values: Long.MIN_VALUE and MAX_VALUE, negative zero, non-ASCII text and char, a
     * negative BigDecimal with scale 3, -10^30 (beyond long range), and a byte array holding 0, -1
     * and 127.
     */
    static All full() {
        All a = new All();
        a.s = "h\u00e9llo";
        a.i = -7;
        a.bi = 7;
        a.l = Long.MIN_VALUE;
        a.bl = Long.MAX_VALUE;
        a.sh = -2;
        a.bsh = 2;
        a.b = -1;
        a.bb = 1;
        a.c = '\u00e9';
        a.bc = 'c';
        a.z = true;
        a.bz = false;
        a.f = 1.5f;
        a.bf = -1.5f;
        a.d = Math.PI;
        a.bd = -0.0;
        a.date = new Date(123456789L);
        a.id = UUID.randomUUID();
        a.dec = new BigDecimal("-12.345");
        a.big = BigInteger.TEN.pow(30).negate();
        a.bytes = new byte[] {0, -1, 127};
        return a;
    }

    /** Names and values in name order, so that byte arrays compare by content. */
    static Object[] flat(Map<String, Object> m) {
        List<Object> r = new ArrayList<>();
        new TreeMap<>(m).forEach((k, v) -> {
            r.add(k);
            r.add(v);
        });
        return r.toArray();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordsRoundTripThroughTheCodec() {
        // The second pass uses a default All, so null boxed and reference fields and zero
        // primitives are round-tripped too.
        for (All a : new All[] {full(), new All()}) {
            HashMap<String, Object> m = BoxSystem.TypeConvert.map(a);
            // 22 fields give 22 entries, so the map neither drops nor adds a field.
            assertEquals(All.class.getFields().length, m.size());
            assertArrayEquals(new Object[] {a.s, a.l, a.bl, a.bytes}, new Object[] {m.get("s"), m.get("l"),
                    ByteTool.BGetValue(m, "bl"), m.get("bytes")});
            // A field the map lacks gives the FNoneObject.Value sentinel, not null.
            assertSame(FNoneObject.Value, ByteTool.BGetValue(m, "none"));
            Object[] want = flat(m);
            All bean = ByteTool.ObjectConvert(All.class, ByteTool.ObjectConvert(a));
            assertArrayEquals(want, flat(BoxSystem.TypeConvert.map(bean)));
            assertArrayEquals(want, flat(ByteTool.ObjectConvert(HashMap.class, ByteTool.ObjectConvert(m))));
            Local local = ByteTool.ObjectConvert(Local.class, ByteTool.ObjectConvert(new Local(m)));
            assertArrayEquals(want, flat(local));
            // The array nests the flattened array, a bean and a null element, so nesting, records
            // and null are covered in one pass.
            Object[] back = ByteTool.ArrayConvert(ByteTool.ArrayConvert(new Object[] {want, a, null}));
            assertArrayEquals(want, (Object[]) back[0]);
            assertArrayEquals(want, flat((Map<String, Object>) back[1]));
            assertNull(back[2]);
        }
    }

    public static class Row {
        public long Id;
        public String A;
        public int B;
    }

    static Row row(long id, String a, int b) {
        Row r = new Row();
        r.Id = id;
        r.A = a;
        r.B = b;
        return r;
    }

    static List<Long> ids(Iterable<Row> rows) {
        List<Long> r = new ArrayList<>();
        rows.forEach(x -> r.add(x.Id));
        return r;
    }

    @Test
    public void indexKeysOrderRows() {
        DB db = new DB((byte[]) null);
        // Table R is keyed by Id, with one index on A(4) then B and one on B alone.
        db.getConfig().ensureTable("R", Row.class, "Id").ensureIndex("R", Row.class, "A(4)", "B")
                .ensureIndex("R", Row.class, "B");
        DB.AutoBox auto = db.open();
        String[] as = {"x", "x", "x", "w", "x", "y", "xx"};
        int[] bs = {5, -3, 9, 2, 7, 3, 6};
        for (int i = 0; i < as.length; i++) {
            assertTrue(auto.insert("R", row(i + 1, as[i], bs[i])));
        }
        // A=="x" with B>=2 keeps ids 1 (B 5), 5 (B 7) and 3 (B 9), in B order; id 2 has B -3 and
        // id 7 has "xx".
        assertEquals(List.of(1L, 5L, 3L), ids(auto.select(Row.class, "from R where A == ? & B >= ?", "x", 2)));
        // B values per id are 1:5, 2:-3, 3:9, 4:2, 5:7, 6:3, 7:6; those >= 2 in B order give ids
        // 4, 6, 1, 7, 5, 3.
        assertEquals(List.of(4L, 6L, 1L, 7L, 5L, 3L), ids(auto.select(Row.class, "from R where B >= ?", 2)));

        db.close();
    }
}
