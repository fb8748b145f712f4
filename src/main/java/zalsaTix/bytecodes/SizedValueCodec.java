/*
 * A ValueCodec that also reports a size, as KeyCodec does for entries.
 */
package zalsaTix.bytecodes;

public interface SizedValueCodec<T> extends ValueCodec<T> {
	int getSize();
}
