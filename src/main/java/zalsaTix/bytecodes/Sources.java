package zalsaTix.bytecodes;

import java.util.Collections;

/**
 * Ready-made sources.
 */
public final class Sources {
	private Sources() {
	}

	/** A source that yields nothing. */
	public static <T> Enumerable<T> empty() {
		return new Enumerable<T>() {
			@Override
			public Enumerator<T> getEnumerator() {
				return Iterables.enumerate(Collections.<T>emptyList());
			}
		};
	}
}
