package zalsaTix.bytecodes;

/**
 * A value that may be absent; value is null when hasValue is false.
 */
public final class Maybe<T> {
	public final boolean hasValue;
	public final T value;

	private Maybe(boolean hasValue, T value) {
		this.hasValue = hasValue;
		this.value = value;
	}

	public static <T> Maybe<T> empty() {
		return new Maybe<T>(false, null);
	}

	public static <T> Maybe<T> of(T v) {
		return new Maybe<T>(true, v);
	}
}
