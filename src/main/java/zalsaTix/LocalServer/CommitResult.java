/*
 * Models a commit outcome as a small code with four shared instances, whose names are kept by code
 * in a static table that toString reads. Assert turns any outcome other than OK into either a
 * CommitExpection or a printed message followed by false.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.bytecodes.ErrorMessage;
import zalsaTix.bytecodes.Fault;

public final class CommitResult {
    public byte Ord;

    /**
     * Indexed by Ord; each constructor call writes its name at its own code, and slot 0 stays
     * null.
     */
    private static String[] results = new String[5];

    public CommitResult() {
    }

    protected CommitResult(String m, int ord) {
        this.Ord = (byte) ord;
        results[Ord] = m;
    }

    /**
     * Maps codes 1 to 4 back to the shared instances; any other code goes to Fault.fail.
     */
    public static CommitResult From(byte Ord) {
        switch (Ord) {
            case 1:
                return OK;
            case 2:
                return Conflict;
            case 3:
                return Duplicate;
            case 4:
                return IndexConstraint;
        }
        return Fault.fail();
    }

    public final static CommitResult OK = new CommitResult("OK", 1);
    public final static CommitResult Conflict = new CommitResult("Conflict", 2);
    public final static CommitResult Duplicate = new CommitResult("Duplicate", 3);
    public final static CommitResult IndexConstraint = new CommitResult("IndexConstraint", 4);

    public boolean Assert() throws RuntimeException {
        return Assert(true);
    }

    public boolean Assert(boolean isThrow) throws RuntimeException {
        return Assert(isThrow, "");
    }

    /**
     * Outcomes are compared by code, so a separately built result with code 1 also counts as OK.
     * The outcome name is appended to msg, so the default empty msg with Conflict gives "
     * Conflict".
     */
    public boolean Assert(boolean isThrow, String msg) throws RuntimeException {
        if (!this.equals(OK)) {
            msg += " " + this.toString();
            if (isThrow) {
                throw new CommitExpection(msg);
            }
            ErrorMessage.print(CommitResult.class.getName() + " " + msg);
            return false;
        }
        return true;
    }

    /**
     * Maps true to OK and false to Conflict.
     */
    public static CommitResult ToEBool(boolean self) {
        return self ? OK : Conflict;
    }

    @Override
    public String toString() {
        return results[Ord];
    }

    @Override
    public boolean equals(Object obj) {
        if (this.Ord == ((CommitResult) obj).Ord) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.Ord;
    }
}
