/*
 * Runs on its own thread to check that a device sent Wi-Fi credentials has joined the named
 * network. It binds the app process to the active network, reads device information through the
 * relay and, for Gen1 devices, tries each available network until one returns a revision. It then
 * polls the device's Wi-Fi status until it reports an IP on the expected SSID or the retry limit
 * runs out. On success it disables BLE, lets the relay decide on the access point and reports
 * completion; otherwise it reports failure. The retry counter is static, so all instances share
 * it.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.Utils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import org.json.JSONObject;

public class VerifyWifiInclusionThread extends Thread {
    private final DiscoveredBleDevice device;
    private final String wifiName;
    private final WifiInclusionRelay wifiInclusionRelay;
    private final JSONObject deviceParams;
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Shared by all threads and reset by `run` before polling; a direct call to
     * `verifyWiFiInclusion` continues from the current count.
     */
    public static int wifiVerificationRetryCount = 0;

    public VerifyWifiInclusionThread(WifiInclusionRelay wifiInclusionRelay, DiscoveredBleDevice device, JSONObject devParams, String wifiSsid) {
        super();
        this.device = device;
        wifiName = wifiSsid;
        this.wifiInclusionRelay = wifiInclusionRelay;
        this.deviceParams = devParams;
        // Without the main activity the manager stays null, and `run` reports failure right away.
        if(wifiInclusionRelay.getMainActivityReference() != null) {
            mConnectivityManager = (ConnectivityManager) wifiInclusionRelay.getMainActivityReference().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        }
    }

    @Override
    public void run() {
        super.run();

        if(mConnectivityManager != null) {
            // Binds every socket in the app process to the currently active network. The binding
            // is cleared once verification ends.
            mConnectivityManager.bindProcessToNetwork(mConnectivityManager.getActiveNetwork());
            // The first read uses a null network, which leaves the process-wide binding in effect.
            wifiInclusionRelay.getDeviceInformation(null, device);
            Network internetNetwork = null;

            if(device.isGenOneDevice()) {
                // Try each available network until the device reports its revision.

                Utils.logData("We have " + mConnectivityManager.getAllNetworks().length + " network(s) to test");
                for(Network network : mConnectivityManager.getAllNetworks()) {
                    Utils.logData("- Trying network " + network);
                    wifiInclusionRelay.getDeviceInformation(network, device);

                    // A non-empty revision is taken to mean this network reached the device. If
                    // none succeed, `internetNetwork` stays null and the status polls use null
                    // too.
                    if(!device.getRevision().isEmpty()) {
                        Utils.logData("Network " + network + " worked!!");
                        internetNetwork = network;
                        break;
                    }
                }
            }

            Utils.logData("Device revision: " + device.getRevision());

            wifiVerificationRetryCount = 0;
            verifyWiFiInclusion(wifiInclusionRelay, device, deviceParams, internetNetwork, wifiName);
            // Unbinds after verification returns, on success and on failure alike.
            mConnectivityManager.bindProcessToNetwork(null);
        } else {
            wifiInclusionRelay.getWifiInclusionResult().reportIncludingInWifiFailed();
        }
    }

    public static void verifyWiFiInclusion(WifiInclusionRelay wifiInclusionRelay, DiscoveredBleDevice device, JSONObject params, Network internetNetwork, String wifiName) {
        // The counter goes up before each poll, so the limit caps the total number of polls,
        // including any counted before this call.
        while(wifiVerificationRetryCount < Constants.WIFI_VERIFY_INCLUSION_RETRY_LIMIT) {
            wifiVerificationRetryCount++;
            JSONObject response = WifiInclusionRelay.rpcGetWifiStatus(internetNetwork);
            String ipAddress = response.optString("sta_ip");
            String status = response.optString("status");
            String connectedSsid = response.optString("ssid");

            if("got ip".equals(status) && !ipAddress.isEmpty() && !"null".equals(ipAddress) && !"0.0.0.0".equals(ipAddress)) {
                if(wifiName.equals(connectedSsid)) {
                    Utils.logData("Device included successfully and can be found at http://" + ipAddress + "/");
                    device.setIpAddress(ipAddress);

                    // BLE is disabled and the access-point decision is made from the revision
                    // before the relay is told inclusion finished.
                    WifiInclusionRelay.rpcDisableBle(internetNetwork);
                    WifiInclusionRelay.rpcOrNotDisableAP(internetNetwork, device.getRevision());
                    wifiInclusionRelay.deviceInclusionFinished(device, params);
                    return;
                }
            }

            Utils.logData("Device does not seem to have included itself into " + wifiName + ". Retry num: " + wifiVerificationRetryCount);
            // An interrupted sleep is ignored and polling continues.
            try {
                Thread.sleep(Constants.WIFI_VERIFY_INCLUSION_RETRY_INTERVAL);
            } catch(Exception ignored) {}
        }

        // Reached only after every retry failed.
        wifiInclusionRelay.getWifiInclusionResult().reportIncludingInWifiFailed();
    }
}
