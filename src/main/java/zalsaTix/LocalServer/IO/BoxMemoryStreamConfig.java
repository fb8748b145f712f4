/*
 * Keeps a database in byte arrays instead of files. The first name passed to CreateStream becomes
 * the primary stream, backed by this config's buffer; every BStream created for it reads and
 * writes that same array, which getBuffer exposes. Any other name gets its own nested config,
 * which is stored in dict and reused on later calls with that name. Swapping is disabled, and
 * ExistsStream reports only names already created.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.bytecodes.Dictionary;
import zalsaTix.bytecodes.Fault;

public class BoxMemoryStreamConfig extends DatabaseConfig {
	private final class BStream implements IBStream {

		@Override
		public void Dispose() {
		}

		@Override
		public void BeginWrite(long appID, int maxLen) {
		}

		@Override
		public void EndWrite() {
		}

		@Override
		public void Flush() {
		}

		@Override
		public long Length() {
			return buffer.length;
		}

		@Override
		public void SetLength(long value) {
			// Arrays are indexed by int, so a length at or above Integer.MAX_VALUE raises; a
			// smaller value never shrinks the buffer.
			if (value >= Integer.MAX_VALUE) {
				Fault.raise(Long.toString(value));
				return;
			}
			if (value > buffer.length) {
				// Growing copies the old bytes into a larger zero-filled array; for example,
				// SetLength(10) on a 4-byte buffer keeps 4 bytes and adds 6 zeros. Streams see the
				// change because they read the outer field.
				byte[] newbuffer = new byte[(int) value];
				System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
				buffer = newbuffer;
			}
		}

		private int Position(long position) {
			if (position >= Integer.MAX_VALUE) {
				Fault.raise(Long.toString(position));
			}
			return (int) position;
		}

		@Override
		public int Read(long position, byte[] rbuffer, int offset, int count) {
			// Always reports count; a range past the buffer end makes arraycopy throw, so
			// SetLength must grow the buffer first.
			System.arraycopy(buffer, Position(position), rbuffer, offset, count);
			return count;
		}

		@Override
		public void Write(long position, byte[] wbuffer, int offset, int count) {
			System.arraycopy(wbuffer, offset, buffer, Position(position), count);
		}

	}

	private String spath;
	private byte[] buffer;

	/**
	 * One nested config per secondary stream name.
	 */
	private Dictionary<String, BoxMemoryStreamConfig> dict = new Dictionary<String, BoxMemoryStreamConfig>();

	public BoxMemoryStreamConfig(byte[] buf) {
		ReadStreamCount = 1;
		// Growth step of 20971520 bytes (20 MiB), with a single read stream.
		FileIncSize = 1024 * 1024 * 20;
		buffer = buf;
	}

	public BoxMemoryStreamConfig() {
		this(new byte[0]);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public SwapType GetSwapType() {
		return SwapType.None;
	}

	@Override
	public IBStream CreateStream(String name, StreamAccess streamAccess) {
		if (GetSwapType() != SwapType.None) {
			return Fault.raise("SwapType.None");
		}
		// The first name seen becomes the primary stream name.
		if (spath == null) {
			spath = name;
		}
		if (spath.equals(name)) {
			return new BStream();
		} else {
			// other paths get their own in-memory config
			BoxMemoryStreamConfig config = dict.get(name);
			if (config == null) {
				config = new BoxMemoryStreamConfig();
				dict.put(name, config);
			}
			return config.CreateStream(name, streamAccess);
		}
	}

	@Override
	public boolean ExistsStream(String name) {
		if (name.equals(spath) || dict.containsKey(name)) {
			return true;
		}
		return false;
	}
}
