/*
 * Finds nearby WiFi networks through the WifiUtils library and keeps the last scan in static
 * fields, which getScanResult and removeScanResult later read and change. saveCurrentWifiNetwork
 * records the network the phone is on and clears the netscan blacklist of the previous one through
 * SharedPreferencesHelper. getCommandURLAddress turns a device command into a URL under
 * BASE_DEVICE_URL. sendCommandThroughURLConnection then sends it as an HTTP GET, optionally
 * through a given Network, and parses the answer as JSON. rpcSendCommand sends a raw endpoint the
 * same way and always returns an object, while the command path returns null on failure.
 */
package cloud.elrarex.applibrary;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.applibrary.helpers.Utils;

import com.thanosfisherman.wifiutils.WifiUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiController {
    /**
     * ALL_INCLUSION is also the mode reported for an empty scan, whatever filter was asked for.
     */
    public enum FilterWiFiMode {
        ALL_GET_WIFI,
        ALL_INCLUSION,
    }

    //SearchSSid's and configuration variables
    public static String BASE_DEVICE_URL = "http://192.168.33.1/";
    /**
     * SSID, network id and BSSID of the network last recorded by saveCurrentWifiNetwork, with
     * quotes stripped from the SSID; the empty string and -1 mean nothing has been recorded yet.
     */
    public static String originalWiFiSSID = "";
    public static int originalWiFiNetworkID = -1;
    public static String originalWifiBSSID = "";
    /**
     * Cache of the last useful scan, shared by the scan callback, getScanResult and
     * removeScanResult; lastScanResultsTimestamp holds when it was last replaced, in epoch
     * milliseconds.
     */
    private static List<ScanResult> lastScanResults = new ArrayList<>();
    private static long lastScanResultsTimestamp = 0;

    public interface ScanWifiNetworksInterface {
        void onScanStarted();
        void onScanSucceeded(FilterWiFiMode mode, JSONArray results);
        void onScanFailed();
    }

    /**
     * Scans for visible WiFi networks and reports the distinct non-empty 2.4 GHz SSIDs.
     */
    public static void scanVisibleWifiNetworks(Activity activity, FilterWiFiMode filter,
                                               ScanWifiNetworksInterface scanListener) {
        Utils.logData("WiFi getAllVisibleWifiNetworks");

        // Without location services no scan is started, and the listener gets onScanFailed without
        // onScanStarted.
        if(!hasLocationServicesEnabled(activity)) {
            scanListener.onScanFailed();
            return;
        }

        final JSONArray wifiList = new JSONArray();
        scanListener.onScanStarted();

        WifiUtils
                .withContext(activity)
                .scanWifi(results -> {
                    Utils.logData("WiFi scan finished with " + results.size() + " result(s)");
                    final long now = System.currentTimeMillis();

                    // an empty result only replaces the cached one when that is empty or
                    // older than 2 minutes
                    if(results.isEmpty()) {
                        // For example, if the cache is 90000 ms old, an empty scan keeps the old
                        // results and they are reported again; at 150000 ms old, the empty list
                        // replaces them and an empty array is reported.
                        if(lastScanResults.isEmpty() || now - lastScanResultsTimestamp > 120_000) {
                            lastScanResults = results;
                            lastScanResultsTimestamp = now;
                        }
                    } else {
                        lastScanResults = results;
                        lastScanResultsTimestamp = now;
                    }

                    //if empty then just report empty
                    if(lastScanResults.isEmpty()) {
                        scanListener.onScanSucceeded(FilterWiFiMode.ALL_INCLUSION, new JSONArray());
                        return;
                    }

                    Utils.logData("wifi networks size is " + lastScanResults.size());
                    // Walks the cache rather than the fresh results, so a kept older scan is
                    // reported in full.
                    for (int i = 0; i < lastScanResults.size(); i++) {
                        ScanResult result = lastScanResults.get(i);
                        if(result.SSID.isEmpty()) {
                            Utils.logData("Ignoring empty SSID");
                            continue;
                        }

                        // skip networks outside the 2.4 GHz band
                        if(result.frequency >= 2500) {
                            Utils.logData("Not sending " + result.SSID + " with frequency " +
                                    result.frequency);
                            continue;
                        }

                        // Removes duplicates by searching the array's JSON text for the quoted
                        // SSID, so an SSID seen from several access points appears once.
                        if (!wifiList.toString().contains("\"" + result.SSID + "\"")) {
                            Utils.logData("Adding " + result.SSID + " (" + result.frequency +
                                    " MHz) to result list, filter:" + filter);
                            wifiList.put(result.SSID);
                        }
                    }

                    // Reports the caller's filter unchanged; the array may be empty when every
                    // entry was skipped.
                    scanListener.onScanSucceeded(filter, wifiList);
                }).start();
    }

    /**
     * Records the current connection in the original fields and in the stored "lastKnownWiFiSSid",
     * and runs onDone only when the network is new.
     */
    public static void saveCurrentWifiNetwork(final Context context, Runnable onDone) {
        final WifiManager wmgr = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wmgr.getConnectionInfo();
        // getSSID wraps UTF-8 names in double quotes; removing them leaves the bare name for
        // comparisons and storage.
        String currentWiFi = wifiInfo.getSSID().replace("\"", "");
        int networkId = wifiInfo.getNetworkId();
        // the callback only runs when the network differs from the saved one
        boolean runCallback = !originalWiFiSSID.equals(currentWiFi) && onDone != null;
        originalWiFiSSID = currentWiFi;
        originalWifiBSSID = wifiInfo.getBSSID();
        originalWiFiNetworkID = networkId;
        // the last known SSID is stored separately so the netscan blacklist of the previous
        // network can be wiped when the network changes
        String lastKnownWifi = SharedPreferencesHelper.getString(context.getApplicationContext(),
                "lastKnownWiFiSSid");
        // Compares against the persisted name, which outlives the process, unlike the static
        // fields.
        if(!lastKnownWifi.equals(originalWiFiSSID)) {
            Utils.logData("Network changed from the last we know. The new one is " +
                    originalWifiBSSID + ". Clearing netScan blacklist for network " +
                    lastKnownWifi);
            SharedPreferencesHelper.clearNetworkNetScanBlacklist(context, lastKnownWifi);
        }
        SharedPreferencesHelper.put(context.getApplicationContext(), "lastKnownWiFiSSid",
                originalWiFiSSID);

        if (runCallback) onDone.run();
    }

    /**
     * Sends a command to the device, through the given network when it is not null.
     */
    public static JSONObject sendCommandThroughThisNetwork(Network process, String endpoint,
                                                           String command) {
        return sendCommandThroughThisNetwork(process, endpoint, command, null, null);
    }

    /**
     * Returns null when the command is unknown or the URL cannot be built. Otherwise it returns
     * whatever sendCommandThroughURLConnection gives, including null when the request throws. Only
     * setWifiSettings reads ssid and pass.
     */
    public static JSONObject sendCommandThroughThisNetwork(Network process, String endpoint,
                                                           String command, String ssid,
                                                           String pass) {
        long started = System.currentTimeMillis();
        JSONObject jsonResponse;
        URL mURL = getCommandURLAddress(command, endpoint, ssid, pass);
        if (mURL == null) {
            return null;
        }
        // the query is left out since it may hold the WiFi password
        Utils.logData("URL: " + mURL.getPath());
        jsonResponse = sendCommandThroughURLConnection(process, mURL);
        long elapsed = System.currentTimeMillis() - started;
        Utils.logData("sendCommandThroughThisNetwork() result: " +
                (jsonResponse != null ? jsonResponse.toString() : "null") + " after " + elapsed +
                " ms");
        return jsonResponse;
    }

    /**
     * Searches the cached scan, including entries the scan listener skipped such as other bands,
     * and returns the first whose SSID matches exactly, or null.
     */
    public static ScanResult getScanResult(String ssid) {
        if (lastScanResults != null) {
            for (int i = 0; i < lastScanResults.size(); i++) {
                if (lastScanResults.get(i) != null && lastScanResults.get(i).SSID.equals(ssid))
                    return lastScanResults.get(i);
            }
        }

        return null;
    }

    /**
     * Drops the entry from the cache, so getScanResult stops finding it until a later scan
     * replaces the list.
     */
    public static void removeScanResult(ScanResult scanResult) {
        lastScanResults.remove(scanResult);
    }

    public static boolean hasLocationServicesEnabled(Context context) {
        if(NetworkUtils.locationServicesEnabled(context)) {
            return true;
        }

        Utils.logData("Location services disabled....");
        return false;
    }

    private static boolean isShellyDevice(String ssid) {
        return ssid.trim().replaceAll("\"", "").toLowerCase()
                .matches("^shelly(.*?)-[0-9A-Fa-f]{6,12}$");
    }

    /**
     * Builds the device URL for a command; endpoint "1" selects the gen1 API, anything else RPC.
     */
    private static URL getCommandURLAddress(String command, String endpoint, String ssid,
                                            String pass) {
        try {
            StringBuilder url = new StringBuilder(BASE_DEVICE_URL);
            // Each command maps to a gen1 path when endpoint is "1" and to an RPC method
            // otherwise. An unknown command sets url to null, so the method returns null. A null
            // command or endpoint throws inside the try and also ends in null.
            switch (command) {
                case "getStatus":
                    if(endpoint.equals("1")) {
                        url.append("status");
                    } else {
                        url.append("rpc/Shelly.GetStatus");
                    }
                    break;

                case "getSettings":
                    if(endpoint.equals("1")) {
                        url.append("settings");
                    } else {
                        url.append("rpc/Shelly.GetConfig");
                    }
                    break;

                case "setWifiSettings":
                    if(endpoint.equals("1")) {
                        // Both values are URL-encoded, so spaces or '&' in them cannot break the
                        // query.
                        url.append("settings/sta?ssid=")
                                .append(Utils.urlEncode(ssid)).append("&key=")
                                .append(Utils.urlEncode(pass)).append("&enabled=1");
                    } else {
                        // The RPC form takes the whole station config as one JSON object,
                        // URL-encoded into the config parameter.
                        JSONObject staConfig = new JSONObject()
                                .put("sta", new JSONObject()
                                .put("ssid", ssid)
                                .put("pass", pass)
                                .put("enable", true));
                        url.append("rpc/WiFi.SetConfig?config=").append(
                                Utils.urlEncode(staConfig.toString()));
                    }
                    break;

                case "enableCloud":
                    if(endpoint.equals("1")) {
                        url.append("settings/cloud/?enabled=1");
                    } else {
                        url.append("rpc/Cloud.SetConfig?config=").append(
                                Utils.urlEncode("{\"enable\":true}"));
                    }
                    break;
                default:
                    url = null;
            }
            if (url != null) {
                return new URL(url.toString());
            }
        } catch (Exception e) {
            /* ignore */
        }

        return null;
    }

    /**
     * Queries the given endpoint on the device. Returns an object with an "error" entry when
     * there is no answer or the answer holds an error.
     */
    public static JSONObject rpcSendCommand(Network process, String getStatusUrlEndpoint) {
        long started = System.currentTimeMillis();
        // Prefilled with an error, so every early exit returns an object that callers can test
        // with has("error").
        JSONObject statusResponse = new JSONObject();
        try {
            statusResponse.put("error", "Device is not a Shelly");
            JSONObject response = sendCommandThroughURLConnection(process, new URL(BASE_DEVICE_URL +
                    getStatusUrlEndpoint));
            // With no answer the prefilled message is returned; an answer with its own error
            // replaces that message with the device's value.
            if (response == null) {
                return statusResponse;
            } else if (response.has("error")) {
                statusResponse.put("error", response.get("error"));
                return statusResponse;
            }
            statusResponse = response;
            long elapsed = System.currentTimeMillis() - started;
            Utils.logData("WiFi.GetStatus response: " + statusResponse + " after " + elapsed +
                    " ms");
            return statusResponse;
        } catch (Exception ex) {
            Utils.logData("Failed to get device WiFi.Status: " + ex.getMessage());
            ex.printStackTrace();
        }
        return statusResponse;
    }

    private static JSONObject sendCommandThroughURLConnection(Network network, URL mURL) {
        HttpURLConnection connection = null;
        JSONObject jsonResponse = null;
        try {
            // A non-null Network binds the request to that network, rather than to whichever
            // network the system routes through by default.
            if (network != null) {
                connection = (HttpURLConnection) network.openConnection(mURL);
            } else {
                connection = (HttpURLConnection) mURL.openConnection();
            }
            // Connect and read each wait up to 60 seconds, so a silent device can block the caller
            // for minutes; Android rejects this network I/O on the main thread.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("GET");

            InputStream inputStream;
            // Codes below 400 read the normal body, while 4xx and 5xx read the error body, so the
            // device's message is still parsed.
            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                Utils.logData("THE REQUEST WAS A SUCCESS");
                inputStream = connection.getInputStream();
            } else {
                Utils.logData("THE REQUEST FAILED WITH CODE " + connection.getResponseCode());
                inputStream = connection.getErrorStream();
            }
            String inputText = Utils.getStringFromInputStream(inputStream);
            try {
                jsonResponse = new JSONObject(inputText);
            } catch (JSONException e) {
                // a non-JSON answer is reported as an error with the response code
                Utils.logData("The device did not answer with a JSON.");
                // For example, a 404 with body Not Found becomes {"error":"404 : Not Found"}.
                inputText = connection.getResponseCode() + " : " + inputText;
                jsonResponse = new JSONObject();
                jsonResponse.put("error", inputText);
            }
        } catch (final Exception ex) {
            // Any exception leaves jsonResponse null, which callers see as no answer.
            Utils.logData("Failed to get device WiFi.Status: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Disconnect runs on every path, including after exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return jsonResponse;
    }
}
