/*
 * A FileLayer that guards each data-file write with a copy in a separate .swp file. write first
 * serializes the message into the swap file and flushes it. It then writes the pages to the data
 * file and notifies the recycler. Last, it overwrites the swap file's start with CLEAR_MARK and
 * flushes again. On opening, a pending message left in the swap file is replayed into the data
 * file before the swap file is cleared. The volatile swapEnabled flag is false until setup ends
 * and while a write runs.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.IBStream;
import zalsaTix.LocalServer.IO.StreamAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

public final class SwapFileStore extends FileLayer {

	public static String swapFileName(final String fileName) {
		return fileName + ".swp";
	}

	FileStream[] readStreams;
	DataFile writeStream;
	IBStream swapStream;

	private volatile boolean swapEnabled = false;

	public SwapFileStore(final String name, final DatabaseConfig config,
			final IBoxRecycler recycler) {
		super(recycler);
		if (config.ReadStreamCount < 1) {
			config.ReadStreamCount = 1;
		}
		if (config.ReadStreamCount > 99) {
			config.ReadStreamCount = 99;
		}
		// Read stream count is clamped to 1..99 and written back into config, as in FileStore.
		this.readStreams = new ReadStream[config.ReadStreamCount];

		for (int i = 0; i < this.readStreams.length; i++) {
			this.readStreams[i] = new ReadStream(
					config.CreateStream(name, StreamAccess.Read));
		}
		try {
			this.writeStream = new DataFile(
					config.CreateStream(name, StreamAccess.ReadWrite),
					config.FileIncSize);
		} catch (RuntimeException e) {
			// a refused read-write open releases the read streams opened above
			for (int i = 0; i < this.readStreams.length; i++) {
				Disposer.dispose(this.readStreams[i]);
			}
			throw e;
		}

		this.swapStream = config.CreateStream(SwapFileStore.swapFileName(name),
				StreamAccess.ReadWrite);
		ReusableBuffer b = getBuffer();
		b.setPosition(0);
		boolean recovered = true;
		{
			// An empty swap file, a null length or a length of 0 all mean there is nothing to
			// replay.
			if (this.swapStream.Length() > 0L) {
				try {
					Integer len = b.readLength(0L, this.swapStream);
					if (len == null || len.intValue() == 0) {
						// swap file holds no pending message
						recovered = true;
					} else {
						ErrorMessage.TRYING_REPAIR.log("Begin");

						recovered = false;
						// The do-while(false) lets each break skip the replay; a short read or an
						// unparseable message leaves recovered false, which is logged as Ignore
						// below.
						do {
							byte[] data = new byte[len];
							if (this.swapStream.Read(0L, data, 0, data.length) != data.length) {
								break;
							}
							BoxMessage msg = BoxMessage.fromBytes(data, true);
							if (msg == null) {
								break;
							}

							// replay the message left in the swap file
							try {
								this.writeStream.write(msg.pages);
								if (recycler != null) {
									// The third argument is false on replay, while the normal
									// write path passes true.
									recycler.onReceived(msg.target, new BoxData(msg.data), false);
								}
								ErrorMessage.TRYING_REPAIR.log("Fixed");
								recovered = true;
							} catch (Throwable e) {
								ErrorMessage.SWAP_FILE_BROKEN
										.log(e.getMessage());
								// Returning here skips clearing the swap file and leaves
								// swapEnabled false, so any later write with pages throws
								// SWAP_FILE_BROKEN.
								return;
							}
						} while (false);
					}
				} catch (Throwable e) {
					ErrorMessage.SWAP_FILE_BROKEN.log(e.getMessage());
				}

			}
		}
		if (!recovered) {
			ErrorMessage.SWAP_FILE_BROKEN.log("Ignore");
		}

		// Clearing comes after any replay, so the pending message leaves the swap file only once
		// it has reached the data file or been given up.
		this.swapStream.BeginWrite(0L, 0);
		this.swapStream.Write(0L, CLEAR_MARK, 0, CLEAR_MARK.length);
		this.swapStream.EndWrite();
		this.swapStream.Flush();
		// The swap file is grown to at least the capacity of the shared buffer's array.
		if (this.swapStream.Length() < b.array().length) {
			this.swapStream.SetLength(b.array().length);
		}
		this.swapEnabled = true;
	}

	@Override
	public void close() {
		super.close();
		this.writeStream.close();

		if (null != this.readStreams) {
			for (int i = 0; i < this.readStreams.length; i++) {
				this.readStreams[i] = Disposer.dispose(this.readStreams[i]);
			}
		}
		this.readStreams = null;
		this.swapStream = Disposer.dispose(this.swapStream);
	}

	@Override
	public boolean hasBlock(final Block block) {
		return this.writeStream.hasBlock(block);
	}

	@Override
	public FileStream[] getReadStreams() {
		return this.readStreams;
	}

	@Override
	public boolean isEmpty() {
		if (this.writeStream.stream().Length() == 0L) {
			return true;
		}
		return false;
	}

	private final static byte[] CLEAR_MARK = new byte[4];

	@Override
	public void write(final BoxMessage msg) {
		// A message with no pages is not written anywhere and the recycler is not notified.
		if (msg.pages.count() > 0) {
			if (!this.swapEnabled) {
				ErrorMessage.SWAP_FILE_BROKEN.throwError("DBFile");
				return;
			}
			// Cleared before the swap write; if any step below throws, the flag stays false and
			// later writes with pages are refused.
			this.swapEnabled = false;

			// keep a copy in the swap file until the data file is written
			ReusableBuffer b = getBuffer();
			msg.writeTo(b);
			this.swapStream.BeginWrite(0L, 0);

			this.swapStream.Write(0L, b.array(), 0, b.size());
			this.swapStream.EndWrite();
			this.swapStream.Flush();

			this.writeStream.write(msg.pages);

			IBoxRecycler recycler = getRecycler();
			if (recycler != null) {
				byte[] tmp = msg.data;
				if (tmp == null) {
					tmp = new byte[b.size()];
					ArrayUtil.copy(b.array(), 0, tmp, 0, tmp.length);
				}
				recycler.onReceived(msg.target, new BoxData(tmp), true);
			}

			this.swapStream.BeginWrite(0L, 0);
			this.swapStream.Write(0L, SwapFileStore.CLEAR_MARK, 0, SwapFileStore.CLEAR_MARK.length);
			this.swapStream.EndWrite();
			this.swapStream.Flush();

			this.swapEnabled = true;
		}

	}
}
