package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Fault;

/**
 * Open enum of the actions a box hands to its database, by code (Ord). Codes 16 and 17 are only
 * written in the log, for tables created and dropped.
 */
public final class ActionType {
    public final byte Ord;
    private final String name;

    private ActionType(int ord, String name) {
        this.Ord = (byte) ord;
        this.name = name;
    }

    public static final ActionType Select = new ActionType(1, "Select");
    public static final ActionType Query = new ActionType(2, "Query");
    public static final ActionType Count = new ActionType(3, "Count");
    public static final ActionType NewId = new ActionType(4, "NewId");
    public static final ActionType Commit = new ActionType(5, "Commit");
    public static final ActionType Delete = new ActionType(6, "Delete");
    public static final ActionType Update = new ActionType(7, "Update");
    public static final ActionType Insert = new ActionType(9, "Insert");
    public static final ActionType Execute = new ActionType(10, "Execute");
    public static final ActionType LoadBlock = new ActionType(11, "LoadBlock");
    public static final ActionType UpdateBlock = new ActionType(12, "UpdateBlock");
    public static final ActionType GetBlock = new ActionType(13, "GetBlock");
    public static final ActionType InsertBlock = new ActionType(14, "InsertBlock");
    public static final ActionType MergeBlock = new ActionType(15, "MergeBlock");
    public static final ActionType CreateTable = new ActionType(16, "CreateTable");
    public static final ActionType DropTable = new ActionType(17, "DropTable");
    public static final ActionType FetchFields = new ActionType(18, "FetchFields");

    private static final ActionType[] all = { Select, Query, Count, NewId, Commit, Delete, Update,
            Insert, Execute, LoadBlock, UpdateBlock, GetBlock, InsertBlock, MergeBlock, CreateTable,
            DropTable, FetchFields };

    public static ActionType From(byte ord) {
        for (ActionType t : all) {
            if (t.Ord == ord) {
                return t;
            }
        }
        return Fault.fail();
    }

    @Override
    public String toString() {
        return name;
    }
}
