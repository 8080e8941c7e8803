package cloud.elrarex.smartcontrol.helpers;

import cloud.elrarex.applibrary.helpers.Utils;

// Breadcrumbs for crash reports: written to the app's log; no crash-reporting service is reached.
public class CrashlyticsHelper {

    public static void logMessage(String message) {
        Utils.logData("!!!" + message, 4);
    }
}
