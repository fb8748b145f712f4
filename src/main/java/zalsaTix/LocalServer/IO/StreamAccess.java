/*
 * Access mode for a stream: read only, or read and write.
 */
package zalsaTix.LocalServer.IO;

public enum StreamAccess {
    Read, ReadWrite
}
