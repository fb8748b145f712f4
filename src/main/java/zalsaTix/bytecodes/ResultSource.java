/*
 * Supplies a fresh row enumerator on request, used by the lazy scans.
 */
package zalsaTix.bytecodes;

public interface ResultSource<T> {
	public Enumerator<T> open();
}
