/*
 * Answers device network questions for the app: Wi-Fi scan details, location providers, the active
 * connection type, interface addresses and IPv4 masks. Every method is static and stateless except
 * getIPAddress, which first checks the shared localIPv4Address setting. Most failures are caught
 * and turned into a default value ("", 0, false, or TYPE_NOT_CONNECTED) instead of being thrown.
 * intToIPAddress and ipAddressToInt both use the same most-significant-byte-first packing, so each
 * reverses the other for well-formed input.
 */
package cloud.elrarex.applibrary.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {


    /**
     * The NETWORK_STATUS_* values equal the TYPE_* values below them, so mapping one set to the
     * other does not change the number.
     */
    public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
    public static final int NETWORK_STATUS_WIFI = 1;
    public static final int NETWORK_STATUS_MOBILE = 2;

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Setting: when set, the "ip/prefix" getIPAddress(true) gives instead of reading the interfaces (runs and
     * tests point it at loopback, e.g. "127.0.0.1/29").
     */
    public static String localIPv4Address;


    /**
     * Strips at most one leading and one trailing double quote, each checked on its own, so
     * "\"Home\"" becomes "Home" and a lone "\"" becomes "". A null SSID gives "".
     */
    public static String unquoteSSID(String ssid) {
        if (ssid == null) {
            return "";
        } else {
            if (ssid.startsWith("\"")) {
                ssid = ssid.substring(1);
            }

            if (ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }

            return ssid;
        }
    }

    /**
     * Buckets a signal level into 0 to 3: for example -60 gives 3, -70 gives 2 (the first test is
     * strict), -85 still gives 2, -90 gives 1, and -100 or lower gives 0.
     */
    public static int getWiFiSignalStrength(int wifiSignal) {
        if (wifiSignal > -70) return 3;
        if (wifiSignal >= -85) return 2;
        if (wifiSignal > -100) return 1;
        return 0;
    }

    public static boolean isWiFiPasswordProtected(ScanResult scanResult) {
        // This is a plain substring test on the capabilities text, so any entry naming WEP, WPA or
        // EAP counts as protected. A null scan result gives false.
        return scanResult != null && (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("EAP"));
    }

    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider query has its own try block, so an exception from the GPS query cannot
        // hide an enabled network provider, or the reverse.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * Only Wi-Fi and mobile networks are recognised. A missing ConnectivityManager, no active
     * network, or any other network type all give TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                }

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * The result is an int, not a String. Because the two constant sets share their values, it
     * always equals getConnectivityStatus(context).
     */
    public static int getConnectivityStatusString(Context context) {
        int conn = NetworkUtils.getConnectivityStatus(context);
        int status = 0;
        if (conn == NetworkUtils.TYPE_WIFI) {
            status = NETWORK_STATUS_WIFI;
        } else if (conn == NetworkUtils.TYPE_MOBILE) {
            status = NETWORK_STATUS_MOBILE;
        } else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) {
            status = NETWORK_STATUS_NOT_CONNECTED;
        }
        return status;
    }

    /**
     * Maps each TYPE_* value to "wifi", "mobile" or "offline". The empty string is only the
     * starting value, since every result of getConnectivityStatus matches one of the three
     * branches.
     */
    public static String getConnectivityStatusMode(Context context) {
        int conn = NetworkUtils.getConnectivityStatus(context);
        String status = "";
        if (conn == NetworkUtils.TYPE_WIFI) {
            status = "wifi";
        } else if (conn == NetworkUtils.TYPE_MOBILE) {
            status = "mobile";
        } else if (conn == NetworkUtils.TYPE_NOT_CONNECTED) {
            status = "offline";
        }
        return status;
    }

    public static boolean isConnectedToWifi(ConnectivityManager cm) {
        NetworkInfo info = null;
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
            // Unlike getConnectivityStatus, this also requires isConnected(), so a Wi-Fi network
            // that is active but not yet connected gives false.
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
        } else {
            return false;
        }
    }


    /**
     * The highest byte of ip becomes the first octet, so 0xC0A80001 gives 192.168.0.1.
     */
    static public InetAddress intToIPAddress(int ip) {
        byte[] ipByteArray = new byte[]{
                (byte) ((int) (ip >> 24 & 255)),
                (byte) ((int) (ip >> 16 & 255)),
                (byte) ((int) (ip >> 8 & 255)),
                (byte) ((int) (ip & 255))
        };

        // The array always has four bytes, which is a legal IPv4 length, so getByAddress is not
        // expected to throw here.
        try {
            return InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }


    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    public static String getIPAddress(boolean useIPv4) {
        // The setting is used only for IPv4 requests. IPv6 requests always read the real
        // interfaces.
        if (useIPv4 && localIPv4Address != null) return localIPv4Address;
        try {
            // The first address that passes the multicast, name and loopback checks is returned,
            // so the result depends on the order in which the interfaces are listed.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // do not process anything that does not suport multicast
                if (!intf.supportsMulticast()) {
                    Utils.logData("Interface " + intf.toString() + " does not support multicast !!!");
                    continue;
                }
                // do not process anything whose name does not contain w
                if (!intf.getName().contains("w")) {
                    Utils.logData("Interface " + intf.getDisplayName() + " does not contain w !!!");
                    continue;
                }

                List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
                for (InterfaceAddress intfAddress : addrs) {
                    Utils.logData("Interface address: " + intfAddress.getAddress().getHostAddress() + " / " + intfAddress.getNetworkPrefixLength());
                    InetAddress addr = intfAddress.getAddress();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr != null) {
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (isIPv4) {
                                if (useIPv4) {
                                    String returnAddress = sAddr + "/" + intfAddress.getNetworkPrefixLength();
                                    Utils.logData("--- Returning ipv4 address " + returnAddress + " ---");
                                    return returnAddress;
                                }
                            } else {
                                if (!useIPv4) {
                                    // For example, "fe80::1%wlan0" is cut to "fe80::1" and
                                    // returned as "FE80::1", with no prefix length.
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    String returnAddress;
                                    if (delim < 0) {
                                        returnAddress = sAddr.toUpperCase();
                                    } else {
                                        returnAddress = sAddr.substring(0, delim).toUpperCase();
                                    }
                                    Utils.logData("--- Returning ipv6 address " + returnAddress + " ---");
                                    return returnAddress;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Utils.logData("Failed to get netInterfaces: " + ex.getMessage());
            ex.printStackTrace();
        }
        // Reached when no interface matches or an exception is caught, so callers must handle an
        // empty string.
        return "";
    }

    public static int ipAddressToInt(String ipAddress) {
        int result = 0;
        try {
            String[] octets = ipAddress.split("\\.");
            for (String octet : octets) {
                // The shift runs before the parse, so for "10.x.1.2" the result becomes 10, is
                // shifted to 2560, and then "x" fails, which returns 2560.
                result <<= 8;
                result |= Integer.parseInt(octet);
            }
            return result;
        } catch (Exception ignore) {
            // returns the value accumulated before the failing octet
            return result;
        }
    }


    /**
     * Test if mobile data is currently available
     *
     * @param context Context to get system service
     * @return boolean, true if available
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Calls the hidden getMobileDataEnabled method through reflection. Any failure,
            // including a null manager, leaves the result false.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"}) Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    public static String getFullMaskAddressFromInt(int prefix) {
        long mask = 0xffffffffL << (32 - prefix);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                (mask & 0xff000000L) >> 24,
                (mask & 0xff0000L) >> 16,
                (mask & 0xff00L) >> 8,
                mask & 0xffL);
    }

    /**
     * Get full mask address from string prefix 0-32
     *
     * @param prefix 0-32 for range 0-255.0-255.0-255.0-255
     * @return converted prefix length, such as 255.255.255.0
     */
    public static String getFullMaskAddressFromString(String prefix) {
        int prefixInt;

        try {
            prefixInt = Integer.parseInt(prefix);
        } catch (Exception ignored) {
            prefixInt = 24;
        }

        return NetworkUtils.getFullMaskAddressFromInt(prefixInt);
    }
}
