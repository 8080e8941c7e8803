package cloud.elrarex.carlibrary.volley;

import android.content.Context;
import android.net.Uri;

import cloud.elrarex.carlibrary.helpers.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketManager {
    private final Map<String, ShellyWebSocketClient> socketList = new HashMap<>();
    private final Context mContext;
    private final OnSocketEventListener mListener;
    private final SocketSettingsInterface socketSettingsImpl;
    private int socketsAwaitingDisconnect = 0;
    private Runnable onAllSocketsClosed;
    /**
     * Keeps socketList in step with connect and disconnect events before forwarding every event to
     * mListener.
     */
    private final OnSocketEventListener mySocketEventListener = new OnSocketEventListener() {
        @Override
        public void onSocketReconnecting() {
            mListener.onSocketReconnecting();
        }

        @Override
        public void onSocketConnect(ShellyWebSocketClient client) {
            // Inserts only when absent, so a socket already registered by addSocket is never
            // replaced.
            if (!socketList.containsKey(client.getUri().getHost())) {
                socketList.put(client.getUri().getHost(), client);
            }
            mListener.onSocketConnect(client);
        }

        @Override
        public void onSocketDisconnect(ShellyWebSocketClient client) {
            socketList.remove(client.getUri().getHost());
            mListener.onSocketDisconnect(client);
            // The counter is above zero only after closeSockets(Runnable). Disconnects at other
            // times remove the socket but leave the counter and callback alone.
            if (socketsAwaitingDisconnect > 0) {
                socketsAwaitingDisconnect--;
                Utils.logData("Sockets remaining to be disconnected: " + socketsAwaitingDisconnect);
                if (socketsAwaitingDisconnect == 0 && onAllSocketsClosed != null) {
                    // all sockets have been closed, now we can run our code
                    onAllSocketsClosed.run();
                }
            }
        }

        @Override
        public void onSocketServerUnreachable() {
            mListener.onSocketServerUnreachable();
        }

        @Override
        public void onDeviceStatusUpdate(String deviceId, JSONObject data) {
            mListener.onDeviceStatusUpdate(deviceId, data);
        }

        @Override
        public void onDeviceSettingsUpdate(String deviceId, JSONObject data) {
            mListener.onDeviceSettingsUpdate(deviceId, data);
        }

        @Override
        public void onDeviceOnlineStatusUpdate(String deviceId, boolean isOnline) {
            mListener.onDeviceOnlineStatusUpdate(deviceId, isOnline);
        }

        @Override
        public void onDeviceDeleted(String mdns) {
            mListener.onDeviceDeleted(mdns);
        }

        @Override
        public void onSceneDeleted(String sceneId) {
            mListener.onSceneDeleted(sceneId);
        }

        @Override
        public void onGroupDeleted(String groupId) {
            mListener.onGroupDeleted(groupId);
        }

        @Override
        public void onRoomDeleted(String roomId) {
            mListener.onRoomDeleted(roomId);
        }

        @Override
        public void onBulkUiDataChanged(List<JSONObject> list) {
            mListener.onBulkUiDataChanged(list);
        }

        @Override
        public void onThermostatTargetTemperatureChanged(String thermostatMdns, int temperature) {
            mListener.onThermostatTargetTemperatureChanged(thermostatMdns, temperature);
        }

        @Override
        public void onSceneEnabledStateChanged(String sceneId, boolean enabled) {
            mListener.onSceneEnabledStateChanged(sceneId, enabled);
        }

        @Override
        public void onAlarmSceneTriggered(String sceneId, boolean state, String token) {
            mListener.onAlarmSceneTriggered(sceneId, state, token);
        }

        @Override
        public boolean onAlarmSceneReceived(String sceneId, JSONObject scene) {
            return mListener.onAlarmSceneReceived(sceneId, scene);
        }
    };


    /**
     * The socket of a device server: %1$s its host, %2$s the access token. A setting, so runs and tests can
     * point it at a socket of their own.
     */
    public static String SOCKET_URL_FORMAT = "wss://%1$s:6113/shelly/wss/hk_sock?t=%2$s";

    public SocketManager(Context context, OnSocketEventListener listener, SocketSettingsInterface socketSettingsImpl) {
        this.mContext = context;
        this.mListener = listener;
        this.socketSettingsImpl = socketSettingsImpl;
    }

    public int getActiveSocketCount() {
        return socketList.size();
    }

    /**
     * Finds all hosts that have been assigned a socket
     *
     * @return Set of hosts
     */
    public Set<String> getActiveSocketHosts() {
        // The returned set is the map's live key view, so it changes as sockets are added or
        // removed.
        return socketList.keySet();
    }

    public void sendToAllSockets(String data) {
        for (ShellyWebSocketClient ws : socketList.values()) {
            Utils.logData("*** Sending data to socket " + ws.getUri().getHost() + ": [" + data.length() + "] " + data);
            ws.send(data);
        }
    }

    /**
     * sURL must be the host key used by the map, not a full URL.
     */
    public void sendToSpecificSocket(String sURL, String message) {
        ShellyWebSocketClient ws = socketList.get(sURL);
        if (ws != null) {
            Utils.logData("*** Sending " + message.length() + " bytes to socket " + sURL + " ***");
            ws.send(message);
        } else {
            Utils.logData("*** No available socket instance for host " + sURL + " ***");
        }
    }

    public boolean hasSocketForThisInstance(String sURL) {
        return socketList.containsKey(sURL);
    }

    /**
     * Applies only to sockets that exist now. Sockets added later are not given these IDs here.
     */
    public void setInterestingDevices(JSONArray deviceIds) {
        for (ShellyWebSocketClient ws : socketList.values()) {
            ws.setInterestingDeviceIDs(deviceIds);
        }
    }

    /**
     * Makes sure that all sockets we need are open and running. Sockets are only opened
     * when an access token is available.
     */
    public void openSockets() {
        openSockets(false);
    }

    public void openSockets(boolean forceOpen) {
        // Opens sockets only when fewer exist than configured servers, or when forced, and only
        // with a non-empty access token. Even when forced, hosts that already have a socket are
        // skipped by addSocket.
        if ((socketList.size() < socketSettingsImpl.getDeviceServers().size() || forceOpen) &&
                !socketSettingsImpl.getAccessToken().isEmpty()) {
            // The copy works on a snapshot of the configured servers with duplicates removed.
            Set<String> allURLs = new HashSet<>(socketSettingsImpl.getDeviceServers());
            Utils.logData("*** Sockets to open: " + allURLs + " ***");
            for (ShellyWebSocketClient ws : socketList.values()) {
                Utils.logData("*** Currently opened: " + ws.getUri().getHost() + " ***");
            }
            if (!allURLs.isEmpty()) {
                for (String sURL : allURLs) {
                    addSocket(sURL);
                }
            }
        }
    }

    /**
     * Adds a new socket to a given host, using the access token, etc.
     *
     * @param sURL Socket URL to add
     */
    public void addSocket(String sURL) {
        if (sURL == null) return; // invalid parameters
        if (!sURL.startsWith("http") && !sURL.startsWith("ws:") && !sURL.startsWith("wss:")) {
            sURL = "https://" + sURL;
        }
        Utils.logData("*** |=> PROCESSING " + sURL);
        Uri hostUri = Uri.parse(sURL);
        // The map is keyed by host, so each host has at most one socket, whatever scheme or port
        // the URL carried.
        if (socketList.containsKey(hostUri.getHost())) {
            Utils.logData("*** Skipping WebSocket to " + hostUri.getHost() + " as it is already about to be opened ***");
            return;
        }

        String socketUri;
        if (sURL.startsWith("ws:") || sURL.startsWith("wss:")) {
            socketUri = sURL; // websocket URLs are used as given
        } else {
            // Sockets to plain or https hosts use SOCKET_URL_FORMAT with the access token. Only the
            // host of sURL is kept, so any path or port in it is dropped.
            socketUri = String.format(SOCKET_URL_FORMAT, hostUri.getHost(), socketSettingsImpl.getAccessToken());
        }
        // the socket URL may carry the access token, so only the host is logged
        Utils.logData("*** Adding WebSocket to " + hostUri.getHost() + " ***");
        ShellyWebSocketClient newWebSocket = new ShellyWebSocketClient(socketUri, mySocketEventListener);
        newWebSocket.connect();
        // The entry is stored right after connect(). When onSocketConnect fires later, it finds
        // the host already present and keeps this instance.
        socketList.put(hostUri.getHost(), newWebSocket);
    }

    public void reconnectSockets() {
        Utils.logData("*** Reconnecting " + socketList.size() + " socket" + (socketList.size() != 1 ? "s" : "") + " ***");
        for (ShellyWebSocketClient ws : socketList.values()) {
            // Only sockets that report they are not connected are reconnected. Connected ones are
            // left untouched.
            if (!ws.isWebSocketConnected()) {
                ws.connect();
            }
        }
    }

    public void closeSockets() {
        closeSockets(null);
    }

    /**
     * This method will close all sockets and cause onSocketDisconnect to be fired for all of them,
     * but we should count how many sockets actually were opened so that we can then fire a custom
     * task only after ALL sockets have been closed, instead of doing it too soon and not after
     * they have all been actually disconnected.
     */
    public void closeSockets(Runnable runnable) {
        // Only sockets whose disconnect() returns true are counted and awaited. If none do, the
        // callback runs at once below. Calling this again replaces any callback still waiting.
        socketsAwaitingDisconnect = 0;
        this.onAllSocketsClosed = runnable;
        Utils.logData("*** Disconnecting " + socketList.size() + " socket" + (socketList.size() != 1 ? "s" : "") + " ***");
        for (ShellyWebSocketClient ws : socketList.values()) {
            if (ws.disconnect()) {
                socketsAwaitingDisconnect++;
            }
        }
        Utils.logData("*** All sockets told to disconnect ***");
        if (socketsAwaitingDisconnect == 0) {
            if (onAllSocketsClosed != null) {
                onAllSocketsClosed.run();
            }
        }
    }


    public boolean areAllSocketsConnected() {
        // Compares counts only, not which hosts are present. It is false when no socket exists,
        // even if no servers are configured.
        return !socketList.isEmpty() && socketList.size() == socketSettingsImpl.getDeviceServers().size();
    }

    public interface OnSocketEventListener {
        void onSocketReconnecting();

        void onDeviceStatusUpdate(String mdns, JSONObject status);

        void onDeviceSettingsUpdate(String mdns, JSONObject settings);

        void onThermostatTargetTemperatureChanged(String mdns, int target);

        void onSocketConnect(ShellyWebSocketClient ws);

        void onSocketDisconnect(ShellyWebSocketClient ws);

        void onDeviceOnlineStatusUpdate(String mdns, boolean isOnline);

        void onDeviceDeleted(String mdns);

        void onSceneDeleted(String sceneId);

        void onSceneEnabledStateChanged(String sceneId, boolean isActive);

        void onAlarmSceneTriggered(String sceneId, boolean isActive, String token);

        boolean onAlarmSceneReceived(String sceneId, JSONObject data);

        void onGroupDeleted(String id);

        void onRoomDeleted(String id);

        void onBulkUiDataChanged(List<JSONObject> dataList);

        void onSocketServerUnreachable();
    }

    public interface SocketSettingsInterface {
        Set<String> getDeviceServers();

        String getAccessToken();
    }
}
