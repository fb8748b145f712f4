/*
 * Keeps a fixed set of message templates as shared constants and turns them into errors or log
 * lines. throwError fills the template's {0}, {1} placeholders with the given arguments and hands
 * the text to Fault.error. log prints the same formatted text instead. print does nothing unless
 * PrintEnable is set, and a failure while formatting or printing goes to CallUnhandledException
 * rather than to the caller.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.zalsaTixVersion;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ErrorMessage {

    public static final ErrorMessage QUERY_SYNTAX = ErrorMessage.of(
            "' {0} '  #from <table> where <condition> order by <field1> desc,<field2> limit <0,-1>  #Condition  == != < <= > >= & | #IFunction=[F1,F2,F3]");

    public static final ErrorMessage FIELD_NOT_FOUND = ErrorMessage.of("CannotFoundField '{0}'");

    public static final ErrorMessage UNSUPPORTED_TYPE = ErrorMessage.of("UnsupportedType {0}");

    public static final ErrorMessage TABLE_INDEX_EXISTED = ErrorMessage.of("TableIndexExisted {0}");

    public static final ErrorMessage INVALID_NAME = ErrorMessage.of("Table,Index,Field Name Must (IsLetterOrDigit) {0} ");

    public static final ErrorMessage NAME_TOO_LONG = ErrorMessage.of("TableNameMaxLength 32");

    public static final ErrorMessage EMPTY_INDEX = ErrorMessage.of("ColumnSizeLessThenOne");

    public static final ErrorMessage UNSUPPORTED_COLUMN = ErrorMessage.of("NotPrimitiveType {0}");

    public static final ErrorMessage TABLE_NOT_FOUND = ErrorMessage.of("CannotFindTable {0}");

    public static final ErrorMessage DATABASE_CLOSED = ErrorMessage.of("DataBaseClosed");

    public static final ErrorMessage BOX_NOT_CLOSED = ErrorMessage.of("box is not closed {0}");

    public static final ErrorMessage OVER_LIMITED_LENGTH = ErrorMessage.of("OverLimitedLength {0},{1}");

    public static final ErrorMessage STREAM_QUEUE_FORMAT_ERROR = ErrorMessage.of("StreamQueueFileFormatError {0}");

    public static final ErrorMessage UNEXPECTED_EXPRESSION = ErrorMessage.of("UnexpectedExpressionFlow Expect {0} Got {1}");

    public static final ErrorMessage TRYING_REPAIR = ErrorMessage.of("TryingRepair {0}");

    public static final ErrorMessage NOT_SAFETY_CLOSE_BEFORE = ErrorMessage.of("NotSafetyCloseBefore");

    public static final ErrorMessage SWAP_FILE_BROKEN = ErrorMessage.of("SwapFileIsBroken {0}");

    public static final ErrorMessage DATA_CHANGED = ErrorMessage.of("DataChanged");

    public static final ErrorMessage NOT_MASTER_DB = ErrorMessage.of("ThisNotMasterDB ( masterId over zero is Maser, under is Slave )");

    public static final ErrorMessage ROLLBACK_OR_COMMIT_CALLED = ErrorMessage.of("Rollback or Commit is Called");

    public static final ErrorMessage OVER_ALLOCATED_SPACE = ErrorMessage.of("Over AllocatedSpace,  defined {0} {1}");

    public static final ErrorMessage DATABASE_TYPE_MISMATCH = ErrorMessage.of("This is {0} Type Database , if you want to change , please backup and delete all < {1} >");

    public static final ErrorMessage DEF_USED_MISMATCH = ErrorMessage.of("{0}  Def {1},  Used {2} ");

    public static final ErrorMessage UPDATE_INCREMENT_CONTRACT = ErrorMessage.of("UpdateIncrementContract {0}");

    private static ErrorMessage of(final String s) {
        return new ErrorMessage(s);
    }

    private final String message;

    /**
     * Private, so the constants declared above are the only instances.
     */
    private ErrorMessage(final String s) {
        this.message = s;
    }

    /**
     * All formatting goes through this one method, so throwError, log and print produce the same
     * text for the same arguments.
     */
    private static String format(final String s, final Object... objects) {
        return BoxSystem.performance.MessageFormat(s, objects);
    }

    /**
     * The generic return type lets a caller write return X.throwError(...) in a method of any
     * return type; the value itself comes from Fault.error.
     */
    public <T> T throwError(final Object... objects) {
        return Fault.error(ErrorMessage.format(this.message, objects));
    }

    public void raise() {
        throwError();
    }

    public void log(final Object... objects) {
        ErrorMessage.print(this.message, objects);
    }

    /**
     * Static, so callers can print their own text with the same formatting and the same
     * PrintEnable guard.
     */
    public static void print(final String s, final Object... objects) {
        if (BoxSystem.performance.PrintEnable) {
            try {
                BoxSystem.performance.Print(
                        ErrorMessage.format(s, objects));
            } catch (final Throwable e) {
                // zalsaTixVersion.class is passed as the source class of the failure.
                BoxSystem.performance.CallUnhandledException(zalsaTixVersion.class, e);
            }
        }
    }

    @Override
    public String toString() {
        return this.message;
    }

    /**
     * Captures the full trace, causes included, exactly as printStackTrace prints it, into a
     * String.
     */
    public static String stackTraceToString(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
