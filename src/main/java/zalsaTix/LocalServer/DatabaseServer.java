/*
 * Subclasses open the Database at an address, and may throw UpdateException.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;

import java.io.Closeable;

/**
 * Opens databases by address.
 */
public abstract class DatabaseServer implements Closeable {

    public abstract Database getInstance(long address) throws UpdateException;
}
