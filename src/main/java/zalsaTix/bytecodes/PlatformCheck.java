/*
 * Holds one shared instance and a check that throws PlatformNotSupportedException only when this
 * class's simple name is "EmptyClass" and Fault.allowed is false.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.PlatformNotSupportedException;

public final class PlatformCheck {
    public static final PlatformCheck INSTANCE = new PlatformCheck();

    public static void check() {
        if ("EmptyClass".equals(PlatformCheck.class.getSimpleName()) && !Fault.allowed) {
            throw new PlatformNotSupportedException();
        }
    }
}
