package zalsaTix.bytecodes;

/**
 * Raises the library's errors. Every method throws; the generic return type lets a caller write
 * "return Fault.raise()" in any method.
 */
public final class Fault {

    /** Read by PlatformCheck; the platform is allowed unless this is cleared. */
    public static boolean allowed = true;

    private Fault() {
    }

    /** An unchecked error with the library's message text. */
    public static final class Error extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A broken internal rule. */
    public static <T> T fail() {
        return fail("Fail");
    }

    public static <T> T fail(String message) {
        throw new Error(message, null);
    }

    /** An operation that is not valid in the current state. */
    public static <T> T raise() {
        return raise("Raise");
    }

    public static <T> T raise(String message) {
        throw new Error(message, null);
    }

    /** Rethrows an unchecked error as it is and wraps any other. */
    public static <T> T raise(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new Error(e.toString(), e);
    }

    public static <T> T internalError() {
        return fail("InternalError");
    }

    public static <T> T wrap(Throwable e) {
        return raise(e);
    }

    /** Raised by ErrorMessage.throwError with the formatted message. */
    public static <T> T error(String message) {
        throw new Error(message, null);
    }
}
