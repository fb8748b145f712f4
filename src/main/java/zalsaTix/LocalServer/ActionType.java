/*
 * Fixed instances give each action a byte code, Ord, and From maps a code back to its instance by
 * searching the all array. The codes are written into commit records, and DatabaseFile.apply
 * switches on their numeric values. Changing a code therefore breaks reading files already
 * written. No instance has code 8, so From(8) reaches Fault.fail, like any unknown byte.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Fault;

/**
 * Open enum of the actions a box hands to its database, by code (Ord). Codes 16 and 17 are only
 * written in the log, for tables created and dropped.
 */
public final class ActionType {
    /**
     * The byte stored per action in a commit record. The int constructor argument is cut to a
     * byte.
     */
    public final byte Ord;

    private ActionType(int ord) {
        this.Ord = (byte) ord;
    }

    public static final ActionType Select = new ActionType(1);
    public static final ActionType Query = new ActionType(2);
    public static final ActionType Count = new ActionType(3);
    public static final ActionType NewId = new ActionType(4);
    public static final ActionType Commit = new ActionType(5);
    public static final ActionType Delete = new ActionType(6);
    public static final ActionType Update = new ActionType(7);
    public static final ActionType Insert = new ActionType(9);
    public static final ActionType Execute = new ActionType(10);
    public static final ActionType LoadBlock = new ActionType(11);
    public static final ActionType UpdateBlock = new ActionType(12);
    public static final ActionType GetBlock = new ActionType(13);
    public static final ActionType InsertBlock = new ActionType(14);
    public static final ActionType MergeBlock = new ActionType(15);
    public static final ActionType CreateTable = new ActionType(16);
    public static final ActionType DropTable = new ActionType(17);
    public static final ActionType FetchFields = new ActionType(18);

    /**
     * From searches only this array, so a new instance must also be listed here.
     */
    private static final ActionType[] all = { Select, Query, Count, NewId, Commit, Delete, Update,
            Insert, Execute, LoadBlock, UpdateBlock, GetBlock, InsertBlock, MergeBlock, CreateTable,
            DropTable, FetchFields };

    /**
     * A linear search over the 17 instances, comparing Ord.
     */
    public static ActionType From(byte ord) {
        for (ActionType t : all) {
            if (t.Ord == ord) {
                return t;
            }
        }
        return Fault.fail();
    }
}
