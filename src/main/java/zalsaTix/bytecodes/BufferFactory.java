/*
 * Wraps a new zeroed array and calls reset, so writes start at position 0. The no-argument form
 * sizes it by Cache_DynamicObjectLength.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

/**
 * New empty buffers, positioned at 0.
 */
public final class BufferFactory {
    private BufferFactory() {
    }

    public static ReusableBuffer create() {
        return create(GlobalDatabaseConfig.Cache_DynamicObjectLength);
    }

    public static ReusableBuffer create(int capacity) {
        ReusableBuffer b = new ReusableBuffer(new byte[capacity]);
        b.reset();
        return b;
    }
}
