// Stand-in for the radio around the phone under Robolectric: the Wi-Fi access points in range (the home
// network and device access points), the phone's current Wi-Fi connection, and the system's answer to a
// request to join one of them (joined when SSID and passphrase match, refused otherwise). A joined access
// point becomes a Wi-Fi Network whose link holds the phone's address, so sockets on it reach the
// stand-in device on loopback (with LoopbackNetworkShadow). Use: @Config(shadows = {WifiAirShadow.class,
// LoopbackNetworkShadow.class}).
package stubs.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(ConnectivityManager.class)
public class WifiAirShadow extends ShadowConnectivityManager {
    /** An access point in range; passphrase null for an open one. */
    public static final class AccessPoint {
        public final String ssid;
        public final String passphrase;
        public final int frequency;
        public final String bssid;
        /** Requests to join that were answered (joined or refused). */
        public int joinAttempts;
        /** Run each time the phone joins it (e.g. to point the app at the device behind it). */
        public Runnable onJoin;

        AccessPoint(String ssid, String passphrase, int frequency, String bssid) {
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.frequency = frequency;
            this.bssid = bssid;
        }
    }

    private static final List<AccessPoint> accessPoints = new ArrayList<>();
    private static int nextNetId = 100;
    private static Object owner;
    /** The phone's "ip/prefix" on a joined access point. */
    public static String phoneAddress = "127.0.0.1/8";

    /** The access points of the running application (a new application, as each test gets, starts with none). */
    private static List<AccessPoint> accessPoints() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            accessPoints.clear();
            nextNetId = 100;
        }
        return accessPoints;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Puts an access point in range and in the scan results. */
    public static AccessPoint addAccessPoint(String ssid, String passphrase, int frequencyMhz) {
        AccessPoint ap = new AccessPoint(ssid, passphrase, frequencyMhz,
                String.format("02:00:00:00:%02x:%02x", accessPoints().size() / 256, accessPoints().size() % 256));
        accessPoints().add(ap);
        List<ScanResult> results = new ArrayList<>();
        for (AccessPoint a : accessPoints()) {
            ScanResult r = new ScanResult();
            r.SSID = a.ssid;
            r.BSSID = a.bssid;
            r.capabilities = a.passphrase == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            r.frequency = a.frequency;
            r.level = -50;
            results.add(r);
        }
        shadowOf(wifiManager()).setScanResults(results);
        return ap;
    }

    /** The phone is on this access point's network (its Wi-Fi connection info), at a loopback address. */
    public static void connectPhoneTo(AccessPoint ap) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ap.ssid);
        shadowOf(info).setBSSID(ap.bssid);
        shadowOf(info).setNetworkId(accessPoints().indexOf(ap) + 1);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    public static AccessPoint find(String ssid) {
        for (AccessPoint ap : accessPoints()) if (ap.ssid.equals(ssid)) return ap;
        return null;
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        WifiNetworkSpecifier spec = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        AccessPoint ap = find(spec.ssidPatternMatcher.getPath());
        String key = spec.wifiConfiguration.preSharedKey;
        Handler main = new Handler(Looper.getMainLooper());
        if (ap == null) return; // not in range: no answer until the requester gives up
        ap.joinAttempts++;
        boolean keyMatches = ap.passphrase == null ? key == null : ("\"" + ap.passphrase + "\"").equals(key);
        if (!keyMatches) {
            main.post(callback::onUnavailable);
            return;
        }
        if (ap.onJoin != null) ap.onJoin.run();
        Network network = ShadowNetwork.newInstance(nextNetId++);
        addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setLinkProperties(network, phoneLink());
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        caps.setNetworkSpecifier(spec);
        setNetworkCapabilities(network, caps);
    }

    /** The phone's link on a joined network: its address there (NetworkUtils.localIPv4Address in runs and tests). */
    private static LinkProperties phoneLink() {
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(phoneAddress));
        return lp;
    }
}
