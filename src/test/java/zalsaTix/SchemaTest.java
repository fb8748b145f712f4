/*
 * Checks how table and index declarations turn into schema, for both class and map prototypes, and
 * that each declaration rule fails with a Fault.Error carrying its ErrorMessage text. err()
 * captures a thrown message, and msg() formats the expected text through the same MessageFormat,
 * so the two compare exactly. indexes() flattens GetSchemas output into one string per index, so a
 * whole table's indexes compare as a list.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import zalsaTix.LocalServer.*;
import zalsaTix.bytecodes.ErrorMessage;
import zalsaTix.bytecodes.Fault;

public class SchemaTest {
    public static class Item {
        public long Id;
        public String Name;
        public int Count;
        public Long Boxed;
        public long Ver;
        public byte[] Data;
    }

    static String err(Executable call) {
        // Fails the test unless the call throws Fault.Error, and returns that error's message.
        return assertThrows(Fault.Error.class, call).getMessage();
    }

    static String msg(ErrorMessage m, Object arg) {
        // Builds the expected text; a null or empty argument gives the bare message, which the
        // contract check below uses as a prefix.
        return BoxSystem.performance.MessageFormat(m.toString(), arg);
    }

    /** Each index as "name isKey isUnique column:type:length...". */
    @SuppressWarnings("unchecked")
    static List<String> indexes(Map<String, Object> schemas, String table) {
        List<String> r = new ArrayList<>();
        for (Object o : (List<Object>) ((Map<String, Object>) schemas.get(table)).get("Indexes")) {
            Map<String, Object> i = (Map<String, Object>) o;
            String s = i.get("IndexName") + " " + i.get("IsKey") + " " + i.get("IsUnique");
            for (Object c : (List<Object>) i.get("Columns")) {
                Map<String, Object> m = (Map<String, Object>) c;
                // Each column adds name, type name and length, in index order.
                s += " " + m.get("Name") + ":" + m.get("Type") + ":" + m.get("Length");
            }
            r.add(s);
        }
        return r;
    }

    @Test
    public void tablesFromClassAndMapPrototypes() {
        DB db = new DB((byte[]) null);
        HashMap<String, Object> proto = new HashMap<>();
        proto.put("Key", 0L);
        proto.put("Title", "");
        // The calls chain on the config; the true makes Item@Name unique, and the index name drops
        // the length in brackets.
        db.getConfig().ensureTable("Item", Item.class, "Id")
                .ensureIndex("Item", Item.class, true, "Name(20)")
                .ensureIndex("Item", Item.class, "Count", "Name(12)")
                .ensureUpdateIncrementIndex("Item", Item.class, "Ver")
                .ensureTable("Doc", proto, "Key").ensureIndex("Doc", proto, "Title(16)");
        DB.AutoBox auto = db.open();
        LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) auto.cube();
        Map<String, Object> s = box.GetSchemas();
        box.close();
        // The key index is both key and unique; lengths are 8 for long, 4 for int, and the
        // declared length for String, so Name shows 20 and 12 in the two indexes.
        assertEquals(List.of("Item@Id true true Id:long:8", "Item@Name false true Name:String:20",
                "Item@Count#Name false false Count:int:4 Name:String:12",
                "Item@Ver false false Ver:long:8"), indexes(s, "Item"));
        assertEquals(List.of("Doc@Key true true Key:long:8", "Doc@Title false false Title:String:16"),
                indexes(s, "Doc"));

        Item it = new Item();
        it.Id = 1;
        it.Name = "a";
        assertTrue(auto.insert("Item", it));
        assertEquals("a", auto.selectKey(Item.class, "Item", 1L).Name);
        // Map records are built from key-value pairs; selectKey without a class returns a row read
        // with get.
        assertTrue(auto.insert("Doc", BoxSystem.TypeConvert.map("Key", 2L, "Title", "t")));
        assertEquals("t", auto.selectKey("Doc", 2L).get("Title"));
        db.close();
    }

    @Test
    public void eachRuleRaisesItsError() {
        DatabaseConfig.Config c = new DB((byte[]) null).getConfig();
        c.ensureTable("Item", Item.class, "Id");
        // A 32-character name is accepted and one of 33 is refused.
        String n32 = "T".repeat(32);
        c.ensureTable(n32, Item.class, "Id");
        assertEquals(msg(ErrorMessage.NAME_TOO_LONG, null),
                err(() -> c.ensureTable(n32 + "T", Item.class, "Id")));
        assertEquals(msg(ErrorMessage.INVALID_NAME, "It-em"), err(() -> c.ensureTable("It-em", Item.class, "Id")));
        assertEquals(msg(ErrorMessage.INVALID_NAME, " "), err(() -> c.ensureTable(" ", Item.class, "Id")));
        // Table names clash regardless of case, and the message names the attempted name.
        assertEquals(msg(ErrorMessage.TABLE_INDEX_EXISTED, "ITEM"), err(() -> c.ensureTable("ITEM", Item.class, "Id")));
        // A table declared without key fields is refused.
        assertEquals(msg(ErrorMessage.EMPTY_INDEX, null), err(() -> c.ensureTable("Other", Item.class)));
        assertEquals(msg(ErrorMessage.FIELD_NOT_FOUND, "Nope"), err(() -> c.ensureIndex("Item", Item.class, "Nope")));
        // A second index on Name clashes even with a different length and uniqueness, since both
        // get the name Item@Name.
        c.ensureIndex("Item", Item.class, "Name(10)");
        assertEquals(msg(ErrorMessage.TABLE_INDEX_EXISTED, "Item@Name"),
                err(() -> c.ensureIndex("Item", Item.class, true, "Name(20)")));
        String contract = msg(ErrorMessage.UPDATE_INCREMENT_CONTRACT, "");
        // Count (int), Boxed (Long) and Id (the key) are all refused, and the message names the
        // field; only Ver is then accepted.
        for (String f : new String[] {"Count", "Boxed", "Id"}) {
            String e = err(() -> c.ensureUpdateIncrementIndex("Item", Item.class, f));
            assertTrue(e.startsWith(contract) && e.contains(f), e);
        }
        c.ensureUpdateIncrementIndex("Item", Item.class, "Ver");
        // Once Ver has an update-increment index, a plain index on it fails with the same contract
        // error.
        assertTrue(err(() -> c.ensureIndex("Item", Item.class, "Ver")).startsWith(contract));

        HashMap<String, Object> proto = new HashMap<>();
        proto.put("Id", 0L);
        proto.put("V", 0L);
        proto.put("W", 0);
        c.ensureTable("M", proto, "Id");
        assertEquals(msg(ErrorMessage.FIELD_NOT_FOUND, "Nope"), err(() -> c.ensureIndex("M", proto, "Nope")));
        // For map prototypes the int value W is refused while the long value V is accepted.
        assertTrue(err(() -> c.ensureUpdateIncrementIndex("M", proto, "W")).startsWith(contract + "W"));
        c.ensureUpdateIncrementIndex("M", proto, "V");
        assertEquals(msg(ErrorMessage.UNSUPPORTED_COLUMN, "Any"),
                err(() -> c.ensureIndex("M", BoxSystem.TypeConvert.map("Any", new Object()), "Any")));
        proto.put("Bad Name", 1);
        // The call has no key fields, yet the error is INVALID_NAME, so field names are checked
        // before the key.
        assertEquals(msg(ErrorMessage.INVALID_NAME, "Bad Name"), err(() -> c.ensureTable("N", proto)));
        // byte arrays have no order: no index column
        assertEquals(msg(ErrorMessage.UNSUPPORTED_COLUMN, "Data"), err(() -> c.ensureIndex("Item", Item.class, "Data")));
    }
}
