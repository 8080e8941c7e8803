/*
 * Turns each inclusion callback into a call to MainActivity.sendToPage, passing an event name and
 * either a step string or the device JSON. The activity is held weakly, so a running inclusion
 * does not keep a closed screen alive. Reports that arrive after the activity is gone are dropped
 * without notice.
 */
package cloud.elrarex.smartcontrol.inclusion;

import cloud.elrarex.smartcontrol.activities.MainActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Sends the progress and outcome of a Wi-Fi access-point inclusion to the page: each step as event
 * "wifiInclusionProgress", each failure as "wifiInclusionFailed" (with the step's name), and the
 * included device's {info, status, settings} as "wifiInclusionDeviceProcessed".
 */
public class WifiInclusionResult implements WifiInclusionResultInterface {
    /**
     * This reference is weak, so the inclusion run does not extend the activity's lifetime. get()
     * returns null once the activity has been collected.
     */
    private final WeakReference<MainActivity> refMainActivity;

    public WifiInclusionResult(MainActivity activity) {
        refMainActivity = new WeakReference<>(activity);
    }

    /**
     * Every report goes through here. A null activity means the event is lost; it is not queued or
     * retried.
     */
    private void send(String event, Object data) {
        MainActivity activity = refMainActivity.get();
        if (activity != null) activity.sendToPage(event, data);
    }

    @Override
    public void reportReadingDevice() {
        send("wifiInclusionProgress", "readingDevice");
    }

    @Override
    public void reportReadingDeviceFailed() {
        send("wifiInclusionFailed", "readingDevice");
    }

    @Override
    public void reportAuthenticationError() {
        // Authentication failures are reported under the step name "authentication", not under the
        // step that was running when they happened.
        send("wifiInclusionFailed", "authentication");
    }

    @Override
    public void reportReadingDeviceSettings() {
        send("wifiInclusionProgress", "readingDeviceSettings");
    }

    @Override
    public void reportReadingDeviceSettingsFailed() {
        send("wifiInclusionFailed", "readingDeviceSettings");
    }

    @Override
    public void reportReadingDeviceStatus() {
        send("wifiInclusionProgress", "readingDeviceStatus");
    }

    @Override
    public void reportReadingDeviceStatusFailed() {
        send("wifiInclusionFailed", "readingDeviceStatus");
    }

    @Override
    public void reportEnablingCloud() {
        send("wifiInclusionProgress", "enablingCloud");
    }

    @Override
    public void reportEnablingCloudFailed() {
        send("wifiInclusionFailed", "enablingCloud");
    }

    @Override
    public void reportIncludingInWifi() {
        send("wifiInclusionProgress", "includingInWifi");
    }

    @Override
    public void reportIncludingInWifiFailed() {
        send("wifiInclusionFailed", "includingInWifi");
    }

    @Override
    public void reportDeviceProcessed(JSONObject deviceData) {
        // Success has no progress string of its own; this event with the device JSON is the only
        // sign of it.
        send("wifiInclusionDeviceProcessed", deviceData);
    }
}
