/*
 * Adds no members; it marks ValueWriter implementations that CodecFactory returns.
 */
package zalsaTix.bytecodes;

public interface ContextCodec<T> extends ValueWriter<T> {

}
