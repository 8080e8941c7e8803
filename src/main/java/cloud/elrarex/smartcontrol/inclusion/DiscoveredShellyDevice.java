/*
 * Holds what the app learns about one device found by a Wi-Fi scan or a Bluetooth LE scan, from
 * the first sighting through later reads of its information, settings and status. The constructor
 * takes the type, name and address from whichever scan source it is given. The address alone
 * decides equality and hashing, so two sightings of one address count as one device. Most setters
 * return the object so calls can be chained. Device information drives the choice between long and
 * short IDs and fills in the default device ID, and getDeviceData packs the generation, ID style
 * and the three JSON objects into one object.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import cloud.elrarex.smartcontrol.Utils;

import com.weldalia.rpcgatt.BleUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DiscoveredShellyDevice {

    /**
     * Records which kind of scan produced the device; set only by the constructor and turned into
     * text by getDeviceTypeString.
     */
    public enum DeviceType {
        WIFI,
        BLE
    }

    /**
     * Wi-Fi scan entry the object was built from, or null for a Bluetooth find; it is final, while
     * the Bluetooth device can be swapped later.
     */
    private final ScanResult mScanResult;
    private BluetoothDevice mBluetoothDevice;
    private DeviceType deviceType;
    private int signalStrength = 0;
    /**
     * Generation marker kept as a string; starting at "1" makes a device count as first generation
     * until a revision is set.
     */
    private String revision = "1";
    /**
     * Starts at -1 and keeps that value until setBatteryLevel is called.
     */
    private int batteryLevel = -1;
    private long defaultPasskey = 0;
    /**
     * Starts as an empty array rather than null.
     */
    private byte[] encryptionKey = new byte[0];
    private String deviceName = "";
    private String deviceAddress = "";
    private String ipAddress = "";
    private String deviceID = "";
    private String digestPassword = "";
    private String model = "";
    /**
     * Bonding PIN; it stays empty until setDefaultPasskey or setPinToBondWith fills it.
     */
    private String pinToBondWith = "";
    private boolean hasWiFiEquivalent = false;
    /**
     * True by default, so the full MAC becomes the device ID unless setDeviceInformation decides
     * otherwise.
     */
    private boolean longID = true;
    private boolean checked = false;
    private boolean controllable = false;
    private boolean pending = false;
    private boolean authEnabled = false;
    private boolean readyForOTA = false;
    private boolean justUpdated = false;
    private boolean buzzerEnabled = true;
    private boolean inPairingMode = false;

    private boolean beaconEnabled = false;
    private boolean dataRead = false;

    private boolean supportsFindMe = false;

    /**
     * The JSON holders start empty rather than null, so their getters return an object before any
     * data arrives; the settings and information setters also turn null into an empty object.
     */
    private JSONObject deviceSettings = new JSONObject();
    private JSONObject deviceStatus = new JSONObject();
    private JSONObject deviceInformation = new JSONObject();
    private JSONObject authChallenge = new JSONObject();

    /**
     * Advertising records keyed by integer; null until setAdvPduList or updateAdvPduList installs
     * a map.
     */
    private Map<Integer, BleUtils.AdRecord> advPduList;

    /**
     * When both arguments are given, the Bluetooth values are applied second and win. When both
     * are null, the type stays null and the name and address stay empty.
     */
    DiscoveredShellyDevice(ScanResult scanResult, BluetoothDevice bluetoothDevice) {
        mScanResult = scanResult;
        if(scanResult != null) {
            this.deviceType = DeviceType.WIFI;
            this.deviceName = scanResult.SSID;
            this.deviceAddress = scanResult.BSSID;
        }

        mBluetoothDevice = bluetoothDevice;
        if(bluetoothDevice != null) {
            this.deviceType = DeviceType.BLE;
            this.deviceName = mBluetoothDevice.getName();
            this.deviceAddress = mBluetoothDevice.getAddress();
        }
    }

    /**
     * Only swaps the stored device; the type, name and address keep the values the constructor
     * set.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    public DiscoveredShellyDevice setModel(String model) {
        this.model = model;
        return this;
    }

    public String getModel() {
        return this.model;
    }

    public long getDefaultPasskey() {
        return defaultPasskey;
    }

    /**
     * Fills the bonding PIN from the passkey only when no PIN is set yet and the passkey is
     * positive. For example, 123456 gives the PIN "123456", and 0 leaves the PIN empty.
     */
    public DiscoveredShellyDevice setDefaultPasskey(long defaultPasskey) {
        this.defaultPasskey = defaultPasskey;
        if(pinToBondWith.length() == 0 && defaultPasskey > 0) {
            pinToBondWith = String.valueOf(defaultPasskey);
        }
        return this;
    }

    /**
     * Left-pads with zeros to at least six characters, so "1234" becomes "001234"; a PIN of six or
     * more characters is kept as it is.
     */
    public void setPinToBondWith(String pin) {
        this.pinToBondWith = pin;
        while(this.pinToBondWith.length() < 6) {
            this.pinToBondWith = "0" + this.pinToBondWith;
        }
    }

    public String getPinToBondWith() {
        return this.pinToBondWith;
    }

    public void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    public boolean isControllable() {
        return this.controllable;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getName() {
        return deviceName;
    }

    public DiscoveredShellyDevice setName(String name) {
        this.deviceName = name;
        return this;
    }

    public boolean isReadyForOTA() {
        return this.readyForOTA;
    }

    public DiscoveredShellyDevice setReadyForOTA(boolean ready4OTA) {
        this.readyForOTA = ready4OTA;
        return this;
    }

    public String getAddress() {
        return deviceAddress;
    }

    public DiscoveredShellyDevice setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Any type other than WIFI, including null, reads as Bluetooth.
     */
    public String getDeviceTypeString() {
        return (deviceType == DeviceType.WIFI) ? "WiFi" : "Bluetooth";
    }

    public DiscoveredShellyDevice setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
        return this;
    }

    public DiscoveredShellyDevice setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress; return this;
    }
    public String getIpAddress() {
        return ipAddress;
    }

    public DiscoveredShellyDevice setRevision(String revision) {
       this.revision = revision;
       return this;
    }

    /**
     * Stores the number in decimal form, so 2 gives "2", and isGenTwoDevice then returns true.
     */
    public DiscoveredShellyDevice setRevision(int revisionNumber) {
        setRevision(String.valueOf(revisionNumber));
        return this;
    }

    public void setHasWiFiEquivalent(boolean has) {
        this.hasWiFiEquivalent = has;
    }

    public String getRevision() {
        return this.revision;
    }

    /**
     * An empty revision also counts as first generation. Any revision other than empty, "1" or "2"
     * makes both generation checks false.
     */
    public boolean isGenOneDevice() {
        return revision.length() == 0 || "1".equals(revision);
    }

    public boolean isGenTwoDevice() {
        return "2".equals(revision);
    }

    /**
     * Two objects are equal when their addresses match, whatever their other fields hold, so
     * hash-based collections treat them as the same device.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DiscoveredShellyDevice
                && ((DiscoveredShellyDevice)obj).getAddress().equals(this.getAddress());
    }

    /**
     * Hashes only the address, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return getAddress() == null ? 0 : getAddress().hashCode();
    }

    /**
     * Null becomes an empty object, so callers can read settings without checking for null.
     */
    public void setDeviceSettings(JSONObject deviceSettings) {
        this.deviceSettings = (deviceSettings == null) ? new JSONObject() : deviceSettings;
    }

    public JSONObject getDeviceSettings() {
        return deviceSettings;
    }

    public void setDeviceStatus(JSONObject deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public JSONObject getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * The ID style is long when "longid" is boolean true, when it is missing (optInt falls back to
     * 1) or a positive number, or when "gen" is above 1. For example,
     * {"longid":0,"mac":"AABBCCDDEEFF"} with no "gen" gives a short ID.
     */
    public void setDeviceInformation(JSONObject deviceInformation) {
        this.deviceInformation = (deviceInformation == null) ? new JSONObject() : deviceInformation;
        setLongID(this.deviceInformation.optBoolean("longid") || this.deviceInformation.optInt("longid", 1) > 0 || this.deviceInformation.optInt("gen") > 1);
        // The device ID is derived only while it is still empty, so an ID set earlier by
        // setDeviceID or a previous call is kept. A long ID is the whole lower-cased MAC; a short
        // one drops its first six characters, so "AABBCCDDEEFF" gives "ddeeff".
        if(this.deviceID.length() == 0) {
            setDeviceID(
                    isLongID() ?
                            this.deviceInformation.optString("mac").toLowerCase() :
                            this.deviceInformation.optString("mac").toLowerCase().substring(6)
            );
        }
    }

    public JSONObject getDeviceInformation() {
        return deviceInformation;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DiscoveredShellyDevice setDeviceID(String deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    public void setLongID(boolean longID) {
        this.longID = longID;
    }

    public boolean isLongID() {
        return longID;
    }

    public DiscoveredShellyDevice setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
        return this;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public DiscoveredShellyDevice setDigestPassword(String password) {
        this.digestPassword = password;
        return this;
    }

    public String getDigestPassword() {
        return digestPassword;
    }

    public DiscoveredShellyDevice setAuthChallenge(JSONObject challenge) {
        this.authChallenge = challenge;
        return this;
    }

    public JSONObject getAuthChallenge() {
        return authChallenge;
    }

    /**
     * Stores the given map itself, and later updateAdvPduList calls write into that same map.
     */
    public DiscoveredShellyDevice setAdvPduList(Map<Integer, BleUtils.AdRecord> advPduList) {
        this.advPduList = advPduList;
        return this;
    }
    /**
     * Merges the update into the stored records and replaces entries that share a key. When either
     * map is null, a fresh empty map is installed first, so a null update leaves the stored
     * records empty.
     */
    public void updateAdvPduList(Map<Integer, BleUtils.AdRecord> updateMap) {
        if(updateMap == null || advPduList == null) {
            Utils.logData("NULL( NEW:" + (updateMap == null) + ", OUR:" + (advPduList == null) + " )");
            setAdvPduList(new HashMap<>());
        }
        if(updateMap == null) {
            return;
        }
        // Stored entries whose keys are absent from the update stay in place.
        for(int key:updateMap.keySet()) {
            advPduList.put(key, updateMap.get(key));
        }
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
    public Map<Integer, BleUtils.AdRecord> getAdvPduList() {
        return advPduList;
    }

    public boolean hasWiFiEquivalent() {
        return hasWiFiEquivalent;
    }

    /**
     * Builds a new wrapper on each call, with the generation as a string and the ID style as a
     * boolean. If building it throws, an empty object is returned instead of the exception.
     */
    public JSONObject getDeviceData() {
        try {
            return new JSONObject()
                    .put("gen", getRevision())
                    .put("longid", isLongID())
                    .put("device", getDeviceInformation())
                    .put("settings", getDeviceSettings())
                    .put("status", getDeviceStatus());
        } catch(Exception ignore) {
        }
        return new JSONObject();
    }

    public DiscoveredShellyDevice setJustUpdated(boolean justUpdated) {
        this.justUpdated = justUpdated;
        return this;
    }

    public boolean isJustUpdated() {
        return this.justUpdated;
    }

    public DiscoveredShellyDevice setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public DiscoveredShellyDevice setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public DiscoveredShellyDevice setBuzzerEnabled(boolean buzzerEnabled) {
        this.buzzerEnabled = buzzerEnabled;
        return this;
    }

    public boolean isBuzzerEnabled() {
        return buzzerEnabled;
    }

    public DiscoveredShellyDevice setInPairingMode(boolean inPairingMode) {
        this.inPairingMode = inPairingMode;
        return this;
    }

    public boolean isInPairingMode() {
        return inPairingMode;
    }

    public DiscoveredShellyDevice setBeaconEnabled(boolean beaconEnabled) {
        this.beaconEnabled = beaconEnabled;
        return this;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public void setDataRead(boolean dataRead) {
        this.dataRead = dataRead;
    }

    public boolean isDataRead() {
        return dataRead;
    }

    public void setSupportsFindMe(boolean supportsFindMe) {
        this.supportsFindMe = supportsFindMe;
    }

    public boolean supportsFindMe(){
        return supportsFindMe;
    }

    /**
     * Renders most fields on one line; the byte array goes through Arrays.toString, so its
     * contents appear rather than its identity.
     */
    @Override
    public String toString() {
        return "DiscoveredShellyDevice{" +
                "mScanResult=" + mScanResult +
                ", mBluetoothDevice=" + mBluetoothDevice +
                ", deviceType=" + deviceType +
                ", signalStrength=" + signalStrength +
                ", revision=" + revision +
                ", batteryLevel=" + batteryLevel +
                ", defaultPasskey=" + defaultPasskey +
                ", encryptionKey=" + Arrays.toString(encryptionKey) +
                ", deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", digestPassword='" + digestPassword + '\'' +
                ", model='" + model + '\'' +
                ", pinToBondWith='" + pinToBondWith + '\'' +
                ", hasWiFiEquivalent=" + hasWiFiEquivalent +
                ", longID=" + longID +
                ", checked=" + checked +
                ", controllable=" + controllable +
                ", pending=" + pending +
                ", authEnabled=" + authEnabled +
                ", readyForOTA=" + readyForOTA +
                ", justUpdated=" + justUpdated +
                ", buzzerEnabled=" + buzzerEnabled +
                ", advPduList=" + advPduList +
                ", deviceSettings=" + deviceSettings +
                ", deviceStatus=" + deviceStatus +
                ", deviceInformation=" + deviceInformation +
                ", authChallenge=" + authChallenge +
                '}';
    }
}
