/*
 * Shared constants: timing values for pings, status handling, socket reconnects and HTTP calls;
 * the device category strings; and the names of the kinds of change that API_2_UI_CHANGES groups.
 */
package cloud.elrarex.carlibrary;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    public static final int PING_INTERVAL = 123;
    public static final int MIN_TIME_BETWEEN_STATUSES_TO_PROCESS_THEM = 1500;
    public static final int SOCKET_RETRY_CONNECT_TIMEOUT = 5000;

    /**
     * No retries are made on HTTP calls.
     */
    public static final int VOLLEY_CONNECT_RETRY_LIMIT = 0; //HTTP CALLS TIMEOUTS
    public static final int VOLLEY_CONNECT_TIMEOUT = 10000;

    /**
     * ShellyDeviceUtils compares these with a device's category and sends the category as the
     * command name; emeter and sensor are sent as relay.
     */
    public static final String DEVICE_CATEGORY_ENERGY_METER = "emeter";
    public static final String DEVICE_CATEGORY_LIGHT = "light";
    public static final String DEVICE_CATEGORY_RELAY = "relay";
    public static final String DEVICE_CATEGORY_ROLLER = "roller";
    public static final String DEVICE_CATEGORY_THERMOSTAT = "thermostat";
    public static final String DEVICE_CATEGORY_SENSOR = "sensor";
    public static final String DEVICE_CATEGORY_POWER_METER = "power_meter";

    public static final String API_2_UI_CHANGED_DEVICES = "DEVICES";
    public static final String API_2_UI_CHANGED_GROUPS = "GROUPS";
    public static final String API_2_UI_CHANGED_SCENES = "SCENES";
    public static final String API_2_UI_CHANGED_ROOMS = "ROOMS";
    /**
     * Built by an instance initializer on an anonymous ArrayList subclass, so it holds the four
     * change names in this order: devices, groups, scenes, rooms.
     */
    public static final List<String> API_2_UI_CHANGES = new ArrayList<String>() {{
        add(API_2_UI_CHANGED_DEVICES);
        add(API_2_UI_CHANGED_GROUPS);
        add(API_2_UI_CHANGED_SCENES);
        add(API_2_UI_CHANGED_ROOMS);
    }};
    public static final int API_2_UI_DEBOUNCE_TIMEOUT = 3;
}
