package zalsaTix.bytecodes;

/**
 * Opens its source on the first moveNext and delegates to it; reset drops it, so the next pass
 * opens the source again.
 */
public final class LazyEnumerator<T> implements Enumerator<T> {
	final ResultSource<T> source;
	Enumerator<T> inner;

	public LazyEnumerator(ResultSource<T> source) {
		this.source = source;
	}

	@Override
	public T getCurrent() {
		return this.inner == null ? null : this.inner.getCurrent();
	}

	@Override
	public boolean moveNext() {
		if (this.inner == null) {
			this.inner = this.source.open();
		}
		return this.inner.moveNext();
	}

	@Override
	public void reset() {
		this.inner = null;
	}
}
