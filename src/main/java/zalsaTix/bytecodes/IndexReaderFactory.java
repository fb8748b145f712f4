package zalsaTix.bytecodes;

/**
 * Opens readers over an index's entries.
 */
public final class IndexReaderFactory {
	private IndexReaderFactory() {
	}

	/** options is unused and may be null. */
	public static IndexReader create(KeySet<Row> keys, IndexContext context, Object options) {
		return new IndexReader(keys);
	}
}
