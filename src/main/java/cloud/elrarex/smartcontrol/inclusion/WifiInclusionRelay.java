/*
 * Runs the Wi-Fi side of including a device. It joins the network from WifiController's scan
 * result for the device ID and starts ConfigureConnectedWifiDeviceThread. Later it connects again
 * with the device's scan result and the target password and starts VerifyWifiInclusionThread. At
 * the end it disconnects, forgets that network and reports through WifiInclusionResult. Both
 * connection flows share the wifiConnected flag, reset at the start of each, so a repeated success
 * callback starts only one worker thread; getDeviceInformation parses the device's "shelly"
 * endpoint into the DiscoveredBleDevice, and the static rpc helpers build command paths for
 * WifiController.rpcSendCommand.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.app.Activity;
import android.net.Network;
import android.net.wifi.ScanResult;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiInclusionRelay {
    /**
     * Held weakly so this object does not keep the activity alive; each method reads it again and
     * returns quietly, without reporting anything, once it is gone.
     */
    private final WeakReference<MainActivity> refMainActivity;
    private final WifiInclusionResultInterface wifiInclusionResult;

    /**
     * Set by the first success callback of a connection attempt; any later success callback of
     * that attempt sees true and returns.
     */
    private boolean wifiConnected = false;

    public WifiInclusionRelay(MainActivity activity) {
        this.refMainActivity = new WeakReference<>(activity);
        wifiInclusionResult = new WifiInclusionResult(activity);
    }

    public void connectDeviceToWiFi(String deviceID, String devicePassword, String targetWiFiSSID, String targetWiFiPassword) {
        Utils.logData("Will include " + deviceID + " to " + targetWiFiSSID + " (Timeout: 60 sec)");
        // Reset before the null check, so a true left by an earlier flow cannot block this
        // attempt's success callback.
        wifiConnected = false;

        if (refMainActivity.get() == null) return;

        MainActivity mainActivity = refMainActivity.get();

        // A null result means the device ID is not among WifiController's scan results, and
        // failure is reported at once without trying to connect.
        ScanResult scanResult = WifiController.getScanResult(deviceID);
        if (scanResult != null) {
            WifiUtils.withContext(mainActivity)
                    .connectWithScanResult(scanResult, devicePassword, false)
                    .setTimeout(60000)
                    .onConnectionResult(new ConnectionSuccessListener() {
                        @Override
                        public void success() {
                            if (wifiConnected) return;
                            wifiConnected = true;
                            // The device record is built from the scan result, with the scan level
                            // as its signal strength.
                            DiscoveredBleDevice foundDevice = new DiscoveredBleDevice(scanResult, null).setSignalStrength(scanResult.level);
                            // Configuration runs on its own thread and receives this relay so it
                            // can call back into it.
                            new ConfigureConnectedWifiDeviceThread(
                                    WifiInclusionRelay.this, foundDevice, devicePassword, targetWiFiSSID, targetWiFiPassword
                            ).start();
                        }

                        @Override
                        public void failed(ConnectionErrorCode errorCode) {
                            // Failure or timeout is reported and wifiConnected stays false.
                            wifiInclusionResult.reportIncludingInWifiFailed();
                        }
                    })
                    .start();
        } else {
            wifiInclusionResult.reportIncludingInWifiFailed();
        }
    }


    public void reconnectAndVerifyWiFiInclusion(DiscoveredBleDevice device, JSONObject deviceInfo, String targetWiFiPassword, String targetWiFiSSID) {
        Utils.logData("Connecting back to " + device.getName());
        wifiConnected = false;

        if (refMainActivity.get() == null) return;

        // Connects with the device's stored scan result but the target network password, as passed
        // in.
        WifiUtils.withContext(refMainActivity.get())
                .connectWithScanResult(device.getScanResult(), targetWiFiPassword, false)
                .setTimeout(60000)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        if (wifiConnected) return;

                        wifiConnected = true;
                        if (refMainActivity.get() != null) {
                            // The IP lookup and the thread start run on the UI thread; the IP is
                            // only logged.
                            refMainActivity.get().runOnUiThread(() -> {
                                String ipOfSsid = NetworkUtils.getIPAddress(true);
                                Utils.logData("Connected to " + device.getName() + " with IP " + ipOfSsid);
                                new VerifyWifiInclusionThread(WifiInclusionRelay.this, device, deviceInfo, targetWiFiSSID).start();
                            });
                        }
                    }

                    @Override
                    public void failed(ConnectionErrorCode errorCode) {
                        wifiInclusionResult.reportIncludingInWifiFailed();
                    }
                })
                .start();
    }

    /**
     * Sends a GET to BASE_DEVICE_URL + "shelly" over the given network, or the default route when
     * it is null, stores the parsed body into the device and returns it as JSON. Any exception
     * gives an empty JSONObject, and whenever configuration did not finish the device revision is
     * set to "".
     */
    public JSONObject getDeviceInformation(Network network, DiscoveredBleDevice device) {
        HttpURLConnection httpURLConnection = null;
        JSONObject jsonInformation = null;
        boolean deviceConfigured = false;

        try {
            long startTime = System.currentTimeMillis();
            URL url = new URL(WifiController.BASE_DEVICE_URL + "shelly");
            httpURLConnection = (network != null) ?
                    (HttpURLConnection) network.openConnection(url) :
                    (HttpURLConnection) url.openConnection();

            Utils.logData("URL: " + url.getPath());
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setConnectTimeout(60000);
            httpURLConnection.setRequestMethod("GET");

            // reading inputStream must be after setting the method to GET
            InputStream inputStream;
            // Codes below 400 read the normal stream and others the error stream; both bodies are
            // parsed the same way, so an error body that is valid JSON still configures the
            // device.
            if (httpURLConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                Utils.logData("THE REQUEST WAS A SUCCESS");
                inputStream = httpURLConnection.getInputStream();
            } else {
                Utils.logData("THE REQUEST FAILED WITH CODE " + httpURLConnection.getResponseCode());
                inputStream = httpURLConnection.getErrorStream();
            }

            String response = Utils.getStringFromInputStream(inputStream);
            // Configuration runs before the JSONObject below is built: on invalid JSON it returns
            // false, then the constructor throws and the catch returns an empty object. The
            // elapsed time counts from before the connection opened and is only logged.
            deviceConfigured = configureDiscoveredBleDevice(device, response, (System.currentTimeMillis() - startTime));
            jsonInformation = new JSONObject(response);

        } catch (Exception e) {
            Utils.logData("Failed to check device revision: " + e.getMessage());
            e.printStackTrace();
            jsonInformation = new JSONObject();
        } finally {
            // Disconnects on success and on failure alike.
            if (httpURLConnection != null) {
                Utils.logData("DISCONNECTING FROM " + httpURLConnection);
                httpURLConnection.disconnect();
            }
        }

        if (!deviceConfigured) device.setRevision("");
        return jsonInformation;
    }

    // put json data in the device
    private static boolean configureDiscoveredBleDevice(DiscoveredBleDevice device, String response, long timeTaken) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            device.setDeviceInformation(jsonObject);

            String revisionOfDevice;
            // Revision comes from a positive "gen", e.g. gen 2 gives "2"; otherwise a "model" key
            // gives "2" and its absence gives "1".
            if (jsonObject.has("gen") && jsonObject.optInt("gen") > 0) {
                revisionOfDevice = jsonObject.optString("gen");
            } else {
                revisionOfDevice = jsonObject.has("model") ? "2" : "1";
            }
            device.setRevision(revisionOfDevice);

            // Long IDs apply when "longid" is positive or the revision is anything but "1".
            boolean isNewHardware = jsonObject.optInt("longid", 0) > 0 || !"1".equals(revisionOfDevice);
            device.setLongID(isNewHardware);

            // Short IDs keep the lowercase MAC from its seventh character, e.g. "a4cf12ab34cd"
            // gives "ab34cd". A MAC under six characters, including a missing one read as "",
            // throws StringIndexOutOfBoundsException, which passes the JSONException catch and
            // reaches getDeviceInformation's catch, giving empty JSON and revision "".
            device.setDeviceID((device.isLongID()) ?
                    jsonObject.optString("mac").toLowerCase() :
                    jsonObject.optString("mac").toLowerCase().substring(6));

            Utils.logData("Check revision response: " + response + " after " + timeTaken + " ms");
            Utils.logData("DEVICE REVISION: " + revisionOfDevice);

            return true;

        } catch (JSONException e) {
            // Only JSON parse errors return false here.
            return false;
        }
    }


    /**
     * On the UI thread, removes the scan result, disconnects and forgets the device's network,
     * then reports the device info as processed; an exception from these steps reports failure
     * instead. The report is made right after the disconnect is requested, not from its listener.
     */
    public void deviceInclusionFinished(DiscoveredBleDevice targetDevice, JSONObject deviceInfo) {
        if (refMainActivity.get() != null) {
            refMainActivity.get().runOnUiThread(() -> {
                try {
                    Utils.logData("Device included successfully: " + targetDevice);
                    disconnectAndForgetDevice(targetDevice, true);
                    wifiInclusionResult.reportDeviceProcessed(deviceInfo);
                } catch (Exception e) {
                    wifiInclusionResult.reportIncludingInWifiFailed();
                }
            });
        }
    }

    /**
     * Sends the reboot RPC path to the device over the given network.
     */
    public static JSONObject rpcReboot(Network network) {
        return WifiController.rpcSendCommand(network, "rpc/Shelly.Reboot");
    }

    /**
     * The {"enable":false} config is URL-encoded into the query string; any exception, including
     * one from encoding, returns an empty JSONObject.
     */
    public static JSONObject rpcDisableBle(Network network) {
        try {
            String config = "{\"enable\":false}";
            String disableBleCommand = "rpc/Ble.SetConfig?config=" + Utils.urlEncode(config);
            return WifiController.rpcSendCommand(network, disableBleCommand);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static JSONObject rpcGetWifiStatus(Network network) {
        String command = "rpc/WiFi.GetStatus";
        return WifiController.rpcSendCommand(network, command);
    }

    /**
     * Revision "1" uses the settings/ap path; any other value, including "" or null, uses the
     * WiFi.SetConfig RPC with the access point disabled. Exceptions return an empty JSONObject.
     */
    public static JSONObject rpcOrNotDisableAP(Network network, String revision) {
        try {
            String commandForRevision2 = "rpc/WiFi.SetConfig?config=" +
                    Utils.urlEncode("{\"ap\":{\"enable\":false}}");
            String disableAP = "1".equals(revision) ? "settings/ap/?enabled=0" : commandForRevision2;
            return WifiController.rpcSendCommand(network, disableAP);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }


    /**
     * Returns null once the activity has been collected.
     */
    public MainActivity getMainActivityReference() {
        if (refMainActivity.get() != null) {
            return refMainActivity.get();
        }
        return null;
    }

    public WifiInclusionResultInterface getWifiInclusionResult() {
        return wifiInclusionResult;
    }

    /**
     * When removeScanResult is true the entry is dropped from WifiController before disconnecting;
     * a null target does nothing.
     */
    private void disconnectAndForgetDevice(DiscoveredBleDevice targetToForget, boolean removeScanResult) {
        if (refMainActivity.get() != null) {
            MainActivity mainActivity = refMainActivity.get();
            mainActivity.runOnUiThread(() -> {

                if (targetToForget == null) return;
                if (removeScanResult) {
                    WifiController.removeScanResult(targetToForget.getScanResult());
                }
                WifiUtils.withContext(mainActivity)
                        .disconnect(new DisconnectionSuccessListener() {
                            @Override
                            public void success() {
                                Utils.logData("Disconnected from " + targetToForget.getAddress() + ". Forgetting it");
                                forgetNetwork(mainActivity, targetToForget.getScanResult());
                            }

                            @Override
                            public void failed(DisconnectionErrorCode errorCode) {
                                Utils.logData("Failed to disconnect from " + targetToForget.getAddress() + ". Forgetting it anyway :D");
                                forgetNetwork(mainActivity, targetToForget.getScanResult());
                            }
                        });
            });
        }
    }

    /**
     * Removes the saved network by the scan result's SSID; the outcome is only logged and
     * exceptions are swallowed.
     */
    private static void forgetNetwork(Activity activity, ScanResult scanResult) {
        try {
            WifiUtils.withContext(activity).remove(scanResult.SSID, new RemoveSuccessListener() {
                @Override
                public void success() {
                    Utils.logData(scanResult.SSID + " forgotten...");
                }

                @Override
                public void failed(RemoveErrorCode errorCode) {
                    Utils.logData(scanResult.SSID + " COULD NOT BE FORGOTTEN! " + errorCode);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
