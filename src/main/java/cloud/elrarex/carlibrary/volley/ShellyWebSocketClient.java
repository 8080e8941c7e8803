/*
 * Keeps one WebSocket link to a server alive and turns its incoming JSON events into listener
 * callbacks. Connection attempts run on a background thread; failures schedule retries through a
 * main-looper Handler, which also runs the deferred status deliveries and the batched UI-change
 * processing. Incoming messages are dropped unless their device is in the whitelist set by
 * setInterestingDeviceIDs. Per-device timestamps space out status updates. A manual disconnect
 * stops further retries. The constructor only builds the socket, so connect() must be called
 * before anything can be sent or received.
 */
package cloud.elrarex.carlibrary.volley;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cloud.elrarex.carlibrary.Constants;
import cloud.elrarex.carlibrary.helpers.JsonHelper;
import cloud.elrarex.carlibrary.helpers.Utils;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellyWebSocketClient  {
    private final String mURL;
    private SocketManager.OnSocketEventListener onSocketEventListener;
    private final Handler mHandler;
    private Thread mThread;
    public WebSocket mWebSocket;
    /**
     * Counted from the library's ping and pong frame callbacks; nothing here resets them.
     */
    public long pingCount=0, pongCount=0;
    /**
     * Counts connection attempts that failed with ECONNREFUSED since the last successful connect;
     * onConnected sets it back to zero.
     */
    int connectionRefusedCount=0;
    private final Uri mUri;
    private final Object mSendLock = new Object();
    /**
     * Static, so every client instance shares it. onConnected logs its entries and then empties
     * it.
     */
    private final static HashMap<String, Intent> failedMessagesIndexed = new HashMap<>();
    /**
     * Event types sent to the server in the whitelist message, alongside the device IDs.
     */
    private final static Set<String> interestingEvents = new HashSet<String>() {{
        add("api2ui");
        add("Scene:UI");
    }};
    /**
     * Raw device IDs as received in setInterestingDeviceIDs; onTextMessage compares them against
     * the unconverted "id" field of each message.
     */
    private final Set<String> interestingIDs = new HashSet<>();
    /**
     * Time in milliseconds of the last status delivered or deferred for each normalised device ID;
     * it drives the throttle in the status-change branch.
     */
    private final Map<String, Long> lastStatusUpdatesTS = new ConcurrentHashMap<>();
    private boolean manuallyDisconnected = false;
    /**
     * Holds at most one pending delayed status per device; a newer status replaces the older one.
     */
    private final Map<String, DelayDeviceStatusRunnable> delayDeviceStatusRunnableList = new HashMap<>();
    /**
     * Buffer of api2ui data objects awaiting batch delivery; every access synchronizes on the list
     * itself.
     */
    private final List<JSONObject> api2uiMessages = new ArrayList<>();

    public ShellyWebSocketClient(String url, SocketManager.OnSocketEventListener eventListener) {
        onSocketEventListener = eventListener;
        // A main-looper Handler means retries, delayed statuses and api2ui batches all run on the
        // main thread, whatever thread the socket callbacks arrive on.
        mHandler = new Handler(Looper.getMainLooper());
        mURL = url;

        // create a Uri object from the url
        mUri = Uri.parse(url);

        // init the webSocket:
        init(url);
    }

    /**
     * Replaces the whitelist rather than adding to it. Empty strings are skipped and duplicates
     * collapse in the set. A null array leaves the set empty and returns before sending anything.
     */
    public synchronized void setInterestingDeviceIDs(JSONArray deviceIDs) {
        interestingIDs.clear();
        if (null == deviceIDs) return;
        // Add all valid IDs
        for (int i=deviceIDs.length()-1; i >=0; i--)
            if (!deviceIDs.optString(i).isEmpty())
                interestingIDs.add(deviceIDs.optString(i));

        JSONObject message = JsonHelper.buildGenericJsonObject("event", "Client:DeviceWhiteList");
        JsonHelper.addToJson(message, "set", new JSONArray(interestingIDs));
        JsonHelper.addToJson(message, "setTypes", new JSONArray(interestingEvents));

        // The whitelist only reaches the server if the socket is open at this moment; otherwise
        // send returns false and the message is not kept.
        send(message.toString());
    }

    /**
     * Creates the socket and attaches the listener but does not connect. If creation throws,
     * mWebSocket keeps its previous value, so a later connect thread may find it null and exit.
     */
    public void init(String url) {
        try {
            mWebSocket = new WebSocketFactory().createSocket(url)
                    .addListener(new WebSocketListeners());
        } catch (Exception e) {
            Utils.logData("Error creating webSocket for " + url + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void connect() {
        // Stops a second connect from starting while an earlier attempt is still blocking in its
        // thread.
        if (mThread != null && mThread.isAlive()) {
            Utils.logData("*** *** *** THREAD ALREADY RUNNING?? *** *** ***");
            return;
        }
        mThread = new Thread(() -> {
            // With no socket the thread ends quietly, and no retry is scheduled.
            if (mWebSocket == null) return;
            try {
                Utils.logData("wsConnecting to " + mUri.getHost() + " ..");
                mWebSocket.connect();
            } catch (Exception e) {

                // Unwrap the error as much as possible:
                String errMsg;
                // Takes the message from the cause's cause when present, else from the cause, else
                // from the exception itself. This reaches socket errors that the library wraps.
                if ((e.getCause() != null) && (e.getCause().getCause() != null))
                    errMsg = e.getCause().getCause().getMessage();
                else if (e.getCause() != null)
                    errMsg = e.getCause().getMessage();
                else
                    errMsg = e.getMessage();

                Utils.logData("wsConnect to " + mUri.getHost() + " error: " + errMsg);
                if (errMsg != null && errMsg.contains("ECONNREFUSED")) {
                    connectionRefusedCount++;
                    Utils.logData("Got this error " + connectionRefusedCount + " time(s)");
                    // Uses >=, so once the count reaches 15, each further refusal calls the
                    // listener again until a connect succeeds.
                    if (connectionRefusedCount >= 15) {
                        onSocketEventListener.onSocketServerUnreachable();
                    }
                }
                // Every failed attempt schedules a retry, unless the client was disconnected
                // manually.
                retryReconnectAfter(Constants.SOCKET_RETRY_CONNECT_TIMEOUT);
            }
        });
        mThread.start();
    }

    public boolean disconnect() {
        // Set before the posted work runs, so any retry that fires afterwards is not rescheduled
        // by retryReconnectAfter.
        manuallyDisconnected = true;
        if (mWebSocket != null) {
            // The actual disconnect runs later on the main thread. The return value only reports
            // whether a socket existed when this was called.
            mHandler.post(() -> {
                if (mWebSocket != null) {
                    mWebSocket.disconnect();
                    mWebSocket = null;
                    mThread = null;
                }
            });
            return true;
        }
        return false;
    }

    private int reconnectAttempts = 0;
    private final Runnable retryReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectAttempts++;
            Utils.logData("Reconnect to " + mUri.getHost() + " attempt #" + reconnectAttempts);

            // A library socket can only connect from the CREATED state. After a failed or closed
            // connection a fresh socket is built with init before connecting.
            if ((mWebSocket != null && mWebSocket.getState() == WebSocketState.CREATED)) {
                Utils.logData("Attempting to reconnect webSocket");
                connect();
            } else {
                Utils.logData("mWebSocket is NULL or its state is not CREATED");
                mWebSocket = null;
                init(mURL);
                connect();
            }
        }
    };

    private void retryReconnectAfter(long delayMs) {
        // Cancels any retry already queued, so repeated failures leave one pending retry rather
        // than a pile of them.
        mHandler.removeCallbacks(retryReconnectRunnable);
        if (!manuallyDisconnected) {
            Utils.logData("Will retry reconnect to " + mUri.getHost() + " in " + delayMs + "ms");
            mHandler.postDelayed(retryReconnectRunnable, delayMs);
        } else {
            Utils.logData("We were disconnected manually!! Not reconnecting..");
        }
    }

    public boolean isWebSocketConnected() {
        return mWebSocket != null && mWebSocket.isOpen();
    }

    public boolean send(String event, String property, Object value) {
        JSONObject message = JsonHelper.buildGenericJsonObject("event", event);
        JsonHelper.addToJson(message, property, value);
        Utils.logData("*** Sending " + event + "(" + property + ") to " +mUri.getHost() + " ***");
        return send(message.toString());
    }

    /**
     * The text is parsed as JSON and re-serialised before sending. Text that does not parse, or a
     * failing sendText, returns false. So does a closed or null socket. The lock keeps sends from
     * different threads one at a time.
     */
    public boolean send(String message) {
        synchronized (mSendLock) {
            if (mWebSocket != null && mWebSocket.isOpen()) {
                try {
                    JSONObject json = new JSONObject(message);
                    Utils.logData("WEB_SOCKET_DATA_OUT (" + mUri.getHost() + ":" + mUri.getPort() + "): " +
                            (message.length() > 5000 && !"error".equals(json.optString("type", "")) ? message.substring(0,50) + "..." : message));
                    mWebSocket.sendText(json.toString());
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    // Define a listening class, extending the WebSocketAdapter
    // allows to override only what you really need:
    private class WebSocketListeners extends WebSocketAdapter {

        @Override
        public void onConnected(WebSocket socket, Map<String, List<String>> headers) {
            Utils.logData("wsConnected to " + socket.getURI().getHost());
            // A success cancels any retry still queued from an earlier failure and resets both
            // failure counters.
            mHandler.removeCallbacks(retryReconnectRunnable);
            connectionRefusedCount = 0;
            reconnectAttempts = 0;
            onSocketEventListener.onSocketConnect(ShellyWebSocketClient.this);

            // Report any saved intents that failed, then drop them:
            if (failedMessagesIndexed.size() > 0) {
                Utils.logData("Undelivered intents count: " + failedMessagesIndexed.size() + " (" +
                        Arrays.toString(failedMessagesIndexed.keySet().toArray()) + ")");
                // Iterate the keys:
                for (String key : failedMessagesIndexed.keySet()) {
                    // Check the saved intent:
                    Intent intent = failedMessagesIndexed.get(key);
                    if (intent != null) {
                        Utils.logData("Resending a " + key);
                    } else
                        Utils.logData(key + " contains an invalid intent");
                }
                // Entries are only logged, not sent. Clearing the static map drops them for all
                // instances.
                failedMessagesIndexed.clear();
            }
            // Set ping interval every 123 seconds:
            mWebSocket.setPingInterval(Constants.PING_INTERVAL * 1000L);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) {

            // Uses the frame from whichever side closed the connection.
            WebSocketFrame closeFrame = closedByServer ? serverCloseFrame : clientCloseFrame;
            // A link lost, or a socket closed before it connected, has no close frame.
            Utils.logData("wsDisconnected from " + mUri.getHost() + (closedByServer ? " by server" : "") +
                    (closeFrame != null ? ", because [" + closeFrame.getCloseCode() + "] " + closeFrame.getCloseReason() : "") + " :(");

            onSocketEventListener.onSocketDisconnect(ShellyWebSocketClient.this);
            // Strips the old socket of its listener and configuration before dropping the
            // reference. isWebSocketConnected and send then report false until init builds a new
            // socket.
            websocket.clearListeners();
            websocket.clearExtensions();
            websocket.clearHeaders();
            websocket.clearProtocols();
            websocket.clearUserInfo();
            mWebSocket = null;
        }

        @Override
        public void onStateChanged(WebSocket socket, WebSocketState newState) {

        }
 
        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            pingCount++;
            // The adapter's own handler is called after counting.
            super.onPingFrame(websocket, frame);
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            pongCount++;
            super.onPongFrame(websocket, frame);
        }

        /**
         * Removing the pending runnable before posting the new one means that, during a burst,
         * only the latest status for a device is delivered. It arrives one minimum gap after the
         * last message of the burst.
         */
        private void setRunnable(String deviceID, JSONObject status) {
            DelayDeviceStatusRunnable runnable = delayDeviceStatusRunnableList.get(deviceID);
            if (runnable != null) {
                try {
                    // We don't want two runnables in the queue for the same device!
                    mHandler.removeCallbacks(runnable);
                } catch (Exception e) {
                    // We don't need to do anything here..
                };
            }
            runnable = new DelayDeviceStatusRunnable(deviceID, status);
            delayDeviceStatusRunnableList.put(deviceID,  runnable);
            mHandler.postDelayed(runnable, Constants.MIN_TIME_BETWEEN_STATUSES_TO_PROCESS_THEM);
        }

        @Override
        public void onTextMessage(WebSocket socket, String text) {
            Utils.logData("socket received text:" + text);
            JSONObject json = JsonHelper.stringToJsonObject(text);
            // An empty object means the text was not a usable JSON object, and it goes to the log
            // branch at the end.
            if (json.length() > 0) {
                JSONObject data = null, device = json.optJSONObject("device");
                String deviceId = "";
                if (device != null) {
                    deviceId = device.optString("id");
                    // A numeric decimal ID becomes hex and is then padded, for example "255"
                    // becomes "ff" and then "0000ff". IDs starting with "X" keep their text. The
                    // parse failure from any other non-numeric ID is ignored.
                    if (!deviceId.startsWith("X"))  // The XC/XB devices should be left as they are
                        try { deviceId = Long.toHexString(Long.parseLong(deviceId)); } catch (Exception ignore) {}
                    deviceId = checkDeviceID(deviceId);
                    // Messages that carry a device not on the whitelist are dropped. Messages with
                    // no device object go on with an empty deviceId.
                    if (!interestingIDs.contains(device.optString("id")))
                        return;
                }
                switch (json.optString("event")) {
                    case "api2ui":
                        data = json.optJSONObject("data");
                        if (null != data) {
                            // Get the change message:
                            String changeMessage = data.optString("changed", data.optString("added",""));
                            // Check the change message against the list of interesting changes:
                            if (changeMessage.length() > 0 && Constants.API_2_UI_CHANGES.contains(changeMessage.toUpperCase()))
                            {
                                synchronized (api2uiMessages) {
                                    api2uiMessages.add(data);
                                }
                                // Each queued message pushes the batch run 3 seconds further out.
                                // A burst of changes is therefore delivered once, 3 seconds after
                                // its last message.
                                enqueueApi2UiProcessor(3);
                            }
                        }
                        break;
                    case "Scene:UI":
                        data = json.optJSONObject("data");
                        JSONObject notifyUI = data != null ? data.optJSONObject("notifyUI") : null;
                        String scene_id, eventReason;
                        if (notifyUI != null) {
                            scene_id=notifyUI.optString("scene");
                            // A type other than "alarm" or "tmp_sch" is ignored here and execution
                            // falls through as well.
                            switch (eventReason = notifyUI.optString("type")) {
                                case "alarm":
                                    JsonHelper.logJson(data, "ALARM!! ALARM!! ALARM!!");
                                    // A true return ends handling. A false return falls through to
                                    // the log line below.
                                    if (onSocketEventListener.onAlarmSceneReceived(scene_id, notifyUI))
                                        return; // do not process this as it was processed by onAlarmSceneReceived
                                    break;
                                case "tmp_sch":
                                    // optInt gives 0 when "target_temp" is missing or not a
                                    // number.
                                    int targetTemperature = notifyUI.optInt("target_temp");
                                    onSocketEventListener.onThermostatTargetTemperatureChanged(scene_id, targetTemperature);
                                    break;
                            }
                        }
                        // falls through to the sleeping log
                    case "Shelly:Sleeping":
                        Utils.logData("Device "+deviceId+" is now "+(json.optInt("sleeping") > 0 ? "asleep" : "awake"));
                        break;
                    case "Shelly:StatusOnChange":
                        JSONObject status = json.optJSONObject("status");
                        if (device != null && status != null) {
                            // Check if LastDeviceUpdateTS does not exist for this device or if it was long time ago:
                            if (deviceId.toUpperCase().startsWith("XB") ||
                                (!lastStatusUpdatesTS.containsKey(deviceId) ||
                                    ((lastStatusUpdatesTS.getOrDefault(deviceId,0L)) <= 0 ||
                                        (System.currentTimeMillis() - lastStatusUpdatesTS.getOrDefault(deviceId,0L)) >= Constants.MIN_TIME_BETWEEN_STATUSES_TO_PROCESS_THEM))) {
                                lastStatusUpdatesTS.put(deviceId, System.currentTimeMillis());
                                onSocketEventListener.onDeviceStatusUpdate(deviceId, status);
                            } else {
                                // Delay this update, replacing any pending one:
                                setRunnable(deviceId, status);
                                // The timestamp is refreshed even for a deferred update. A steady
                                // stream faster than the gap therefore keeps being deferred until
                                // it pauses.
                                lastStatusUpdatesTS.put(deviceId, System.currentTimeMillis());
                            }
                        }
                        break;
                    case "Shelly:Online":
                        boolean isOnline = json.optInt("online") > 0;
                        Utils.logData("Device "+deviceId+" is now "+(isOnline ? "on" : "off" )+"line!!");
                        onSocketEventListener.onDeviceOnlineStatusUpdate(deviceId, isOnline);
                        break;
                    case "Shelly:Settings":
                        JSONObject settings = json.optJSONObject("settings");
                        if (device != null && settings != null)
                            onSocketEventListener.onDeviceSettingsUpdate(deviceId, settings);
                        break;
                    case "Shelly:CommandResponse":
                        // The ID here comes from a top-level numeric "deviceId". optLong yields 0
                        // when it is missing, giving "0" and, after padding, "000000".
                        String devID = Long.toHexString(json.optLong("deviceId"));
                        data = json.optJSONObject("data");
                        if (data != null) {
                            devID = checkDeviceID(devID);
                            Utils.logData("*** Device " + devID + " command response: " + data + ". Full response: " + json);
                            // Only a failed response, or one with no "isok" field, is reported, as
                            // a status update with a null status.
                            if (!data.optBoolean("isok"))
                                onSocketEventListener.onDeviceStatusUpdate(devID, null);
                        }
                        break;
                    default:
                        Utils.logData("UNRECOGNISED WS MESSAGE: " + text);
                }
            } else {
                Utils.logData("DATA_IN_NOT_OBJECT (" + mUri.getHost() + ":" + mUri.getPort() + "): " +
                        (text.length() > 5000 ? text.substring(0, 50) + "..." : text));
            }
        }

        private void enqueueApi2UiProcessor(int delaySeconds) {
            try {
                mHandler.removeCallbacks(processApi2UiQueue);
            } catch (Exception ignore) {}
            // A delay of zero or less just cancels any pending batch run.
            if (delaySeconds > 0)
                mHandler.postDelayed(processApi2UiQueue, delaySeconds*1000L);
        }

        /**
         * Examples: "xb12" becomes "XB12". "a1b2" is padded to "00a1b2". "1234567" has seven
         * characters, so it is padded to twelve, giving "000001234567". IDs of exactly 6, or of 12
         * or more characters, keep their length.
         */
        private String checkDeviceID(String deviceID) {
            // The XB* devices can not be shrunk
            if (deviceID.toUpperCase().startsWith("XB"))
                return deviceID.toUpperCase();
            while(deviceID.length() < 6)
                deviceID = "0" + deviceID;

            // IDs longer than 6 characters are padded to 12
            if (deviceID.length() > 6 && deviceID.length() < 12)
                while(deviceID.length() < 12)
                    deviceID = "0" + deviceID;
            return deviceID;
        }
    }

    /**
     * Runs on the main thread. The listener is called outside the lock, so socket callbacks can
     * keep queueing while it works.
     */
    private final Runnable processApi2UiQueue = () -> {
        List<JSONObject> batch;
        synchronized (api2uiMessages) {
            Utils.logData("Will process " + api2uiMessages.size() + " api2ui messages...");
            // The listener gets a copy, so clearing the queue does not empty the list it
            // was handed.
            batch = new ArrayList<>(api2uiMessages);
            api2uiMessages.clear();
        }
        this.onSocketEventListener.onBulkUiDataChanged(batch);
    };

    /**
     * Delivers one deferred status for one device and records the delivery time, so the throttle
     * measures the gap from the moment of delivery.
     */
    private class DelayDeviceStatusRunnable implements Runnable {
        private final String deviceID;
        private final JSONObject status;
        public DelayDeviceStatusRunnable(String deviceID, JSONObject status) {
            this.deviceID=deviceID;
            this.status=status;
        }

        @Override
        public boolean equals(Object obj) {
            // Two instances are equal when their device IDs match, whatever status they carry.
            return obj instanceof DelayDeviceStatusRunnable &&
                    ((DelayDeviceStatusRunnable) obj).getDeviceID().equals(this.deviceID);
        }

        public String getDeviceID() {
            return deviceID;
        }

        @Override
        public void run() {
            lastStatusUpdatesTS.put(deviceID,  System.currentTimeMillis());
            onSocketEventListener.onDeviceStatusUpdate(deviceID, status);
        }
    }

    public Uri getUri() {
        return mUri;
    }
}
