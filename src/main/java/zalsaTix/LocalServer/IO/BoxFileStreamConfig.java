/*
 * Supplies file-backed streams for the database. CreateStream puts the static RootPath set by Root
 * in front of the name, creates the file if it is absent, and wraps it in a BStream over a
 * RandomAccessFile. When SingleProcess is true, a read-write stream takes an exclusive lock on one
 * byte near Long.MAX_VALUE, so a second process opening the same file for writing fails. Flush
 * forces data to the device only when FlushToDisk was set in the constructor. Each positioned read
 * or write seeks first, so calls on one stream share its file pointer.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Fault;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class BoxFileStreamConfig extends DatabaseConfig {
    public static String RootPath = "";

    /**
     * Normalizes the root directory. Null or blank input leaves RootPath unchanged. Otherwise a
     * trailing separator is added: a backslash if the path already contains one, else a slash. So
     * "data" becomes "data/" and "C:\db" becomes "C:\db\".
     */
    public static void Root(String path) {
    	if(path == null || path.trim().length() == 0) 
    		return;
    	path = path.trim();
    	if(path.length() >= 1 && !path.endsWith("\\") && !path.endsWith("/")) {
    		if(path.contains("\\")) {
    			path += "\\";
    		}else {
    			path += "/";
    		}
    	}
        RootPath = path;
    }

    public BoxFileStreamConfig() {
        this(false);
    }

    public BoxFileStreamConfig(boolean flushToDisk) {
        // Defaults are 131072 cache pages, a growth step of 2097152 bytes (2 MiB) and four read
        // streams.
        CachePageCount = 1024 * 128;
        FileIncSize = 1024 * 1024 * 2;
        FlushToDisk = flushToDisk;
        ReadStreamCount = 4;
    }

    /**
     * Static, so it applies to every config in the process; when true, write streams take the lock
     * in BStream's constructor.
     */
    public static boolean SingleProcess = true;

    protected final class BStream implements IBStream {
        RandomAccessFile rFile;
        private boolean isWrite = false;

        public BStream(File file, StreamAccess streamAccess) {
            // For any other access value, mod stays empty; RandomAccessFile then rejects it, and
            // the catch below passes that to Fault.raise.
            String mod = "";
            if (streamAccess == StreamAccess.Read) {
                mod = "r";
                isWrite = false;
            } else if (streamAccess == StreamAccess.ReadWrite) {
                mod = "rw";
                isWrite = true;
            }
            try {
                rFile = new RandomAccessFile(file, mod);
                if (SingleProcess) {
                    FileChannel fc = rFile.getChannel();
                    if (streamAccess != StreamAccess.Read) {
                        // lock a single byte near the end of the address range to keep other processes out
                        FileLock fl = fc.tryLock(Long.MAX_VALUE - 4, 1, false);
                        // tryLock returns null when another process holds an overlapping lock; the
                        // file is closed before the failure is raised.
                        if (fl == null) {
                            rFile.close();
                            rFile = null;
                            throw new OverlappingFileLockException();
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a lock conflict, disposes the partly opened file before
                // raising, so its handle is released.
                rFile = Disposer.dispose(rFile);
                Fault.raise(e);
            }
        }

        @Override
        public void Dispose() {
            try {
                // Closing the file also releases the lock taken in the constructor.
                rFile.close();
                rFile = null;
            } catch (IOException e) {
                Fault.raise(e);
            }
        }

        /**
         * Write brackets do nothing for files, because every Write goes straight to the
         * RandomAccessFile.
         */
        @Override
        public void BeginWrite(long appID, int maxLen) {
        }

        @Override
        public void EndWrite() {
        }

        @Override
        public void Flush() {
            if (FlushToDisk) {
                DoFlush(rFile);
            }
        }

        @Override
        public long Length() {
            try {
                return rFile.length();
            } catch (IOException e) {
                return Fault.raise(e);
            }
        }

        @Override
        public void SetLength(long value) {
            try {
                rFile.setLength(value);
            } catch (IOException e) {
                Fault.raise(e);
            }
        }

        @Override
        public int Read(long position, byte[] buffer, int offset, int count) {
            try {
                rFile.seek(position);
                // Returns the number of bytes actually read, which may be less than count, or -1
                // at end of file.
                return rFile.read(buffer, offset, count);
            } catch (IOException e) {
                return Fault.raise(e);
            }
        }

        @Override
        public void Write(long position, byte[] buffer, int offset, int count) {
            try {
                rFile.seek(position);
                rFile.write(buffer, offset, count);
            } catch (IOException e) {
                Fault.raise(e);
            }
        }

        public RandomAccessFile GetRandomAccessFile() {
            return rFile;
        }
    }

    /**
     * Set once by the constructor and read by BStream.Flush.
     */
    private boolean FlushToDisk;

    @Override
    public IBStream CreateStream(String name, StreamAccess streamAccess) throws RuntimeException {
        try {
            // The name is joined to RootPath as it stands, so RootPath must be empty or end in a
            // separator, which Root guarantees.
            name = RootPath + name;
            File file = new File(name);

            // Creating the file first means a Read stream opens an empty file instead of failing.
            if (file.exists() == false) {
                file.createNewFile();
            }
            return new BStream(file, streamAccess);
        } catch (Throwable e) {
            return Fault.raise(e);
        }
    }

    @Override
    public boolean ExistsStream(String name) {
        name = RootPath + name;
        File file = new File(name);
        return file.exists();
    }

    /**
     * sync blocks until the operating system has written the file's buffers to the storage device.
     */
    protected void DoFlush(RandomAccessFile stream) throws RuntimeException {
        try {
            FileDescriptor fd = stream.getFD();
            fd.sync();
        } catch (Throwable e) {
            Fault.raise(e);
        }
    }

}
