/*
 * Wraps a row source so that enumeration yields typed objects. Each ConvertingIterator opens its
 * own enumerator over the rows and converts a row only when moveNext advances to it.
 */
package zalsaTix.bytecodes;

/**
 * Converts each row to V with Row.toObject, passing the query context and the readonly flag
 * through unchanged.
 */
public final class TypedSource<V> implements Enumerable<V> {
	final QueryContext context;
	final Enumerable<Row> source;
	final Class<V> type;
	final boolean readonly;

	public TypedSource(Class<V> type, QueryContext context, Enumerable<Row> source,boolean readonly) {
		this.context = context;
		this.source = source;
		this.type = type;
		this.readonly=readonly;
	}

	class ConvertingIterator implements Enumerator<V> {
		Enumerator<Row> inner;
		V value;

		/**
		 * The inner enumerator is opened at construction, so each getEnumerator call starts an
		 * independent pass.
		 */
		public ConvertingIterator() {
			this.inner = TypedSource.this.source.getEnumerator();
		}

		@Override
		public V getCurrent() {
			return this.value;
		}

		@Override
		public boolean moveNext() {
			if (this.inner.moveNext()) {
				this.value = this.inner.getCurrent().toObject(TypedSource.this.type, TypedSource.this.context,TypedSource.this.readonly);
				return true;
			}
			// After the end is reached, getCurrent returns null instead of the last converted
			// object.
			this.value = null;
			return false;
		}

		@Override
		public void reset() {
			// Reset does not clear value, so getCurrent keeps the last object until the next
			// moveNext.
			this.inner.reset();
		}
	}

	@Override
	public Enumerator<V> getEnumerator() {
		return new ConvertingIterator();
	}

}
