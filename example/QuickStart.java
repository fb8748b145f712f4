/*
 * Defines a Member table keyed by Id, with an index on Name stored in 20 bytes. It inserts four
 * members and queries them, then updates one record and deletes another in a box and commits.
 * Finally it closes the database and reopens the same address to show the changes were kept.
 * DB.root must run first, so every database of the run lives under a fresh temporary directory.
 */
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.DB;

import java.nio.file.Files;

/**
 * Runs against the built classes: java -cp target/classes example/QuickStart.java
 */
public class QuickStart {

    public static class Member {
        public long Id;
        public String Name;
        public int Age;
    }

    static DB define(long address) {
        DB db = new DB(address);
        db.getConfig().ensureTable("Member", Member.class, "Id");
        db.getConfig().ensureIndex("Member", Member.class, "Name(20)");
        return db;
    }

    public static void main(String[] args) throws Exception {
        DB.root(Files.createTempDirectory("zalsaTix").toString());

        DB db = define(1);
        DB.AutoBox auto = db.open();
        String[] names = { "Ann", "Bob", "Cid", "Dee" };
        for (String name : names) {
            Member m = new Member();
            m.Id = auto.newId(0);
            m.Name = name;
            // Every name has 3 letters, so the age is 20 + 3 × Id. If the Ids come out as 1 to 4,
            // the ages are 23, 26, 29 and 32.
            m.Age = 20 + name.length() * (int) m.Id;
            auto.insert("Member", m);
        }
        // With those Ids, this prints Dee, Cid and then Bob, because of the descending order.
        for (Member m : auto.select(Member.class, "from Member where Age >= ? order by Age desc", 26)) {
            System.out.println("age >= 26: " + m.Name + " " + m.Age);
        }

        // Try-with-resources closes the box even if a call fails. A box closed without a
        // successful commit discards its writes.
        try (Box box = auto.cube()) {
            Member bob = box.bind("Member", 2L).select(Member.class);
            bob.Age += 1;
            box.bind("Member", 2L).update(bob);
            box.bind("Member", 3L).delete();
            System.out.println("commit: " + box.commit());
        }
        db.close();

        // The same table and index are defined again on the new DB instance before it is opened.
        db = define(1);
        auto = db.open();
        System.out.println("after reopen: " + auto.selectCount("from Member") + " members");
        for (Member m : auto.select(Member.class, "from Member order by Id")) {
            System.out.println(m.Id + " " + m.Name + " " + m.Age);
        }
        db.close();
    }
}
