/*
 * Wraps the app's HTTP calls to the cloud API and to devices on the local network, building URLs
 * from the path templates held as constants and sending them through MyVolley. Most calls take a
 * base address from the per-user "userApiUrl" preference or from a per-device "address|token"
 * string, add form parameters and pass the JSON reply to the caller's listener. The bulk state
 * readers group devices or scenes by that address-and-token string and send one request per group.
 * Static maps keyed by a batch id count the outstanding replies, auth failures and errors, so a
 * listener runs only after the last reply of a batch. On auth failures a new token is requested
 * and the batch is tried again, with a retry count that drops each round.
 */
package cloud.elrarex.smartcontrol.volley;

import android.content.Context;
import android.util.Pair;

import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.volley.LibApiProxy;
import cloud.elrarex.applibrary.volley.MyVolley;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiProxy {
    public static final String ALL = "*aLl*";
    public static final String CREATE_ACCOUNT = "https://api.cloud.example/auth/register";
    public static final String LOG_IN  = "https://api.cloud.example/auth/login/?email=%s&password=%s";
    public static final String RESET_PASSWORD_BY_EMAIL  = "https://api.cloud.example/auth/reset_password/?email=%s";
    public static final String DELETE_USER  = "/user/delete_user";
    public static final String LOG_OUT = "https://api.cloud.example/auth/logout";
    public static final String GET_GROUP_LIST = "/interface/group/list";
    public static final String GET_DEVICE_SETTINGS = "/device/settings/?id=%s";
    public static final String GET_ROOM_LIST = "/interface/room/list/";
    public static final String GET_SCENE_LIST = "/scene/list";
    public static final String GET_DEVICE_LIST = "/interface/device/list/";
    public static final String GET_SCENES = "/v2/scenes/get/";
    public static final String GET_DEVICES_STATE = "/v2/devices/get/";
    public static final String FAST_DEVICE_INFO = "/fast/device/info";

    public static final String GET_ALL_DEVICES_STATUS = "/device/all_status/";

    // the server and client id a new token is requested with
    public static String OAUTH_SERVER_URL = "https://api2.cloud.example";
    public static final String OAUTH_CLIENT_ID = "APP_ID_PLACEHOLDER";

    public static final String GET_EVENT_LOG = "/events/event_log/";

    public static final String GET_ROOM_CONSUMPTION = "/statistics/relay/overall_consumption";
    /**
     * Filled in order: measure, compound device id, channel as an integer, a predefined range
     * name, then the start date.
     */
    public static final String GET_DEVICE_STATISTICS_PREDEFINED = "/statistics/%s/values?id=%s&channel=%d&date_range=%s&date_from=%s";
    public static final String GET_DEVICE_STATISTICS_CUSTOM = "/statistics/%s/?id=%s&channel=%d&date_range=custom&date_from=%s&date_to=%s";

    public static final String TIMEZONE_AUTODETECT  = "https://api.cloud.example/timezone/autodetect";

    public static final String BULK_UPDATE_DEVICE_INTERFACE_DATA = "/interface/device/bulk_update";
    public static final String BULK_DELETE_DEVICE_INTERFACE_DATA = "/interface/device/bulk_delete";
    public static final String BULK_ADD_DEVICE_INTERFACE_DATA = "/interface/device/bulk_add";
    public static final String BULK_UPDATE_ROOM_INTERFACE_DATA = "/interface/room/bulk_update";

    public static final String SAVE_ROOM_DATA = "/interface/room/save";
    public static final String DELETE_ROOM = "/interface/room/delete/?id=%s";

    public static final String SAVE_SCENE = "/scene/%s";
    public static final String DELETE_SCENE = "/scene/delete/?id=%s";
    public static final String ENABLE_SCENE = "/scene/enable/";

    public static final String DELETE_DEVICE = "/device/delete/?id=%s";
    public static final String DELETE_INTERFACE_DEVICE = "/interface/device/delete/?id=%s";

    public static final String DEVICE_CONTROL_STATE = "/device/%s/control/?id=%s";
    public static final String DEVICE_SET_SETTING = "/device/%s/settings/%s";

    public static final String SET_SENSOR_MOTION_SETTINGS = "/device/sensor/settings/motion";
    public static final String SET_SENSOR_TEMPERATURE_UNITS = "/device/sensor/settings/temperature";
    public static final String SET_SENSOR_POWER_SUPPLY = "/device/sensor/settings/power_supply";
    public static final String SET_SENSOR_OFFSETS = "/device/sensor/settings/set_offset";
    public static final String SET_SENSOR_TEMPERATURE_THRESHOLD = "/device/sensor/settings/temperature_threshold";
    public static final String SET_SENSOR_HUMIDITY_THRESHOLD = "/device/sensor/settings/humidity_threshold";
    public static final String SET_SENSOR_RAIN_MODE = "/device/sensor/settings/rain_mode";

    public static final String DEVICE_SEND_GENERIC_COMMAND = "/device/generic_command";

    public static final String IS_NB_DEVICE_AVAILABLE = "/device/is_nb_available/?id=%s";
    public static final String ADD_NB_DEVICE = "/device/add_nb/?id=%s";

    public static final String SET_USER_LANGUAGE = "/user/set_language/?lang=%s";
    public static final String SET_PUSH_NOTIFICATIONS_PERMISSIONS = "/user/set_push_notifications_permissions/";
    public static final String SET_MAIL_NOTIFICATIONS_PERMISSIONS = "/user/set_mail_notifications_permissions/";
    public static final String GET_USER_SETTINGS = "/user/get_settings/";

    public static final String SET_INPUT_REVERSE_TOGGLE = "/device/relay/settings/reverse_toggle";
    public static final String SET_INPUT_BUTTON_TYPE = "/device/inputs_reader/button_type";

    // settings: runs and tests point them at the cloud stand-in
    public static String FCM_UNREGISTER_URL = "https://notifications.vendor.example/app/user/unregister/";
    public static String FCM_REGISTRATION_URL = "https://notifications.vendor.example/app/user/register/";

    /**
     * Cleared before every request sent through _sendVolleyRequest and set to the reply text on
     * success, so after a failed request it stays empty.
     */
    public static String lastApiResponse = "";

    public static boolean loggedIn = false;
    public static boolean loggingIn = false;

    /**
     * Outstanding per-server request count for each device batch id. It is reset at the start of
     * each attempt, raised once per server request and lowered once per reply or error. The entry
     * is removed when it reaches zero.
     */
    private static final HashMap<String, Integer> hmDeviceStateRequests = new HashMap<>();
    /**
     * Number of per-server requests in a device batch that failed with AuthFailureError. Any
     * non-zero value blocks merging of later replies and triggers a token retry when the batch
     * ends.
     */
    private static final HashMap<String, Integer> hmDeviceStateAuthFailureRequests = new HashMap<>();
    /**
     * True once any per-server request of a device batch fails, whatever the cause. It is read
     * only when the last reply arrives.
     */
    private static final HashMap<String, Boolean> hmDeviceStateErrorOccurred = new HashMap<>();

    /**
     * Scene counterpart of the device batch counters, used the same way with its auth-failure and
     * error maps below.
     */
    private static final HashMap<String, Integer> hmSceneStateRequests = new HashMap<>();
    private static final HashMap<String, Integer> hmSceneStateAuthFailureRequests = new HashMap<>();
    private static final HashMap<String, Boolean> hmSceneStateErrorOccurred = new HashMap<>();

    private static final String[] ignoreErrorKeys = {"no_data"};

    /**
     * Initialises the library queue used by every request helper here and also this package's own
     * queue.
     */
    public static void init(Context ctx) {
        MyVolley.init(ctx);
        // the widget monitor and the inclusion screens send through this package's queue
        cloud.elrarex.smartcontrol.volley.MyVolley.init(ctx);
    }

    /**
     * Records the reply text in lastApiResponse before forwarding, and tolerates a null listener.
     * A null response is recorded as an empty string.
     */
    private static void _responseSuccess(JSONObject response, Response.Listener<JSONObject> listener) {
        lastApiResponse = response != null ? response.toString() : "";
        if (listener != null) listener.onResponse(response);
    }

    private static void _responseError(VolleyError error, Runnable listener) {
        if (listener != null) listener.run();
    }

    private static void _sendVolleyRequest(Context ctx, String url, boolean postRequest, Map<String, String> extraParams, boolean requiresAuthentication, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The wearable argument evaluates to false because the two literals differ, and no
        // compound auth key is passed.
        _sendVolleyRequest(ctx, url, postRequest, extraParams, requiresAuthentication, listener, errorListener, "control".equals("wearable"), null);
    }

    private static void _sendVolleyRequest(Context ctx, String url, boolean postRequest, Map<String, String> extraParams, boolean requiresAuthentication, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean isWearable) {
        _sendVolleyRequest(ctx, url, postRequest, extraParams, requiresAuthentication, listener, errorListener, isWearable, null);
    }

    private static void _sendVolleyRequest(Context ctx, String url, boolean postRequest, Map<String, String> extraParams, boolean requiresAuthentication, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String compoundAuthKey) {
        // The wearable argument evaluates to false here too. The caller's compoundAuthKey is
        // passed through, so device control can send its own bearer header.
        _sendVolleyRequest(ctx, url, postRequest, extraParams, requiresAuthentication, listener, errorListener, "control".equals("wearable"), compoundAuthKey);
    }

    private static void _sendVolleyRequest(Context ctx, String url, boolean postRequest, Map<String, String> extraParams, boolean requiresAuthentication, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean isWearable, String compoundAuthKey) {
        // Reset first, so a request that fails leaves no stale reply from an earlier call.
        lastApiResponse = "";
        // The postRequest flag picks POST or GET. The error callback guards against a null
        // errorListener, and the success path goes through _responseSuccess.
        MyVolley.sendRequest(
            ctx,
            postRequest ? Request.Method.POST : Request.Method.GET,
            url,
            extraParams,
            response -> _responseSuccess(response, listener),
            error -> {
                if (errorListener != null) errorListener.onErrorResponse(error);
            },
            requiresAuthentication,
            compoundAuthKey,
            "control".equals("wearable")
        );
    }

    public static void getAllDevicesStatus(Context ctx, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The all-status call always targets the user's own API server, not the per-device servers
        // used by the bulk methods below.
        String getUrl = PerUserPreferences.getString("userApiUrl") + ApiProxy.GET_ALL_DEVICES_STATUS;

        // Captured before sending, so the first log line in the callback shows the round-trip time
        // in milliseconds.
        final long currTs = System.currentTimeMillis();

        _sendVolleyRequest(
            ctx,
            getUrl,
            true,
            null,
            true,
            (JSONObject response) -> {
                Utils.logData("*** All status response arrived from " + getUrl + " in " + (System.currentTimeMillis() - currTs) + "ms ***");

                JSONObject jsonData;

                // Only the "devices_status" object is passed on. For example,
                // {"devices_status":{"a":{...},"b":{...}}} gives the listener
                // {"a":{...},"b":{...}}. A reply without that object, or one where it is not an
                // object, is reported as a VolleyError instead.
                if ((jsonData = response.optJSONObject("devices_status")) != null) {
                    final long startTime = System.currentTimeMillis();
                    int devicesFound = 0;
                    Utils.logData("*** Processing statuses of " + jsonData.length() + " devices ***");
                    JSONObject resultJson = new JSONObject();
                    Iterator<String> devices = jsonData.keys();

                    while (devices.hasNext()) {
                        String deviceId = devices.next();
                        JSONObject deviceObj = jsonData.optJSONObject(deviceId);
                        // Each device entry is copied key by key into a new object, and
                        // devicesFound counts them for the timing log.
                        JsonHelper.addToJson(resultJson, deviceId, deviceObj);
                        devicesFound++;
                    }

                    Utils.logData("*** BULK status of " + devicesFound + " devices processed in " + (System.currentTimeMillis() - startTime) + "ms ***");
                    listener.onResponse(resultJson);
                }
                else {
                    if (errorListener != null) errorListener.onErrorResponse(new VolleyError("Statuses were null"));
                }
            },
            errorListener
        );
    }

    public static void getRoomConsumptionForToday(Context ctx, int roomId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        // Asks for the consumption of a single day starting today, with the date in the format
        // that Utils.formatDate produces for the current time.
        params.put("date_range", "day");
        params.put("date_from", Utils.formatDate(System.currentTimeMillis()));
        params.put("room_id", String.valueOf(roomId));

        _sendVolleyRequest(
            ctx,
            PerUserPreferences.getString("userApiUrl") + ApiProxy.GET_ROOM_CONSUMPTION,
            true,
            params,
            true,
            listener, errorListener);
    }

    public static void getDeviceStatistics(Context ctx, ShellyDevice device, String measure, String period, Response.Listener<JSONObject> listener, Runnable errorListener) {
        // A null device sends nothing and runs neither listener.
        if (device == null) return;

        String server = device.getServer();
        String serverApiUrl;
        if (!server.isEmpty()) serverApiUrl = "https://" + server;
        else serverApiUrl = PerUserPreferences.getString("userApiUrl");
        // With no usable address, no request is sent and the listener gets an empty JSONObject, so
        // callers still receive a reply.
        if (!serverApiUrl.isEmpty()) {
            // For example, measure "power", period "day" and channel 0 produce
            // /statistics/power/values?id=<compound
            // id>&channel=0&date_range=day&date_from=<today>. The request is a GET with
            // authentication, and any error only runs the Runnable.
            _sendVolleyRequest(ctx, serverApiUrl + String.format(
                    Locale.ENGLISH,
                    ApiProxy.GET_DEVICE_STATISTICS_PREDEFINED,
                    measure,
                    device.getCompoundId(),
                    device.getChannel(),
                    period,
                    Utils.formatDate(System.currentTimeMillis())
                ), false, null, true, listener, error -> errorListener.run());
        }
        else listener.onResponse(new JSONObject());
    }

    public static void setDeviceOnOffState(Context ctx, ShellyDevice device, boolean on, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Single-switch devices are always addressed as channel 0, whatever channel the device
        // object holds.
        int channel = device.isSingleSwitch() ? 0 : device.getChannel();
        final String deviceServerAddressAndToken = PerUserPreferences.getDeviceServerAddressAndToken(ctx, device.getId());
        // The stored value has the form "address|token". An input made only of separators, such as
        // "|", splits to an empty array, and then no request is sent.
        final String[] deviceServerData = deviceServerAddressAndToken.split("\\|");

        if (deviceServerData.length > 0) {
            Utils.logData("Device " + device.getId() + " server data: " + deviceServerData[0]);

            String controlUrl = deviceServerData[0] + String.format(Locale.ENGLISH, ApiProxy.DEVICE_CONTROL_STATE, device.getCategory(), device.getCompoundId());
            // A bearer header is sent only when a non-empty token follows the separator. Otherwise
            // an empty header string is passed.
            String authHeader = ((deviceServerData.length > 1 && !deviceServerData[1].isEmpty()) ? "Bearer " + deviceServerData[1] : "");

            Utils.logData("Turning device " + device.getId() + " " + (on ? "on" : "off") + ": " + controlUrl);

            Map<String, String> params = new HashMap<>();
            params.put("id", device.getCompoundId());
            params.put("channel", String.valueOf(channel));
            params.put("turn", (on ? "on" : "off"));
            // Goes straight to MyVolley with the device server's own bearer header instead of
            // through _sendVolleyRequest.
            MyVolley.requestJSONObjectPOSTAuth(
                    ctx,
                    controlUrl,
                    params,
                    listener,
                    errorListener,
                    10000,
                    authHeader
            );
        }
    }

    public static void setAlarmState(Context ctx, String alarmId, boolean on, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Alarms are switched on the user's API server through the scene-enable path, with the
        // flag sent as the text "true" or "false".
        String controlUrl = PerUserPreferences.getString("userApiUrl") + ApiProxy.ENABLE_SCENE;

        Map<String, String> params = new HashMap<>();
        params.put("id", alarmId);
        params.put("enabled", on ? "true" : "false");

        _sendVolleyRequest(ctx, controlUrl, true, params, true, listener, errorListener);
    }

    public static void setDeviceOnOffStateLocally(Context ctx, ShellyDevice device, boolean on, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            int channel = (device.isSingleSwitch() ? 0 : device.getChannel());
        String url = "http://" + device.getLocalIp() + ":" + device.getHttpPort() + "/" + device.getCategory() + "/" + channel + "?turn=" + (on ? "on" : "off");
        Utils.logData("Turning device " + device.getId() + " " + (on ? "on" : "off") + ": " + url);
        _sendVolleyRequest(
                ctx,
                url,
                false,
                (Map<String, String>) null,
                false,
                response -> {
                    Utils.logData("Device " + device.getId() + " turned " + (on ? "on" : "off") + " alright... " + response);
                    listener.onResponse(response);
                },
                error -> {
                    Utils.logData("Device did not respond on " + device.getLocalIp());
                    errorListener.onErrorResponse(error);
                }
        );
    }

    public static void setDeviceOperationMode(Context ctx, ShellyDevice device, String operation, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Goes through the user's API server when isLocal() is false or isNotLocal() is true.
        // Otherwise it calls the device's own HTTP endpoint.
        if (!device.isLocal() || device.isNotLocal()) {
            String url = PerUserPreferences.getString("userApiUrl") + String.format(Locale.ENGLISH, ApiProxy.DEVICE_SET_SETTING, device.getCategory(), "change_mode");

            Map<String, String> params = new HashMap<>();
            params.put("id", device.getCompoundId());
            params.put("channel", String.valueOf(device.getChannel()));
            // The mode is sent as a POST form field on the cloud path, but as a query parameter on
            // the local path below.
            params.put("mode", operation);

            _sendVolleyRequest(
                    ctx,
                    url,
                    true,
                    params,
                    true,
                    listener,
                    errorListener
            );
        }
        else {
            String url = "http://" + device.getLocalIp() + ":" + device.getHttpPort() + "/" + device.getCategory() + "/" + device.getChannel() + "/?mode=" + operation;
            _sendVolleyRequest(
                    ctx,
                    url,
                    false,
                    (Map<String, String>) null,
                    false,
                    listener,
                    errorListener
            );
        }
    }

    /**
     * Convenience overloads funnel an int, then a single key and value, then a map, into the
     * category-aware variant. The category defaults to the device's own.
     */
    public static void setDeviceControl(Context ctx, ShellyDevice device, String key, int value, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        setDeviceControl(ctx, device, key, String.valueOf(value), listener, errorListener);
    }

    public static void setDeviceControl(Context ctx, ShellyDevice device, String key, String value, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        setDeviceControl(ctx, device, params, listener, errorListener);
    }

    public static void setDeviceControl(Context ctx, ShellyDevice device, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        setDeviceControl(ctx, device, device.getCategory(), params, listener, errorListener);
    }

    public static void setDeviceControl(Context ctx, ShellyDevice device, String category, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String deviceServerAddressAndToken = PerUserPreferences.getDeviceServerAddressAndToken(ctx, device.getId());
        final String[] deviceServerData = deviceServerAddressAndToken.split("\\|");

        if (deviceServerData.length > 0) {
            Utils.logData("Device " + device.getId() + " server data: " + deviceServerData[0]);

            // The control URL is built from the stored device server address and the given
            // category.
            String deviceSetControlUrl = deviceServerData[0] + String.format(Locale.ENGLISH, ApiProxy.DEVICE_CONTROL_STATE, category, device.getId());

            Utils.logData("Controlling device " + device.getId() + ": " + params.toString() + ": " + deviceSetControlUrl);

            String authHeader = ((deviceServerData.length > 1 && !deviceServerData[1].isEmpty()) ? "Bearer " + deviceServerData[1] : "");

            // The id and channel are put first, so a caller map that holds "id" or "channel"
            // overrides them. For example, {"channel":"1"} sends channel 1 whatever
            // device.getChannel() returns.
            Map<String, String> allParams = new HashMap<>();
            allParams.put("id", device.getCompoundId());
            allParams.put("channel", String.valueOf(device.getChannel()));
            for (String paramKey : params.keySet()) {
                allParams.put(paramKey, params.get(paramKey));
            }

            // The bearer string is passed as the compound auth key, so the request authenticates
            // with the device server's token rather than the default one.
            _sendVolleyRequest(
                    ctx,
                    deviceSetControlUrl,
                    true,
                    allParams,
                    true,
                    listener,
                    errorListener,
                    authHeader
            );
        }
    }

    public static void registerForNotifications(Context context, String deviceId, String simId, String fcmToken, String data) {
        Map<String, String> params = new HashMap<>();
        params.put("register_id", fcmToken);
        params.put("device_id", deviceId);
        // A null SIM id is sent as an empty string.
        params.put("sim", (simId == null ? "" : simId));
        params.put("user_data", data);
        // The extra flag is added only when Utils.isHuawei() is true, otherwise the field is left
        // out.
        if (Utils.isHuawei()) params.put("is_huawei", "1");
        Utils.logData("Posting to FCM: " + params);
        // Sent without app authentication and with no error listener, so failures are silently
        // dropped. Only successful replies are logged.
        _sendVolleyRequest(context, ApiProxy.FCM_REGISTRATION_URL, true, params, false,
                response -> Utils.logData("FCM token server response from " + ApiProxy.FCM_REGISTRATION_URL + ": " + response),
                null, true);

    }

    public static void unregisterFromNotifications(final Context context, final String deviceId, final Runnable runnable) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);

        // The runnable runs after either a reply or an error, so callers can continue with logout
        // or cleanup whatever the server says.
        _sendVolleyRequest(context, ApiProxy.FCM_UNREGISTER_URL, true, params, false,
                response -> {
                    Utils.logData("FCM unregister response from " + ApiProxy.FCM_UNREGISTER_URL + ": " + response);
                    if (runnable != null) runnable.run();
                },
                error -> {
                    Utils.logData("FCM unregister error: " + error);
                    if (runnable != null) runnable.run();
                }, true);

    }

    public static String prepareDeviceStringForBulkRequest(String deviceStr) {
        // Keeps the part before the first underscore and uppercases it only when it starts with
        // "xb". For example, "xb_12_0" gives "XB" and "relay_12" gives "relay".
        String deviceType = deviceStr.split("_")[0];
        return deviceType.startsWith("xb") ? deviceType.toUpperCase() : deviceType;
    }

    /**
     * Sends one POST per "address|token" group for a single attempt of a device batch, and
     * collects every reply into the shared statuses and settings maps through
     * manageGetStateResponse.
     */
    private static void makeGetStateRequest(final Context ctx, Set<String> devices, final Response.Listener<Pair<HashMap<String, JSONObject>, HashMap<String, JSONObject>>> listener,
                                            final Runnable errorListener, Map<String, List<String>> apiServersIdsToCheck, final String batchRequestId, final int retries) {
        // Counters are reset for every attempt, including retries with the same batch id, so
        // leftovers from a failed round do not carry over.
        hmDeviceStateRequests.put(batchRequestId, 0);
        hmDeviceStateAuthFailureRequests.put(batchRequestId, 0);
        hmDeviceStateErrorOccurred.put(batchRequestId, false);

        // Created once per attempt and captured by every server's callback, so replies from all
        // servers merge into the same two maps.
        final HashMap<String, JSONObject> statuses = new HashMap<>();
        final HashMap<String, JSONObject> settings = new HashMap<>();

        for (String server : apiServersIdsToCheck.keySet()) {

            // Each key is the stored "address|token" string. The address gives the URL and the
            // token, if present, becomes the bearer header.
            final String[] deviceServerAddressAndToken = server.split("\\|");

            if (deviceServerAddressAndToken.length < 1) continue;

            String serverApiAddress = deviceServerAddressAndToken[0] + GET_DEVICES_STATE;

            List<String> devicesForServer = apiServersIdsToCheck.get(server);
            if (devicesForServer != null) {
                Map<String, String[]> params = new HashMap<>();
                // Values are String arrays, not strings, which is why requestWithJsonArrayParams is
                // used.
                params.put("ids", devicesForServer.toArray(new String[0]));
                // Asks for both status and settings, and includes offline and shared devices, so
                // one round trip fills both result maps.
                params.put("select", new String[] {"status", "settings"});
                params.put("show", new String[]{"offline", "shared"});

                Utils.logData("Will get status for " + devicesForServer.size() + " devices with requestID=" + batchRequestId + " from url " + serverApiAddress + " and params " + params);

                // Raised once per request before it is queued, so the batch counts down to zero
                // only after every server has answered.
                if (hmDeviceStateRequests.containsKey(batchRequestId)) {
                    Integer currCount = hmDeviceStateRequests.get(batchRequestId);
                    hmDeviceStateRequests.put(batchRequestId, currCount == null ? 1 : (currCount + 1));
                }

                // Runs only when the batch ends with auth failures and retries remain. Otherwise a
                // non-renewable token status goes straight to errorListener.
                Runnable onErrorGettingState = () -> {
                    if (Utils.checkCurrentTokenStatus(ctx) == cloud.elrarex.applibrary.helpers.Utils.TokenStatus.NEW_TOKEN_IS_NECESSARY) {
                        LibApiProxy.requestNewToken(ctx, OAUTH_SERVER_URL, OAUTH_CLIENT_ID,
                                () -> {
                                    Utils.logData("requestNewToken success, retryCount=" + retries);
                                    // the server lookups are made again, so they carry the new token
                                    getDeviceBulkState(ctx, batchRequestId, devices, listener, errorListener, retries - 1);
                                },
                                () -> {
                                    Utils.logData("requestNewToken failure, retryCount=" + retries);
                                    // When the token request fails, the same server map and tokens
                                    // are reused, but with one retry fewer, so the loop still
                                    // ends.
                                    makeGetStateRequest(ctx, devices, listener, errorListener, apiServersIdsToCheck, batchRequestId, retries - 1);
                                }
                        );
                    }
                    else errorListener.run();
                };

                MyVolley.requestWithJsonArrayParams(
                        ctx,
                        serverApiAddress,
                        params,
                        array -> manageGetStateResponse(array, listener, errorListener, statuses, settings, batchRequestId, onErrorGettingState, true, retries),
                        error -> {
                            // Auth failures are counted separately from other errors, because only
                            // they lead to a token refresh. Both kinds set the batch error flag.
                            if (error instanceof AuthFailureError) {
                                Utils.logData("AuthFailureError");
                                hmDeviceStateErrorOccurred.put(batchRequestId, true);
                                if (hmDeviceStateAuthFailureRequests.containsKey(batchRequestId)) {
                                    Integer currCount = hmDeviceStateAuthFailureRequests.get(batchRequestId);
                                    hmDeviceStateAuthFailureRequests.put(batchRequestId, currCount == null ? 1 : (currCount + 1));
                                }
                            }
                            else {
                                hmDeviceStateErrorOccurred.put(batchRequestId, true);
                            }
                            // Errors still go through the response handler with success false, so
                            // the outstanding count drops and the batch can finish.
                            manageGetStateResponse(null, listener, errorListener, statuses, settings, batchRequestId, onErrorGettingState, false, retries);
                       },
                        4500,
                        deviceServerAddressAndToken.length > 1 ? "Bearer " + deviceServerAddressAndToken[1] : ""
                );
            }
        }
    }

    public static void getDeviceBulkState(final Context ctx, final String batchRequestId, Set<String> devices, final Response.Listener<Pair<HashMap<String, JSONObject>, HashMap<String, JSONObject>>> listener, final Runnable errorListener) {
        // Public entry point, starting with 3 retries.
        getDeviceBulkState(ctx, batchRequestId, devices, listener, errorListener, 3);
    }

    private static void getDeviceBulkState(final Context ctx, final String batchRequestId, Set<String> devices, final Response.Listener<Pair<HashMap<String, JSONObject>, HashMap<String, JSONObject>>> listener, final Runnable errorListener, final int retries) {
        Utils.logData("Devices to get status for: " + devices);

        Map<String, List<String>> apiServersIdsToCheck = new HashMap<>();

        int totalDevices = 0;

        for (String deviceId : devices) {
            // Looked up per device. Devices that share both address and token end up in one list
            // and therefore in one request.
            try {
                final String deviceServerAddressAndToken = PerUserPreferences.getDeviceServerAddressAndToken(ctx, deviceId);
                // The token part is left out of the log
                Utils.logData("BULK[" + deviceId + "]: " + (deviceServerAddressAndToken == null ? null : deviceServerAddressAndToken.split("\\|", -1)[0]));

                if (!apiServersIdsToCheck.containsKey(deviceServerAddressAndToken)) {
                    apiServersIdsToCheck.put(deviceServerAddressAndToken, new ArrayList<>());
                }
                // A key of one character or less still gets a map entry, but its device is not
                // queued or counted. The contains check keeps a device from being listed twice.
                if (deviceServerAddressAndToken.length() > 1 && !Objects.requireNonNull(apiServersIdsToCheck.get(deviceServerAddressAndToken)).contains(deviceId)) {
                    Utils.logData("*** Adding " + deviceId + " to status request queue for " + deviceServerAddressAndToken.split("\\|")[0] + " ***");
                    Objects.requireNonNull(apiServersIdsToCheck.get(deviceServerAddressAndToken)).add(deviceId);
                    totalDevices++;
                }
            }
            catch (NullPointerException ignored) {
            }
        }

        // If devices were requested but none could be queued, the error listener runs at once and
        // no request is sent.
        if (!devices.isEmpty() && totalDevices == 0) errorListener.run();
        else {
            Utils.logData("*** Total devices to get bulk status for: " + totalDevices + " ***");
            makeGetStateRequest(ctx, devices, listener, errorListener, apiServersIdsToCheck, batchRequestId, retries);
        }
    }

    /**
     * Statuses only, as one JSON object keyed by device id.
     */
    public static void getDeviceBulkStatus(final Context ctx, Set<String> devices, final Response.Listener<JSONObject> listener, final Runnable errorListener) {
        // Uses a new random batch id so concurrent calls do not share counters. The settings half
        // of the pair is discarded.
        getDeviceBulkState(ctx, UUID.randomUUID().toString(), devices, result -> listener.onResponse(new JSONObject(result.first)), errorListener);
    }

    public static void getSceneBulkState(final Context ctx, Set<String> scenes, final Response.Listener<HashMap<String, JSONObject>> listener, final Runnable errorListener) {
        // Public entry for scenes, with a new random batch id and 3 retries.
        getSceneBulkState(ctx, scenes, listener, errorListener, UUID.randomUUID().toString(), 3);
    }

    private static void getSceneBulkState(final Context ctx, Set<String> scenes, final Response.Listener<HashMap<String, JSONObject>> listener, final Runnable errorListener, final String batchRequestId, final int retries) {
        Utils.logData("Scenes to get status for: " + scenes);

        Map<String, List<String>> apiServersIdsToCheck = new HashMap<>();

        int totalScenes = 0;

        for (String sceneId : scenes) {
            try {
                // Scenes are grouped the same way as devices, but the lookup uses the scene store
                // and needs no Context.
                final String sceneServerAddressAndToken = PerUserPreferences.getSceneServerAddressAndToken(sceneId);
                // The token part is left out of the log
                Utils.logData("BULK[" + sceneId + "]: " + (sceneServerAddressAndToken == null ? null : sceneServerAddressAndToken.split("\\|", -1)[0]));

                if (!apiServersIdsToCheck.containsKey(sceneServerAddressAndToken)) {
                    apiServersIdsToCheck.put(sceneServerAddressAndToken, new ArrayList<>());
                }
                // As for devices, keys of one character or less are skipped, and a scene is listed
                // only once per server.
                if (sceneServerAddressAndToken.length() > 1 && !Objects.requireNonNull(apiServersIdsToCheck.get(sceneServerAddressAndToken)).contains(sceneId)) {
                    Utils.logData("*** Adding " + sceneId + " to status request queue for " + sceneServerAddressAndToken.split("\\|")[0] + " ***");
                    Objects.requireNonNull(apiServersIdsToCheck.get(sceneServerAddressAndToken)).add(sceneId);
                    totalScenes++;
                }
            }
            catch (NullPointerException ignored) {
            }
        }

        // Requested scenes with no usable server fail immediately.
        if (!scenes.isEmpty() && totalScenes == 0) errorListener.run();
        else {
            Utils.logData("*** Total scenes to get bulk state for: " + totalScenes + " ***");
            makeGetStateRequestForScenes(ctx, scenes, listener, errorListener, apiServersIdsToCheck, batchRequestId, retries);
        }
    }

    private static void makeGetStateRequestForScenes(final Context ctx, Set<String> scenes, final Response.Listener<HashMap<String, JSONObject>> listener, final Runnable errorListener, Map<String, List<String>> apiServersIdsToCheck, final String batchRequestId, final int retries) {
        hmSceneStateRequests.put(batchRequestId, 0);
        hmSceneStateAuthFailureRequests.put(batchRequestId, 0);
        hmSceneStateErrorOccurred.put(batchRequestId, false);

        // Shared by every server's callback in this attempt. Replies from all scene servers are
        // merged here by scene id.
        final HashMap<String, JSONObject> scenesState = new HashMap<>();

        for (String server : apiServersIdsToCheck.keySet()) {

            final String[] sceneServerAddressAndToken = server.split("\\|");

            if (sceneServerAddressAndToken.length < 1) continue;

            String serverApiAddress = sceneServerAddressAndToken[0] + GET_SCENES;

            List<String> scenesForServer = apiServersIdsToCheck.get(server);
            if (scenesForServer != null) {
                Map<String, String[]> params = new HashMap<>();
                // Only ids are sent. Scene replies carry no separate status and settings parts.
                params.put("ids", scenesForServer.toArray(new String[0]));

                Utils.logData("Will get state for " + scenesForServer.size() + " scenes with requestID=" + batchRequestId + " from url " + serverApiAddress);

                if (hmSceneStateRequests.containsKey(batchRequestId)) {
                    Integer currCount = hmSceneStateRequests.get(batchRequestId);
                    hmSceneStateRequests.put(batchRequestId, currCount == null ? 1 : (currCount + 1));
                }

                Runnable onErrorGettingState = () -> {
                    if (Utils.checkCurrentTokenStatus(ctx) == cloud.elrarex.applibrary.helpers.Utils.TokenStatus.NEW_TOKEN_IS_NECESSARY) {
                        LibApiProxy.requestNewToken(ctx, OAUTH_SERVER_URL, OAUTH_CLIENT_ID,
                                () -> {
                                    Utils.logData("requestNewToken success, retryCount=" + retries);
                                    // the server lookups are made again, so they carry the new token
                                    getSceneBulkState(ctx, scenes, listener, errorListener, batchRequestId, retries - 1);
                                },
                                () -> {
                                    Utils.logData("requestNewToken failure, retryCount=" + retries);
                                    // On token-request failure the existing server map is reused
                                    // with one retry fewer, as in the device path.
                                    makeGetStateRequestForScenes(ctx, scenes, listener, errorListener, apiServersIdsToCheck, batchRequestId, retries - 1);
                                }
                        );
                    }
                    else errorListener.run();
                };

                MyVolley.requestWithJsonArrayParams(
                        ctx,
                        serverApiAddress,
                        params,
                        array -> {
                            Utils.logData("Successful call to MyVolley.requestWithJsonArrayParams() for SCENES!");
                            manageGetStateResponseForScenes(array, listener, errorListener, scenesState, batchRequestId, onErrorGettingState, true, retries);
                        },
                        error -> {
                            if (error instanceof AuthFailureError) {
                                Utils.logData("AuthFailureError for scenes");
                                hmSceneStateErrorOccurred.put(batchRequestId, true);
                                if (hmSceneStateAuthFailureRequests.containsKey(batchRequestId)) {
                                    Integer currCount = hmSceneStateAuthFailureRequests.get(batchRequestId);
                                    hmSceneStateAuthFailureRequests.put(batchRequestId, currCount == null ? 1 : (currCount + 1));
                                }
                            }
                            else {
                                hmSceneStateErrorOccurred.put(batchRequestId, true);
                            }
                            // Errors are routed through the handler with success false, so the
                            // outstanding count still reaches zero.
                            manageGetStateResponseForScenes(null, listener, errorListener, scenesState, batchRequestId, onErrorGettingState, false, retries);
                        },
                        4500,
                        sceneServerAddressAndToken.length > 1 ? "Bearer " + sceneServerAddressAndToken[1] : ""
                );
            }
        }
    }

    private static void manageGetStateResponseForScenes(JSONArray array,
                                                        Response.Listener<HashMap<String, JSONObject>> successListener,
                                                        Runnable errorListener, HashMap<String, JSONObject> allResults,
                                                        String batchRequestId, Runnable errorGettingState,
                                                        boolean success, int retriesLeft) {

        try {
            // If the batch entry is absent, unboxing the null count throws a NullPointerException
            // and the catch below runs errorListener.
            Integer remainingBatches = (hmSceneStateRequests.get(batchRequestId) - 1);
            hmSceneStateRequests.put(batchRequestId, remainingBatches);

            Integer authFailuresInBatch = hmSceneStateAuthFailureRequests.get(batchRequestId);

            // Replies are merged only while no auth failure has been recorded for the batch, so
            // once any server rejects the token, later successes from other servers are dropped.
            if (success && (remainingBatches >= 0) && (authFailuresInBatch == 0) && array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject objRes = array.getJSONObject(i);
                        // Each element is keyed by its "_id". Elements that are not objects or
                        // lack "_id" are skipped without failing the batch.
                        String sceneId = objRes.getString("_id");
                        allResults.put(sceneId, objRes);
                    } catch (JSONException ignored) {
                    }
                }
            }

            // Only the last outstanding reply decides the outcome. Earlier replies just merge data
            // and lower the count.
            if (remainingBatches == 0) {
                hmSceneStateRequests.remove(batchRequestId);
                hmSceneStateAuthFailureRequests.remove(batchRequestId);

                // Same retry rule as for devices. Retries start at 3 from
                // getSceneBulkState and drop by one each time, so there are at most
                // four attempts.
                if ((authFailuresInBatch > 0) && (retriesLeft >= 1)) {
                    // Retry the call because of auth failures
                    hmSceneStateErrorOccurred.put(batchRequestId, false);
                    errorGettingState.run();
                }
                else if (Boolean.TRUE.equals(hmSceneStateErrorOccurred.get(batchRequestId))) {
                    // The flag is cleared before reporting, so the batch id leaves no error state
                    // behind.
                    hmSceneStateErrorOccurred.put(batchRequestId, false);
                    errorListener.run();
                }
                else successListener.onResponse(allResults);
            }

        }
        catch (NullPointerException ignored) {
            errorListener.run();
        }


    }

    private static void manageGetStateResponse(JSONArray array,
                                               Response.Listener<Pair<HashMap<String, JSONObject>, HashMap<String, JSONObject>>> successListener,
                                               Runnable errorListener, HashMap<String, JSONObject> statuses,
                                               HashMap<String, JSONObject> settings,
                                               String batchRequestId,
                                               Runnable errorGettingState,
                                               boolean success,
                                               int retriesLeft) {

        try {
            // Same counting as for scenes. A missing entry throws on unboxing and ends in
            // errorListener through the catch.
            Integer remainingBatches = (hmDeviceStateRequests.get(batchRequestId) - 1);
            hmDeviceStateRequests.put(batchRequestId, remainingBatches);

            Integer authFailuresInBatch = hmDeviceStateAuthFailureRequests.get(batchRequestId);

            // Merging stops for the rest of the batch once any request has failed with
            // AuthFailureError.
            if (success && (remainingBatches >= 0) && (authFailuresInBatch == 0) && array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject objRes  = array.getJSONObject(i);
                        // An element without "id", or with a non-object "status" or "settings",
                        // throws a JSONException and only that element is skipped.
                        String deviceId = objRes.getString("id");
                        if (objRes.has("status")) {
                            JSONObject status = objRes.getJSONObject("status");
                            // The top-level "online" value is copied into the status object as an
                            // int. For example, {"id":"d1","online":1,"status":{"on":true}} stores
                            // {"on":true,"online":1} under "d1". optInt gives 0 when the value is
                            // not a number.
                            if (objRes.has("online")) {
                                status.putOpt("online", objRes.optInt("online"));
                            }
                            statuses.put(deviceId, status);
                        }
                        // Settings are stored separately and only when present, so a device can
                        // appear in statuses and not in settings.
                        if (objRes.has("settings")) {
                            settings.put(deviceId, objRes.getJSONObject("settings"));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }

            if (remainingBatches == 0) {
                // Count and auth entries are removed here. The error flag stays until it is read
                // and reset below.
                hmDeviceStateRequests.remove(batchRequestId);
                hmDeviceStateAuthFailureRequests.remove(batchRequestId);

                // For example, with two servers and one 401 reply, the count goes from 2 to 1 to 0
                // and authFailuresInBatch is 1, so with retriesLeft 3 the token is refreshed and
                // the batch is re-run with 2.
                if ((authFailuresInBatch > 0) && (retriesLeft >= 1)) {
                    // Retry the call because of auth failures
                    hmDeviceStateErrorOccurred.put(batchRequestId, false);
                    errorGettingState.run();
                }
                else if (Boolean.TRUE.equals(hmDeviceStateErrorOccurred.get(batchRequestId))) {
                    hmDeviceStateErrorOccurred.put(batchRequestId, false);
                    errorListener.run();
                }
                else successListener.onResponse(new Pair<>(statuses, settings));
            }

        }
        catch (NullPointerException ignored) {
            errorListener.run();
        }


    }
}
