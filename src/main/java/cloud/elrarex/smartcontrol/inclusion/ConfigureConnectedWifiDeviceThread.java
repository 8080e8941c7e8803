/*
 * Runs the Wi-Fi inclusion of a device that the phone has already joined over the device's own
 * access point. It finds the Wi-Fi network through which the device answers, reads its settings
 * and status, enables its cloud, and sends it the target Wi-Fi name and password. The constructor
 * binds the process to the active network, and every exit inside run()'s main branch releases that
 * binding. Progress and failures go to the relay's WifiInclusionResult callbacks, and success is
 * handed to the relay directly, through a reboot and reconnect, or through
 * VerifyWifiInclusionThread, depending on the device's replies.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ConfigureConnectedWifiDeviceThread extends Thread {
    /**
     * Held weakly so this thread does not keep the activity from being collected; it is null when
     * the relay had no activity, and then run() does nothing.
     */
    private final WeakReference<MainActivity> refMainActivity;
    private final ConnectivityManager connectivityManager;
    private final WifiInclusionRelay wifiInclusionRelay;
    private final WifiInclusionResultInterface wifiInclusionResult;
    /**
     * A non-empty revision after getDeviceInformation is what marks a network as working, and the
     * revision is passed with every command sent to the device.
     */
    private final DiscoveredBleDevice device;
    private final String devicePass;
    private final String wifiName;
    private final String wifiPass;


    public ConfigureConnectedWifiDeviceThread(WifiInclusionRelay wifiInclusionRelay,
                                              DiscoveredBleDevice device,
                                              String devicePass, String wifiName, String wifiPass) {
        this.wifiInclusionRelay = wifiInclusionRelay;
        this.device = device;
        this.devicePass = devicePass;
        this.wifiName = wifiName;
        this.wifiPass = wifiPass;
        if (wifiInclusionRelay.getMainActivityReference() != null) {
            refMainActivity = new WeakReference<>(wifiInclusionRelay.getMainActivityReference());
            wifiInclusionResult = wifiInclusionRelay.getWifiInclusionResult();

            connectivityManager = (ConnectivityManager) refMainActivity.get().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Binds the whole process to the network that is active now, on the thread that builds
            // this object. Sockets the process opens afterwards use that network until run() ends.
            connectivityManager.bindProcessToNetwork(connectivityManager.getActiveNetwork());
        } else {
            refMainActivity = null;
            connectivityManager = null;
            wifiInclusionResult = null;
        }
    }


    @Override
    public void run() {
        super.run();
        // Both fields are set in the same constructor branch, so this runs only when the relay had
        // an activity and the relay's result callback is not null.
        if (connectivityManager != null && wifiInclusionResult != null) {
            String deviceIP = NetworkUtils.getIPAddress(true);
            JSONObject JSONDeviceInfo = new JSONObject();
            JSONObject jsonDeviceStatus = null;
            JSONObject jsonDeviceSettings;
            Utils.logData("Connected to " + device.getName() + " with IP " + deviceIP);

            try {
                // Waits two seconds before the networks are probed; an interrupt only cuts the
                // wait short.
                sleep(2000);
            } catch (Exception ignore) {
            }
            // Check all available networks for a wi-fi network whose addresses contain our IP address
            // and through which the device answers
            Utils.logData("We have " + connectivityManager.getAllNetworks().length + " network(s) to test");
            Network knownNetwork = null;
            // Stops at the first Wi-Fi network whose link addresses, as text, contain deviceIP and
            // after whose information request the revision is non-empty. Networks without
            // capabilities or link properties are passed over.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(network);
                if (cap != null) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties == null) {
                        continue;
                    }
                    Utils.logData("- Trying network " + network);
                    Utils.logData(" -- Capabilities: " + cap);
                    Utils.logData(" -- Addresses: " + linkProperties.getLinkAddresses());
                    if (!cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Utils.logData("This network is not wifi.. Skipping..");
                    } else if (linkProperties.getLinkAddresses().toString().contains(deviceIP)) {
                        // We found a wi-fi network whose addresses contain our IP address
                        wifiInclusionResult.reportReadingDevice();
                        // The info from the last matching network probed is kept even if no
                        // network works; it is only used below once a revision exists.
                        JSONDeviceInfo = wifiInclusionRelay.getDeviceInformation(network, device);
                        Utils.logData("JSONDeviceInfo:" + JSONDeviceInfo.toString());
                        if (!device.getRevision().isEmpty()) {
                            Utils.logData("THIS IS A WORKING NETWORK!! YAYY!!");
                            knownNetwork = network;
                            break;
                        }
                    } else {
                        Utils.logData("This network does not contain the required ip address " + deviceIP + ". Skipping..");
                    }
                }
            }

            Utils.logData("!!!!!!DEVICE REVISION: " + device.getRevision() + "!!!");
            if (device.isGenTwoDevice()) {
                Utils.logData("!!!!!!M-M-M-M-LOVE-IT!!!");
            }
            // With no revision, no network reached the device: the read failure is reported and
            // the common failure tail below runs.
            if (!device.getRevision().isEmpty()) {
                // We found the right network! We CAN connect to the device

                /*
                 * Before anything: Check wether the device is password protected. If that is the case
                 * we cannot continue
                 */
                try {
                    // A device with authentication enabled cannot be configured here, so the
                    // binding is released and the flow ends with an authentication error. An
                    // exception, such as auth_en not holding a Boolean, is swallowed and the flow
                    // goes on.
                    if (JSONDeviceInfo.has("auth_en") && ((Boolean) JSONDeviceInfo.get("auth_en"))) {
                        connectivityManager.bindProcessToNetwork(null);
                        wifiInclusionResult.reportAuthenticationError();
                        return;
                    }
                } catch (Exception ignore) {
                }

                JSONObject jsonDeviceParams;

                wifiInclusionResult.reportReadingDeviceSettings();
                jsonDeviceSettings = WifiController.sendCommandThroughThisNetwork(knownNetwork, device.getRevision(),
                        "getSettings");
                // A reply carrying an "error" key counts as a failure. Settings and status
                // failures are only reported and do not stop the flow, so null values can reach
                // getDeviceParams.
                if (jsonDeviceSettings != null && !jsonDeviceSettings.has("error")) {
                    device.setDeviceSettings(jsonDeviceSettings);
                } else {
                    wifiInclusionResult.reportReadingDeviceSettingsFailed();
                }

                wifiInclusionResult.reportReadingDeviceStatus();
                jsonDeviceStatus = WifiController.sendCommandThroughThisNetwork(knownNetwork, device.getRevision(),
                        "getStatus");
                if (jsonDeviceStatus != null && !jsonDeviceStatus.has("error")) {
                    device.setDeviceStatus(jsonDeviceStatus);
                } else {
                    wifiInclusionResult.reportReadingDeviceStatusFailed();
                }

                // Enable the cloud to avoid having to do it later manually
                wifiInclusionResult.reportEnablingCloud();
                // Only a successful enableCloud leads on to the Wi-Fi settings; a failure falls
                // through to the common failure tail.
                JSONObject jsonEnableCloud = WifiController.sendCommandThroughThisNetwork(knownNetwork, device.getRevision(),
                        "enableCloud");
                if (jsonEnableCloud != null && !jsonEnableCloud.has("error")) {
                    // We composed the device parameters here because we need all the information we have so far
                    // We use these parameters in invokeVerifyWiFiInclusion and reconnectAndVerifyWiFiInclusion. (rebootAndReconnectToDevice)
                    jsonDeviceParams = getDeviceParams(JSONDeviceInfo, jsonDeviceStatus, jsonDeviceSettings);
                    wifiInclusionResult.reportIncludingInWifi();
                    JSONObject jsonSetWifiSettings = WifiController.sendCommandThroughThisNetwork(knownNetwork, device.getRevision(),
                            "setWifiSettings", this.wifiName, this.wifiPass);
                    if (jsonSetWifiSettings != null && !jsonSetWifiSettings.has("error")) {
                        // Revision "1" finishes right here; other revisions reboot first when the
                        // reply sets restart_required, or otherwise go straight to verification.
                        if (device.getRevision().equals("1")) {
                            Utils.logData("!!!!!! THIS WORKED !!!");
                            wifiInclusionRelay.deviceInclusionFinished(device, jsonDeviceParams);
                        } else if (jsonSetWifiSettings.optBoolean("restart_required")) {
                            rebootAndReconnectToDevice(knownNetwork, jsonDeviceParams);
                        } else {
                            invokeVerifyWiFiInclusion(knownNetwork, jsonDeviceParams);
                        }
                        // The reboot path only schedules its reconnect for later on the main
                        // looper, so the binding is already released when that reconnect runs.
                        connectivityManager.bindProcessToNetwork(null);
                        return;
                    } else {
                        wifiInclusionResult.reportIncludingInWifiFailed();
                    }
                } else {
                    wifiInclusionResult.reportEnablingCloudFailed();
                    Utils.logData(" - Network didn't work...");
                }
            } else {
                wifiInclusionResult.reportReadingDeviceFailed();
            }
            // Reached after an enableCloud, setWifiSettings or revision failure: the binding is
            // released and an inclusion failure is reported, after any step-specific report made
            // above.
            Utils.logData(" - We could not find a network that would process our request. Maybe the device is not a Shelly at all?");
            connectivityManager.bindProcessToNetwork(null);
            wifiInclusionResult.reportIncludingInWifiFailed();
        } else {
            if (wifiInclusionResult != null) {
                wifiInclusionResult.reportIncludingInWifiFailed();
            }
        }
    }

    /**
     * Asks the device to reboot, then removes its saved network by device name on the UI thread;
     * whether removal succeeds or fails, the reconnect and verification start 5 seconds later on
     * the main looper, not on this thread. If the activity is gone, only an inclusion failure is
     * reported.
     */
    private void rebootAndReconnectToDevice(Network shellyNetwork, JSONObject jsonDeviceParams) {
        // Reboot the device and immediately after that remove the network from Android saved networks
        Handler mHandler = new Handler(Looper.getMainLooper());
        Utils.logData("Device should be rebooted...");
        WifiInclusionRelay.rpcReboot(shellyNetwork);
        // Remove Wi-Fi network from device's networks list
        if (refMainActivity.get() != null) {
            MainActivity activity = refMainActivity.get();
            activity.runOnUiThread(() -> WifiUtils.withContext(activity)
                    .remove(device.getName(), new RemoveSuccessListener() {
                        @Override
                        public void success() {
                            mHandler.postDelayed(() -> reconnectAndVerifyWiFiInclusion(device, jsonDeviceParams, devicePass, wifiName), 5000);
                        }

                        @Override
                        public void failed(@NonNull RemoveErrorCode errorCode) {
                            mHandler.postDelayed(() -> reconnectAndVerifyWiFiInclusion(device, jsonDeviceParams, devicePass, wifiName), 5000);
                        }
                    }));
        } else {
            if (wifiInclusionResult != null) {
                wifiInclusionResult.reportIncludingInWifiFailed();
            }
        }
    }

    /**
     * Bundles the three replies under "info", "status" and "settings"; status and settings may be
     * null, since run() goes on after those reads fail.
     */
    private JSONObject getDeviceParams(JSONObject jsonDeviceInfo, JSONObject jsonDeviceStatus, JSONObject jsonDeviceSettings) {
        JSONObject jsonReturn = JsonHelper.buildGenericJsonObject("info", jsonDeviceInfo);
        JsonHelper.addToJson(jsonReturn, "status", jsonDeviceStatus);
        JsonHelper.addToJson(jsonReturn, "settings", jsonDeviceSettings);
        return jsonReturn;
    }

    private void invokeVerifyWiFiInclusion(Network shellyNetwork, JSONObject jsonDeviceParams) {
        // The retry count is static and shared, so it is reset here to keep retries from an
        // earlier inclusion from counting against this one.
        VerifyWifiInclusionThread.wifiVerificationRetryCount = 0; // reset retry count to 0
        if (wifiInclusionRelay != null) {
            VerifyWifiInclusionThread.verifyWiFiInclusion(wifiInclusionRelay, device, jsonDeviceParams, shellyNetwork, wifiName);
        }
    }

    /**
     * Runs from the main-looper handler and passes the saved parameters and credentials to the
     * relay, which does the reconnection and verification.
     */
    private void reconnectAndVerifyWiFiInclusion(DiscoveredBleDevice device, JSONObject jsonDeviceParams, String devicePass, String wifiName) {
        if (wifiInclusionRelay != null) {
            wifiInclusionRelay.reconnectAndVerifyWiFiInclusion(device, jsonDeviceParams, devicePass, wifiName);
        }
    }
}
