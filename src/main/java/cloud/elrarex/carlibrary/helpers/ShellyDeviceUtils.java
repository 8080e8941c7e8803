/*
 * Builds the JSON messages that control a device over the socket. Each public builder makes a
 * params object and picks a command name, usually the holder's category. It then passes both to
 * _initControlObjectForSocket, which adds the channel id and wraps them in an envelope of event,
 * trid, deviceId and data{cmd, params}. Most builders swallow exceptions and return an empty
 * object, but the ShellySlider overload has no try block.
 */
package cloud.elrarex.carlibrary.helpers;

import static cloud.elrarex.carlibrary.Constants.DEVICE_CATEGORY_ENERGY_METER;
import static cloud.elrarex.carlibrary.Constants.DEVICE_CATEGORY_RELAY;
import static cloud.elrarex.carlibrary.Constants.DEVICE_CATEGORY_SENSOR;

import cloud.elrarex.carlibrary.shelly.ShellySlider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellyDeviceUtils {

    /**
     * The channel object passed in is changed in place by adding "id". If a put fails, the
     * exception is swallowed and out keeps only the fields put before the failure.
     */
    private static JSONObject _initControlObjectForSocket(ShellyDeviceCarsInterface holder, String command, JSONObject channel) {
        JSONObject out = new JSONObject();

        try {
            // Single-switch devices always use channel 0, whatever the holder's channel is.
            channel.put("id", holder.isDeviceSingleSwitch() ? 0 : holder.getDeviceSwitchChannel());
            // trid is current millis mod 1000000, so it lies in 0..999999; for example 5123456789
            // gives 456789.
            out.put("event", "Shelly:CommandRequest")
                    .put("trid", System.currentTimeMillis() % 1000000)
                    .put("deviceId", holder.getDeviceCloudID())
                    .put("data", new JSONObject().put("cmd", command).put("params", channel));
        } catch (Exception ignore) {
        }
        return out;
    }

    public static JSONObject getRelayControlObjectForSocket(ShellyDeviceCarsInterface holder, boolean on) {
        JSONObject out = new JSONObject();
        try {
            String key = holder.getDeviceCategory();
            // Energy meters match case-sensitively and sensors case-insensitively. So "Sensor"
            // becomes "relay", but "EMeter" is sent unchanged.
            if (DEVICE_CATEGORY_ENERGY_METER.equals(key) || DEVICE_CATEGORY_SENSOR.equalsIgnoreCase(key))
                key = DEVICE_CATEGORY_RELAY;
            JSONObject reqObject = new JSONObject().put("turn", on ? "on" : "off");
            out = _initControlObjectForSocket(holder, key, reqObject);
        } catch (Exception ignore) {
        }

        return out;
    }

    public static JSONObject getRelayToggleControlObjectForSocket(ShellyDeviceCarsInterface holder) {
        JSONObject out = new JSONObject();
        try {
            String key = holder.getDeviceCategory();
            if (DEVICE_CATEGORY_ENERGY_METER.equals(key) || DEVICE_CATEGORY_SENSOR.equalsIgnoreCase(key))
                key = DEVICE_CATEGORY_RELAY;
            // Same command choice as the on/off builder, but it sends "toggle" and leaves the
            // state to the device.
            JSONObject reqObject = new JSONObject().put("turn", "toggle");
            out = _initControlObjectForSocket(holder, key, reqObject);
        } catch (Exception ignore) {
        }

        return out;
    }

    public static JSONObject getThermostatControlObjectForSocket(ShellyDeviceCarsInterface holder, double targetValue) {
        JSONObject out = new JSONObject();
        try {
            out = _initControlObjectForSocket(holder, holder.getDeviceCategory(), new JSONObject().put("value", targetValue));
        } catch (Exception ignore) {
        }
        return out;
    }

    public static JSONObject getOperationModeControlObjectForSocket(ShellyDeviceCarsInterface holder, String targetValue) {
        JSONObject out = new JSONObject();
        try {
            // The params object from getChangeOperationModeCommand is itself given the "id" field.
            out = _initControlObjectForSocket(holder, holder.getDeviceCategory(), holder.getChangeOperationModeCommand(targetValue));
        } catch (Exception ignore) {
        }
        return out;
    }

    public static JSONObject getSliderControlObjectForSocket(ShellyDeviceCarsInterface holder, String key, Object value) {
        JSONObject out = new JSONObject();
        try {
            out = _initControlObjectForSocket(holder, holder.getDeviceCategory(), new JSONObject().put(key, value));
        } catch (Exception ignore) {
        }

        return out;
    }

    /**
     * The command is slider.getCloudCommand(), not the category. The params come from one of three
     * branches below.
     */
    public static JSONObject getSliderControlObjectForSocket(ShellyDeviceCarsInterface holder, ShellySlider slider, Object value) {
        JSONObject out = new JSONObject();

        // An explicit value is stored under the cloud parameter's string form.
        if (value != null) {
            JsonHelper.addToJson(out, slider.getCloudParameter().toString(), value);
        } else if (slider.getCloudParameter() instanceof JSONArray && slider.getCloudParameterValue() instanceof int[]) {
            Utils.logData("Slider cloud parameter is a JSONArray!!");
            JSONArray cloudParameter = (JSONArray) slider.getCloudParameter();
            int[] cloudParameterValue = (int[]) slider.getCloudParameterValue();

            // The int[] must have at least as many entries as the array. It is indexed without a
            // bound check, and nothing here catches the exception.
            for (int i = 0; i < cloudParameter.length(); i++) {
                JsonHelper.addToJson(out, cloudParameter.optString(i), cloudParameterValue[i]);
            }
        } else {
            Utils.logData("Using generic slider value: " + slider.getCurrent());
            JsonHelper.addToJson(out, slider.getCloudParameter().toString(), slider.getCurrent());
        }

        return _initControlObjectForSocket(holder, slider.getCloudCommand(), out);
    }

    public static JSONObject getSliderControlObjectForSocket(ShellyDeviceCarsInterface holder, ShellySlider slider) {
        // A null value sends this call to the JSONArray branch or to the slider's current value.
        return getSliderControlObjectForSocket(holder, slider, null);
    }

    public static JSONObject getRollerControlObjectForSocket(ShellyDeviceCarsInterface holder, String targetValue) {
        JSONObject out = new JSONObject();
        try {
            out = _initControlObjectForSocket(holder, holder.getDeviceCategory(), new JSONObject().put("go", targetValue));
        } catch (Exception ignore) {
        }
        return out;
    }

}
