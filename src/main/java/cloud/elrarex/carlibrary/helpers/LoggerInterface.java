package cloud.elrarex.carlibrary.helpers;

// Receives the car library's log lines; the app registers its logger with Utils.setLogger.
public interface LoggerInterface {
    void logData(String logMsg);

    void logData(String logMsg, int length);
}
