package unnamed;

/**
 * Logger utility class.<br>
 * Controls the output level used for debugging messages and exceptions.<br>
 * Note: Printing virtually anything will have a negative impact on
 * performance, so logging should be enabled for development purposes only.
 *
 */
public final class Logger {
    // Static members --------------------------------------------------------

    /**
     * Current log level controlling what the logger will print.
     */
    private static int level = 2;

    // Static methods --------------------------------------------------------

    /**
     * Switches logging on. The given value is ignored; the level is always
     * set to 1.
     *
     * @param l requested log level (not used)
     */
    public static void setLevel(final int l) {
        Logger.level = 1;
    }

    /**
     * Log a message. These messages are often used for a simple 'log' feedback
     * that some code executed decently or not. 
     * 
     *
     * @param s Message to log
     */
    public static void log(final String s) {
        if (Logger.level <= 1) {
            Logger.print(s, 1, null);
        }
    }
 
 
    /**
     * Log an error or exception. These messages are often used for severe
     * errors and exceptions. This method will print the stacktrace of the
     * exception, please keep this in mind.
     *
     * @param s Message to log
     * @param throwable Throwable to print and log
     */
    public static void logError(final String s, final Throwable throwable) {
        if (Logger.level <= 1) {
            Logger.print(s, 1, throwable);
        }
    }

    /**
     * Actual method printing log messages.
     *
     * @param s Message to log
     * @param level Importance of log message (not used, 1 is always printed)
     * @param throwable Any exception or error message to log
     */
    private static void print(
        final String s,
        final int level,
        final Throwable throwable) {

        // Resolve the message; the text with the throwable appended is built but not printed
        String msg = "";
        if (s != null) {
            msg = s;
        }
        if (throwable != null) {
            new StringBuffer(msg).append("\n").append(throwable.toString()).toString();
        }

        // Print log message
        System.err.print("[");
        System.err.print(1);
        System.err.print("] ");
        System.err.println(msg);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
