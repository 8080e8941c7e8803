package cloud.elrarex.carlibrary.helpers;

import org.json.JSONObject;

// What the socket command builders (ShellyDeviceUtils) read from a device.
public interface ShellyDeviceCarsInterface {
    boolean isDeviceSingleSwitch();

    int getDeviceSwitchChannel();

    // The device id in the form the cloud's socket uses.
    String getDeviceCloudID();

    String getDeviceCategory();

    // The params of a command that switches the device to the given operation mode.
    JSONObject getChangeOperationModeCommand(String mode);
}
