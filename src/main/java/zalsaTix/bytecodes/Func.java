package zalsaTix.bytecodes;

/**
 * A function of one argument.
 */
public interface Func<T, R> {
	R apply(T t);
}
