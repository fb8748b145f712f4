/*
 * Applies skip and take to a row source. Each enumerator discards the first skip rows up front, at
 * construction and on every reset, and then passes through at most limit rows.
 */
package zalsaTix.bytecodes;

public class LimitedSource implements Enumerable<Row> {

	private Enumerable<Row> source;
	long skip;
	long limit;

	static class LimitedIterator implements Enumerator<Row> {
		Enumerator<Row> inner;
		final long offset;
		final long rowLimit;
		long remaining;

		public LimitedIterator(Enumerator<Row> inner, long offset, long limit) {
			this.inner = inner;
			this.rowLimit = limit;
			this.offset = offset;
			reset();
		}

		@Override
		public Row getCurrent() {
			return this.inner.getCurrent();
		}

		@Override
		public boolean moveNext() {
			// A negative limit never counts down and so means no limit, while a limit of zero
			// yields nothing.
			if (remaining == 0) {
				return false;
			}
			if (this.inner.moveNext()) {
				if (remaining >= 0) {
					remaining--;
				}
				return true;
			}
			return false;
		}

		@Override
		public void reset() {
			this.inner.reset();
			resetWindow();
		}

		/**
		 * For example, skip 2 and limit 3 over rows r1 to r6 consumes r1 and r2 here, and then
		 * moveNext yields r3, r4 and r5. If the source runs out while skipping, remaining is set
		 * to 0 so that moveNext stops at once.
		 */
		private void resetWindow() {
			this.remaining = this.rowLimit;
			long left = this.offset;
			if (left == 0 && remaining < 0) {
				return;
			}
			while (left > 0) {
				if (!this.inner.moveNext()) {
					this.remaining = 0;
					return;
				}
				left--;
			}
		}
	}

	public LimitedSource(Enumerable<Row> source, long skip, long limit) {
		this.source = source;
		this.skip = skip;
		this.limit = limit;
	}

	@Override
	public Enumerator<Row> getEnumerator() {
		return new LimitedIterator(this.source.getEnumerator(), this.skip, this.limit);
	}

}
