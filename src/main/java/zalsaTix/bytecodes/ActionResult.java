package zalsaTix.bytecodes;

/**
 * A write that succeeded: where its value was placed, and the key it was written under.
 */
public final class ActionResult {
    private final Block block;
    private final Object key;

    private ActionResult(Block block, Object key) {
        this.block = block;
        this.key = key;
    }

    public static ActionResult of(Block block, Object key) {
        return new ActionResult(block, key);
    }

    public Block getBlock() {
        return block;
    }

    public Object getKey() {
        return key;
    }
}
