package cloud.elrarex.applibrary.helpers;

// Receives the library's log lines; the app registers its logger with Utils.setLogger.
public interface AppLoggerInterface {
    void logData(String message);

    void logData(String message, int numberOfCallsUp);
}
