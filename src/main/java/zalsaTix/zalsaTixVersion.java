/*
 * Exposes a fixed version number and a fixed build string.
 */
package zalsaTix;

public final class zalsaTixVersion {
    public final static int Version = 1;

    private final static int cVer = 35;

    public static final String CompiledVersion() {
        return "1  -600 -35";
    }
}
