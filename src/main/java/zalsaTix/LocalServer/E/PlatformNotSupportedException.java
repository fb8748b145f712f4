/*
 * Unchecked exception with the default constructor only, so it carries no message.
 */
package zalsaTix.LocalServer.E;

public class PlatformNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
