package zalsaTix.LocalServer.IO;

/**
 * Contract for a positioned random-access byte stream; BeginWrite and EndWrite bracket a sequence
 * of writes, and Dispose releases the stream.
 */
public interface IBStream {
	public void Dispose();

	public void Flush();

	public long Length();

	public void SetLength(long value);

	public int Read(long position, byte[] buffer, int offset, int count);

	public void BeginWrite(long appID, int maxLen);

	public void Write(long position, byte[] buffer, int offset, int count);

	public void EndWrite();
}
