package cloud.elrarex.smartcontrol.inclusion;

import org.json.JSONObject;

/**
 * Progress and outcome of including a device over its Wi-Fi access point. Called from worker
 * threads.
 */
public interface WifiInclusionResultInterface {
    void reportReadingDevice();

    void reportReadingDeviceFailed();

    void reportAuthenticationError();

    void reportReadingDeviceSettings();

    void reportReadingDeviceSettingsFailed();

    void reportReadingDeviceStatus();

    void reportReadingDeviceStatusFailed();

    void reportEnablingCloud();

    void reportEnablingCloudFailed();

    void reportIncludingInWifi();

    void reportIncludingInWifiFailed();

    void reportDeviceProcessed(JSONObject deviceData);
}
