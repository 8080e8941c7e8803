package cloud.elrarex.run;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.applibrary.helpers.NetworkUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.device.StandInDevice;
import stubs.wifi.WifiAirShadow;

/**
 * The Wi-Fi air around the phone, as lines of the start command (stubs.wifi.WifiAirShadow plays it):
 * <pre>
 * wifi home SSID PASS FREQ       the home network, in range and joined by the phone (PASS "-": open)
 * wifi net SSID PASS FREQ        another network in range
 * wifi ap GEN ADDRESS SSID [AP-PASS] [restart] [auth]
 *                                a new stand-in device of that generation answering on loopback ADDRESS, in range
 *                                as its own access point SSID (2412 MHz, open without AP-PASS); when the phone joins
 *                                that access point, the device's access-point address (WifiController.BASE_DEVICE_URL)
 *                                points at it; restart: its new Wi-Fi settings wait for a reboot; auth: it is
 *                                password-protected
 * </pre>
 * On a joined access point the phone has its LAN address (NetworkUtils.localIPv4Address).
 */
public final class WifiLines {

    private WifiLines() {
    }

    static void add(Session session) {
        session.kinds.put("wifi", WifiLines::line);
    }

    private static void line(Session s, String rest) throws Exception {
        String[] a = rest.trim().split("\\s+");
        WifiAirShadow.phoneAddress = NetworkUtils.localIPv4Address;
        switch (a[0]) {
            case "home", "net" -> {
                WifiAirShadow.AccessPoint ap = WifiAirShadow.addAccessPoint(a[1], a[2].equals("-") ? null : a[2], Integer.parseInt(a[3]));
                if (a[0].equals("home")) WifiAirShadow.connectPhoneTo(ap);
                s.emit("WIFI " + a[0] + " " + ap.ssid + " " + ap.frequency + " MHz");
            }
            case "ap" -> {
                List<String> more = new ArrayList<>(List.of(a).subList(4, a.length));
                boolean restart = more.remove("restart"), auth = more.remove("auth");
                StandInDevice d = accessPoint(s, Integer.parseInt(a[1]), a[2], a[3], more.isEmpty() ? null : more.get(0));
                d.wifiChangeNeedsRestart = restart;
                d.auth = auth;
            }
            default -> s.emit("ERROR unknown wifi line: " + rest);
        }
    }

    /** The "wifi ap" line: a new stand-in device on loopback ADDRESS, in range as its own access point (SSID null: its host name). */
    public static StandInDevice accessPoint(Session s, int gen, String address, String ssid, String apPassword) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String mac = String.format("A4CF12F45A%02X", Integer.parseInt(address.substring(address.lastIndexOf('.') + 1)));
        StandInDevice d = gen == 1 ? new StandInDevice(address, port, 1, "SHSW-1", mac, "20230913-112003/v1.14.0", 1)
                : new StandInDevice(address, port, gen, "SNSW-001X16EU", mac, "20231107-164738/1.0.8", 1);
        s.devices.add(d.start(false));
        String name = ssid == null ? d.hostname : ssid;
        String url = "http://" + d.address + ":" + port + "/";
        WifiAirShadow.addAccessPoint(name, apPassword, 2412).onJoin = () -> WifiController.BASE_DEVICE_URL = url;
        s.emit("WIFI ap " + name + " at " + d.address + ":" + port);
        return d;
    }
}
