package cloud.elrarex.smartcontrol.auto;

import cloud.elrarex.carlibrary.helpers.ShellyDeviceCarsInterface;
import cloud.elrarex.carlibrary.shelly.RollerDirection;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import org.json.JSONObject;

/**
 * A device shown on the car screen: the stored device, whether a status has come for it yet, and the
 * commands sent from the car that wait for the device's answer (a status clears them).
 */
public class AutoShellyDevice implements ShellyDeviceCarsInterface {
    private final ShellyDevice device;
    private boolean firstStatusArrived = false;
    private boolean relayWaiting = false;
    private boolean rollerWaitingForOpen = false;
    private boolean rollerWaitingForClose = false;
    private boolean rollerWaitingForStop = false;

    public AutoShellyDevice(ShellyDevice device) {
        this.device = device;
    }

    public String getId() {
        return device.getId();
    }

    // The id without the channel ("a1b2c3_1" gives "a1b2c3"), as the cloud keys its devices.
    public String getRealId() {
        String id = device.getId();
        return id.contains("_") ? id.substring(0, id.indexOf('_')) : id;
    }

    // The cloud's socket names devices by the decimal value of their hex id; XB/XC ids stay as they are.
    public String getCloudID() {
        String realId = getRealId();
        if (realId.toUpperCase().startsWith("X")) return realId;
        try {
            return String.valueOf(Long.parseLong(realId, 16));
        } catch (NumberFormatException e) {
            return realId;
        }
    }

    public String getName() {
        return device.getName();
    }

    public int getRoomID() {
        return device.getRoomID();
    }

    public String getCategory() {
        return device.getCategory();
    }

    public JSONObject getStatus() {
        return device.getStatus();
    }

    public String getShortDescription() {
        return device.getShortDescription();
    }

    public double getTemperatureFromStatus() {
        return device.getTemperatureFromStatus();
    }

    public boolean isDummy() {
        return device.isDummy();
    }

    public boolean isOnline() {
        return device.isOnline();
    }

    public boolean isOn() {
        return device.isOn();
    }

    public void setOn(boolean on) {
        device.setOn(on);
    }

    public void setOnline(boolean online) {
        device.setOnline(online);
    }

    public void setOnIfNecessary() {
        device.setOnIfNecessary();
    }

    // A status answers the commands waiting for the device.
    public void setStatus(JSONObject status) {
        device.setStatus(status);
        firstStatusArrived = true;
        relayWaiting = rollerWaitingForOpen = rollerWaitingForClose = rollerWaitingForStop = false;
    }

    public boolean hasFirstStatusArrived() {
        return firstStatusArrived;
    }

    public boolean isRelayWaiting() {
        return relayWaiting;
    }

    public void setRelayWaiting(boolean relayWaiting) {
        this.relayWaiting = relayWaiting;
    }

    public boolean isRollerCalibrating() {
        return device.getStatus().optBoolean("calibrating");
    }

    public boolean isRollerMoving() {
        return device.getRollerState() != ShellyDevice.RollerState.STOPPED;
    }

    // A roller that last went up goes down next, and the other way round.
    public RollerDirection getRollerOppositeDirection() {
        return "open".equals(device.getStatus().optString("last_direction")) ? RollerDirection.CLOSE : RollerDirection.OPEN;
    }

    public boolean isRollerWaitingForAnything() {
        return rollerWaitingForOpen || rollerWaitingForClose || rollerWaitingForStop;
    }

    public boolean isRollerWaitingForOpen() {
        return rollerWaitingForOpen;
    }

    public void setRollerWaitingForOpen(boolean waiting) {
        rollerWaitingForOpen = waiting;
    }

    public boolean isRollerWaitingForClose() {
        return rollerWaitingForClose;
    }

    public void setRollerWaitingForClose(boolean waiting) {
        rollerWaitingForClose = waiting;
    }

    public void setRollerWaitingForStop(boolean waiting) {
        rollerWaitingForStop = waiting;
    }

    @Override
    public boolean isDeviceSingleSwitch() {
        return device.isSingleSwitch();
    }

    @Override
    public int getDeviceSwitchChannel() {
        return device.getChannel();
    }

    @Override
    public String getDeviceCloudID() {
        return getCloudID();
    }

    @Override
    public String getDeviceCategory() {
        return getCategory();
    }

    @Override
    public JSONObject getChangeOperationModeCommand(String mode) {
        JSONObject command = new JSONObject();
        try {
            command.put("mode", mode);
        } catch (Exception ignore) {
        }
        return command;
    }
}
