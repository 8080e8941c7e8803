/*
 * Finds paired watches through the Wearable Data Layer API and pushes device lists, status and
 * login data to them. Node lookups run on new threads that block on Tasks.await and report through
 * callbacks. Sends go either through the DataClient as timestamped data items or through the
 * MessageClient to one node. enumerateWearables fills a static cache that getBestNodeID and the
 * getters read, so these see nothing until an enumeration succeeds. sendDevices chains two
 * messages per node, and clearAllDevices reuses it with an empty map to blank each capable watch.
 */
package cloud.elrarex.smartcontrol.wearable;

import android.content.Context;
import android.os.Build;

import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.VendorSpecificUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WearableConnector {
    public interface OnWearablesEnumerationResult {
        void wearablesEnumerated(List<Node> nodes);
    }

    public interface OnWearablesWithCapabilityEnumerationResult {
        void wearablesEnumerated(Set<Node> nodes);
    }

    public interface OnWearableCommunicationResult {
        void communicationComplete(boolean successful, String error);
    }

    /**
     * Cached result of the last successful enumerateWearables call; the whole list is replaced
     * each time and starts empty.
     */
    private static List<Node> wearablesAvailable = new ArrayList<>();
    /**
     * Number of nodes still to answer during clearAllDevices; each send callback decrements it.
     */
    private static int wearablesToClear = 0;

    public static void enumerateWearables(Context context, final OnWearablesEnumerationResult result) {
        // Only API levels above 26 do anything here; on lower levels the callback is never called.
        if (Build.VERSION.SDK_INT > 26) {
            new Thread() {
                public void run() {
                    try {
                        // Tasks.await blocks, which is why this runs on its own thread; the
                        // callback also runs on that thread.
                        wearablesAvailable = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
                        if (result != null)
                            result.wearablesEnumerated(wearablesAvailable);
                    }
                    catch (Exception ex) {
                        // On failure the cache keeps its previous contents while the caller gets
                        // an empty list.
                        if (result != null)
                            result.wearablesEnumerated(new ArrayList<>());
                    }
                }
            }.start();
        }
    }

    public static void enumerateWearablesWithCapability(Context context, final String capabilityName, final OnWearablesWithCapabilityEnumerationResult result) {
        Utils.logData("Searching for connected wearables with capability " + capabilityName);
        new Thread(() -> {
            try {
                CapabilityClient capabilityClient = Wearable.getCapabilityClient(context);
                // FILTER_REACHABLE limits the result to nodes with the capability that can be
                // reached right now.
                CapabilityInfo capabilityInfo = Tasks.await(capabilityClient.getCapability(capabilityName, CapabilityClient.FILTER_REACHABLE));
                Utils.logData("Nodes: " + capabilityInfo.getNodes());
                if (result != null)
                    result.wearablesEnumerated(capabilityInfo.getNodes());
            }
            catch (Exception ex) {
                // On failure the callback gets an empty set.
                Utils.logData("Capability lookup failed: " + ex.getMessage());
                if (result != null)
                    result.wearablesEnumerated(new HashSet<>());
            }
        }).start();
    }

    public static void sendDeviceStatus(Context context, String deviceID, JSONObject status, WearableConnector.OnWearableCommunicationResult handler) {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/deviceStatusUpdate");

        dataMap.getDataMap().putString("deviceID", deviceID);
        // The JSON is stored as a string because a DataMap cannot hold a JSONObject.
        dataMap.getDataMap().putString("status", status.toString());
        WearableConnector.sendDataRequest(context, dataMap, handler);
    }

    public static void sendDiscoveredDevices(Context context, JSONObject deviceList, WearableConnector.OnWearableCommunicationResult handler) {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/discoveredDevices");

        dataMap.getDataMap().putString("devices", deviceList.toString());
        WearableConnector.sendDataRequest(context, dataMap, handler);
    }

    public static void sendDevicesAfterDeviceList(Context context) {
        final String cap = "cloud.elrarex.capability.ACCEPT_SHELLY_DEVICES";

        enumerateWearablesWithCapability(context, cap, (nodes) -> {
            Utils.logData("Just sending devices to " + nodes.size() + " wearable(s)");
            if (!nodes.isEmpty()) {
                for (Node node : nodes) {
                    // Each node gets the map built from the device IDs stored for that node's ID,
                    // so different watches can receive different lists.
                    final HashMap<String, JSONObject> deviceList = VendorSpecificUtils.getHashMapForWearables(PerUserPreferences.getDeviceIDsSentToWearable(node.getId()));
                    WearableConnector.sendDevices(context, node.getId(), deviceList, (aBoolean, error) -> {
                        if (aBoolean)
                            Utils.logData("Just sent " + deviceList.size() + " device(s) to " + node.getDisplayName());
                        else
                            Utils.logData("Just failed to send " + deviceList.size() + " device(s) to " + node.getDisplayName() + " because \"" + error + "\"");
                    });
                }
            }
        });
    }

    /**
     * Sends the device list first and the credentials only if that message succeeds; result gets
     * the second message's outcome or the first failure.
     */
    public static void sendDevices(Context context, String nodeID, HashMap<String, JSONObject> deviceList, OnWearableCommunicationResult result) {
        final JSONObject devices = new JSONObject();
        final JSONObject authInfo = new JSONObject();

        try {
            // A null or empty map sends an empty device object and blank credentials, which is how
            // clearAllDevices wipes a watch.
            if (deviceList != null && !deviceList.isEmpty()) {
                for (Map.Entry<String, JSONObject> dev : deviceList.entrySet())
                    devices.put(dev.getKey(), dev.getValue());
                authInfo.put("authToken", PerUserPreferences.getString("authToken", "")).put("tokenUser", PerUserPreferences.getString("tokenUser", "")).put("userApiUrl", PerUserPreferences.getString("userApiUrl", ""));
            }
            else
                authInfo.put("authToken", "").put("tokenUser", "").put("userApiUrl", "");
        }
        catch (Exception ignored) { }

        Utils.logData("Will send those devices to wearable " + nodeID + ": " + devices);
        WearableConnector.sendMessage(context, nodeID, "/deviceList", devices.toString(), (aBoolean, error) -> {
            if (aBoolean)
                WearableConnector.sendMessage(context, nodeID, "/authToken", authInfo.toString(), result);
            else
                result.communicationComplete(false, error);
        });
    }

    public static void clearAllDevices(Context context, Runnable handler) {
        // The count is reset before enumerating. With no capable nodes the loop sends nothing and
        // the handler runs at once.
        wearablesToClear = 0;

        enumerateWearablesWithCapability(context, "cloud.elrarex.capability.ACCEPT_SHELLY_DEVICES", (nodes) -> {
            // The count is set to the node count so each send callback can decrement it. For
            // example, with 3 nodes it goes 3, 2, 1, 0, and the handler runs at 0.
            wearablesToClear = nodes.size();
            if (nodes.isEmpty() && handler != null)
                handler.run();
            for (Node node : nodes) {
                Utils.logData("Sending CLEAR_DEVICES to node " + node.getId());
                WearableConnector.sendDevices(context, node.getId(), new HashMap<>(), (successful, error) -> {
                    // The logged count is the value after this callback's decrement, computed
                    // before it happens.
                    Utils.logData("CLEAR_DEVICES sent to " + node.getId() + ". Wearables remaining: " + (wearablesToClear - 1) + ". Success: " + successful + ", errors: " + error);
                    if (--wearablesToClear <= 0 && handler != null)
                        handler.run();
                });
            }
        });
    }

    public static void sendDataRequest(Context context, PutDataMapRequest request, WearableConnector.OnWearableCommunicationResult handler) {
        // The timestamp makes each item's content differ, so an identical payload sent twice still
        // counts as a data change.
        request.getDataMap().putLong("t", System.currentTimeMillis());
        Utils.logData("Sending request: " + request.getDataMap());
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest())
                .addOnSuccessListener(item -> {
                    Utils.logData("!!!!!!!!!!!!!!!!!!! Wearable request completed: " + item);
                    // handler must be non-null; Task listeners added without an executor run on
                    // the main thread.
                    handler.communicationComplete(true, null);
                })
                .addOnFailureListener(e -> {
                    Utils.logData("---------------------- Wearable request failed: " + e.getMessage());
                    e.printStackTrace();
                    handler.communicationComplete(false, e.getMessage());
                });
    }

    /**
     * Returns the first nearby node in the cache; if none is nearby, the last node in the list;
     * null if the cache is empty. With [A, B nearby, C] it returns B; with [A, C], neither nearby,
     * it returns C.
     */
    public static String getBestNodeID() {
        String nodeID = null;

        for (Node node : wearablesAvailable) {
            nodeID = node.getId();
            if (node.isNearby())
                break;
        }

        return nodeID;
    }

    public static void sendMessage(Context context, String nodeID, String cmd, String payload, OnWearableCommunicationResult result) {
        // With a null node ID nothing is sent and result is never called.
        if (nodeID != null) {
            // The payload is encoded with the platform default charset.
            Wearable.getMessageClient(context)
                    .sendMessage(nodeID, cmd, payload.getBytes())
                    .addOnSuccessListener((successTask) -> {
                        result.communicationComplete( true, null);
                    })
                    .addOnFailureListener((failureTask) -> {
                        result.communicationComplete( false, failureTask.getMessage());
                    });
        }
    }

    /**
     * The results of these sends are only logged.
     */
    public static void sendMessageToWearablesWithCapability(Context context, String capability, String path, String message) {
        enumerateWearablesWithCapability(context, capability, (nodes) -> {
            for (Node node : nodes) {
                Utils.logData("Sending to " + node.getDisplayName() + " at " + path + ": " + message);
                WearableConnector.sendMessage(context, node.getId(), path, message, (success, error) -> {
                    if (success)
                        Utils.logData("Message sent to " + node.getDisplayName() + " at " + path);
                    else
                        Utils.logData("Error sending token to " + node.getDisplayName() + ": " + error);
                });
            }
        });
    }

    /**
     * Returns the cached list itself, so later enumerations do not change a reference the caller
     * already holds.
     */
    public static List<Node> getAvailableWearables() {
        return wearablesAvailable;
    }

    public static int getAvailableWearablesCount() {
        return wearablesAvailable.size();
    }
}
