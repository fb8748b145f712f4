/*
 * Serves as the base for sources that pass through only the rows a subclass's accept approves.
 * Each enumerator pulls from the inner enumerator until a row is accepted or the inner source
 * ends.
 */
package zalsaTix.bytecodes;

public abstract class FilteredSource implements Enumerable<Row> {

	static class FilteredIterator implements Enumerator<Row> {
		FilteredSource owner;
		Enumerator<Row> inner;
		Row current;

		public FilteredIterator(FilteredSource owner, Enumerator<Row> inner) {
			this.owner = owner;
			this.inner = inner;
		}

		@Override
		public Row getCurrent() {
			return this.current;
		}

		@Override
		public boolean moveNext() {
			// Rejected rows are skipped within one call, so a single moveNext may consume many
			// inner rows.
			while (inner.moveNext()) {
				this.current = this.inner.getCurrent();
				if (this.owner.accept(this.current)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void reset() {
			this.inner.reset();
		}

	}

	final Enumerable<Row> source;

	public FilteredSource(Enumerable<Row> source) {
		this.source = source;
	}

	@Override
	public Enumerator<Row> getEnumerator() {
		Enumerator<Row> inner = this.source.getEnumerator();
		return new FilteredIterator(this, inner);
	}

	/**
	 * Unboxing fails when the value is null or not a Boolean.
	 */
	public static boolean asBoolean(Object value) {
		return (Boolean) value;
	}

	protected abstract boolean accept(Row row);
}
