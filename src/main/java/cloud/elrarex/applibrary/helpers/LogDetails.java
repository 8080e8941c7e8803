package cloud.elrarex.applibrary.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates a log message of type <br>
 * (java class name with line number) -> <br>
 *   messageToLog
 */
public class LogDetails extends Exception {
    /**
     * Frame 0 is getDetails(int) and frame 1 is getDetails(String), so index 2 is the code that
     * called getDetails(String).
     */
    private static final int CALL_STACK_INDEX = 2;
    /**
     * Matches trailing anonymous-class suffixes, so "Foo$1$2" becomes "Foo".
     */
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * Creates a log message for the default caller of this method
     * @param messageToLog String message to append to details
     * @return String (java class name and line number) -> messageToLog
     */
    public String getDetails(String messageToLog) {
        return "(" + getDetails(CALL_STACK_INDEX) + ") -> " + messageToLog;
    }

    /**
     * Get Details for the specific index within stack trace elements.
     * This is useful to get details of a super parent of this class
     * @param index required call stack index to get details from
     * @return String class name with ".java:" and line number
     */
    public String getDetails(int index) {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        // If the stack is too shallow for the index, a placeholder is returned instead of
        // throwing.
        if (stackTraceElements.length <= index)
            return "UNKNOWN:0";
        String className = extractClassName(stackTraceElements[index]);
        // Named inner classes such as "Outer$Inner" are cut to "Outer", so the result names the
        // source file.
        if (className.contains("$"))
            className = className.split("\\$")[0];
        return className + ".java:" + stackTraceElements[index].getLineNumber();
    }

    /**
     * Extracts the class name from within the StackTraceElement
     *
     * @param element StackTraceElement to extract class name from
     * @return Extracted class name as a String
     */
    private String extractClassName(StackTraceElement element) {
        String initialClassName = element.getClassName();
        Matcher matcher = ANONYMOUS_CLASS.matcher(initialClassName);
        if (matcher.find()) {
            initialClassName = matcher.replaceAll("");
        }
        // Drops the package: "a.b.Foo" gives "Foo"; a name without a dot is kept whole, since
        // lastIndexOf returns -1.
        return initialClassName.substring(initialClassName.lastIndexOf('.') + 1);
    }
}
