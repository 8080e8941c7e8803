/*
 * Adapts the car library's logger interface to the app's own logging, passing each message and the
 * optional length straight through.
 */
package cloud.elrarex.smartcontrol.auto;

import cloud.elrarex.carlibrary.helpers.LoggerInterface;

public class AutoUtils {

    public static class AutoLogger implements LoggerInterface {
        @Override
        public void logData(String logMsg) {
            cloud.elrarex.smartcontrol.Utils.logData(logMsg);
        }

        @Override
        public void logData(String logMsg, int length) {
            cloud.elrarex.smartcontrol.Utils.logData(logMsg, length);
        }
    }
}
