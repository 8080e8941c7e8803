/*
 * Scans the local network over mDNS for ten seconds and reports the devices found to MainActivity.
 * startDiscovery takes a multicast lock, binds JmDNS to the Wi-Fi address and listens on both
 * service types. serviceAdded asks for details, serviceResolved filters each device and records it
 * in the static IP-keyed map, and a timer then hands the map to the activity and calls
 * stopDiscovery to release everything. init must run first, since it supplies the activity and
 * empties the map.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class MDnsHelper implements ServiceListener, ServiceTypeListener {
    public static final String[] SERVICE_TYPES = {"_http._tcp.local.", "_shelly._tcp.local."};
    Activity activity;
    /**
     * Keyed by IP address. Being static, it keeps the last scan's results until init replaces it.
     */
    private static ConcurrentMap<String, DeviceData> map = new ConcurrentHashMap<>();
    private ArrayList<ShellyDevice> listFoundDevices;
    WifiManager wm;
    private WifiManager.MulticastLock multiCastLock;
    private JmDNS jmdns;
    /**
     * Guards against a second concurrent scan. It is reset in stopDiscovery and when JmDNS
     * creation fails.
     */
    private boolean discoveryStarted = false;


    public void init(Activity activity) {
        this.activity = activity;
        map = new ConcurrentHashMap<>();
    }

    public void startDiscovery() {
        if (discoveryStarted) {
            Utils.logData("===+++++++===+===+++++ mDNS DISCOVERY ALREADY STARTED!!!!!!!!!!!!!!!   !111!!!1");
            return;
        }

        Utils.logData("mDNS scan started!");
        discoveryStarted = true;
        wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multiCastLock = wm.createMulticastLock(activity.getPackageName());
        // With reference counting, each acquire needs its own release. The release in
        // stopDiscovery, or on creation failure, balances the acquire below.
        multiCastLock.setReferenceCounted(true);
        listFoundDevices = new ArrayList<>();

        InetAddress inetAddress = getDeviceIpAddressMethod(wm);

        try {
            multiCastLock.acquire();
            Utils.logData("multicastLock acquired");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            jmdns = JmDNS.create(inetAddress);
        } catch (IOException e) {
            e.printStackTrace();
            if (multiCastLock.isHeld()) multiCastLock.release();
            // Clearing the flag here lets a later call try again after creation fails.
            discoveryStarted = false;
            return;
        }

        // Add service listeners
        for (String type : SERVICE_TYPES) {
            jmdns.addServiceListener(type, this);
        }

        Timer timer = new Timer();
        // After 10000 ms the timer thread passes the collected map to MainActivity and shuts
        // discovery down, so each scan lasts about ten seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Utils.logData("mDNS stop timer fired. Sending "+ map.size() +" device" + (map.size() == 1 ? "" : "s") +" to interface");
                ((MainActivity)activity).sendDevicesFound(map);
                stopDiscovery();
            }
        }, 10000);
    }

    public void stopDiscovery() {
        Utils.logData("mDNS scan stopping...");
        discoveryStarted = false;
        multiCastLock.release();

        // Remove service listeners
        for (String type : SERVICE_TYPES) {
            jmdns.removeServiceListener(type, this);
        }

        // Unregister all services of this jmDNS instance
        jmdns.unregisterAllServices();
        Utils.logData("mDNS services unregistered. Closing...");

        try {
            jmdns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A fresh JmDNS instance is created on the next startDiscovery.
        jmdns = null;

        Utils.logData("mDNS scan stopped.");
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        if (event == null || event.getDNS() == null) return;
        try {
            // Requesting the service info is what leads to serviceResolved for this service. Any
            // exception here is swallowed.
            jmdns.requestServiceInfo(event.getType(), event.getName());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        Utils.logData("lost: " + event.getInfo().toString());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        // Services resolved under the http type that advertise gen=2 are skipped, so those devices
        // are recorded only when found under the other listened type.
        if ("http".equals(event.getInfo().getApplication()) && "2".equals(event.getInfo().getPropertyString("gen"))) {
            return;
        }

        String hostname = event.getName();
        String ip = event.getInfo().getHostAddresses()[0];
        String generation = event.getInfo().getPropertyString("gen");
        String fwId = event.getInfo().getPropertyString("fw_id");
        String firmware = null;

        // If no hostname or address is present, skip the device
        if (hostname == null || ip == null) return;

        // If something is wrong with the firmware, skip the device
        if (fwId != null && fwId.length() != 0) {
            firmware = fwId;
        } else {
            // Without an fw_id property, the ver property supplies the firmware string; a device
            // with neither is dropped on the next line.
            firmware = event.getInfo().getPropertyString("ver");
        }

        if (firmware == null || firmware.length() == 0) return;

        // Devices that do not advertise gen are treated as generation 1.
        if (generation == null) generation = "1";

        if (hostname != null) {
            // The last dash-separated part is the ID and the first is the type. For example,
            // "shellyplug-s-ABC123" gives type "shellyplug" and ID "ABC123". A name without a dash
            // is skipped.
            String[] parts = hostname.split("-");
            if (parts.length > 1) {
                String id = parts[parts.length - 1];
                String type = parts[0];

                if (id.length() > 0) {
                    ShellyDevice device = new ShellyDevice();
                    device.setLocalIp(ip);
                    device.setHostname(hostname);
                    device.setId(id);
                    device.setGeneration(Integer.parseInt(generation));
                    device.setFirmwareVersion(firmware);
                    // The first device resolved for an IP wins. Later resolutions with the same
                    // IP, including the same device seen under the second service type, are
                    // ignored.
                    if (!listFoundDevices.contains(device) && !map.containsKey(ip)) {
                        listFoundDevices.add(device);
                        map.put(ip, new DeviceData(ip, id, System.currentTimeMillis(), type, firmware, Integer.parseInt(generation), true));
                    }
                }
            }
        }
    }

    @Override
    public void serviceTypeAdded(ServiceEvent event) {
        Utils.logData("serviceTypeAdded " + event.getInfo());
    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent event) {
        Utils.logData("subTypeForServiceTypeAdded " + event.getInfo());
    }

    protected InetAddress getDeviceIpAddressMethod(WifiManager mWifiManager) {

        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();

        int intaddr = wifiinfo.getIpAddress();

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            intaddr = Integer.reverseBytes(intaddr);
        }

        // toByteArray gives the big-endian bytes that InetAddress.getByAddress expects. For
        // 0xC0A8010A that is C0 A8 01 0A, i.e. 192.168.1.10.
        byte[] byteAddress = BigInteger.valueOf(intaddr).toByteArray();

        InetAddress addr = null;
        try {
            addr = InetAddress.getByAddress(byteAddress);
        } catch (UnknownHostException e) {
            // On failure the method returns null.
            Utils.logData("Unable to get host address.");
        }

        return addr;
    }
}
