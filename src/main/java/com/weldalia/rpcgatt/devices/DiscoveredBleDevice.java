package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cloud.elrarex.blelib.UtilsBle;

import com.weldalia.rpcgatt.BleUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds everything known about one device found through either a WiFi scan or a BLE scan, along
 * with the data read from the device afterwards.
 */
public class DiscoveredBleDevice {
    /**
     * Value 4, which is bit 2 of the flags byte.
     */
    public static final int BLE_MFD_BITMASK_FLAG_PAIRING_MODE = (1 << 2);

    public enum DeviceType {
        WIFI, BLE
    }

    @Nullable
    private final ScanResult mScanResult;
    @Nullable
    private BluetoothDevice mBluetoothDevice;
    private DeviceType deviceType;
    private String generation = "1";
    private int signalStrength = 0;
    private String revision = "1";
    /**
     * -1 marks an unknown level, otherwise the range is 0 to 100.
     */
    private int batteryLevel = -1;
    private long defaultPasskey = 0;
    private byte[] encryptionKey = new byte[0];
    private String deviceName = "";
    private String deviceAddress = "";
    private String ipAddress = "";
    private String deviceID = "";
    private String digestPassword = "";
    private String model = "";
    /**
     * -1 until a model number is set.
     */
    private int modelInt = -1;
    private String pinToBondWith = "";
    private boolean digestPasswordConfirmed = false;
    private boolean hasWiFiEquivalent = false;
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
    private long lastSeen = 0;
    private boolean supportsFindMe = false;
    private String macAddress = "";
    private String broadcastedMacAddress = "";
    private boolean discoverable = false;
    private short deviceFlags = 0;
    private String jti = "";
    private JSONObject additionalSettings;
    private Map<Integer, BleUtils.AdRecord> advPduList; // BLE advertisement PDUs
    private JSONObject deviceSettings = new JSONObject();
    private JSONObject deviceStatus = new JSONObject();
    private JSONObject deviceInformation = new JSONObject();
    private JSONObject authChallenge = new JSONObject();

    /**
     * Discovered device object
     * @param scanResult the WiFi scan result, or null
     * @param bluetoothDevice the Bluetooth device, or null
     */
    public DiscoveredBleDevice(@Nullable ScanResult scanResult, @Nullable BluetoothDevice bluetoothDevice) {
        mScanResult = scanResult;
        if (mScanResult != null) {
            deviceType = DeviceType.WIFI;
            deviceName = mScanResult.SSID;
            deviceAddress = mScanResult.BSSID;
        }
        // When both a scan result and a Bluetooth device are given, the Bluetooth values are
        // assigned last and win. When both are null, the type stays null and the name and address
        // stay "".
        mBluetoothDevice = bluetoothDevice;
        if (mBluetoothDevice != null) {
            deviceType = DeviceType.BLE;
            deviceName = mBluetoothDevice.getName();
            deviceAddress = mBluetoothDevice.getAddress();
        }
    }

    public void setBluetoothDevice(@Nullable BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    /**
     * Sets the model
     * @param setModel the model (eg. SHPLG1, SHDM2 etc)
     * @return this object
     */
    public DiscoveredBleDevice setModel(String setModel) {
        model = setModel;
        return this;
    }

    /**
     * Returns the model as a string (eg. SHDM2)
     * @return The model as string
     */
    public String getModel() {
        return model;
    }

    /**
     * Sets the model as integer
     * @param modelNumber the modelInt to set
     * @return this object
     */
    public DiscoveredBleDevice setModelInt(int modelNumber) {
        modelInt = modelNumber;
        return this;
    }

    /**
     * Gets the model number
     * @return The model number
     */
    public int getModelInt() {
        return modelInt;
    }

    public long getDefaultPasskey() {
        return defaultPasskey;
    }

    public DiscoveredBleDevice setDefaultPasskey(long defaultPasskey) {
        this.defaultPasskey = defaultPasskey;
        // The passkey seeds the bond pin only when no pin is set yet and the passkey is positive.
        // It is stored unpadded, so 1234 gives "1234", while setPinToBondWith("1234") would give
        // "001234".
        if (pinToBondWith.length() == 0 && defaultPasskey > 0) {
            this.pinToBondWith = String.valueOf(this.defaultPasskey);
        }
        return this;
    }

    /**
     * Sets the pin for bonding
     * @param pin The pin to pass to Android Pairing for bonding to succeed
     */
    public void setPinToBondWith(String pin) {
        this.pinToBondWith = pin;
        // Pad with leading zeros to 6 digits
        while (pinToBondWith.length() < 6) {
            pinToBondWith = "0" + pinToBondWith;
        }
    }

    /**
     * Gets the pin to bond with
     * @return The pin (6 chars) the phone should bond with
     */
    public String getPinToBondWith() {
        return pinToBondWith;
    }

    public void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    public boolean isControllable() {
        return controllable;
    }

    public void setPending(boolean b) {
        this.pending = b;
    }

    public boolean isPending() { return this.pending; }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getName() {
        return deviceName;
    }

    public DiscoveredBleDevice setName(String name) {
        this.deviceName = name;
        return this;
    }

    public boolean isReadyForOTA() {
        return readyForOTA;
    }

    public DiscoveredBleDevice setReadyForOTA(boolean advertisedReadyForOTA) {
        this.readyForOTA = advertisedReadyForOTA;
        return this;
    }
    public String getAddress() {
        return deviceAddress;
    }

    /**
     * Format the mac address into a 12 character mac address
     * @return The full mac address, 12 characters without ':'
     */
    public String getAddressSanitised() {
        // Colons are stripped, then zeros are prepended up to 12 characters, so "1:23:45" becomes
        // "000000012345". Longer values are not cut.
        StringBuilder returnItem = new StringBuilder(deviceAddress.replaceAll(":", ""));
        // insert leading zeros
        while (returnItem.length() < 12) {
            returnItem.insert(0,"0");
        }
        return returnItem.toString();
    }

    public void setAddress(String address) {
        this.deviceAddress = address;
    }

    public DiscoveredBleDevice setChecked(boolean setChecked) {
        this.checked = setChecked;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setLastSeen(long ms) {
        lastSeen = ms;
    }

    public long getLastSeen() { return lastSeen; }

    public boolean isBluetoothBonded() {
        // Bonding is reported from the checked flag; there is no separate bonded state.
        return checked;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceTypeString() {
        // Any type other than WIFI, including a null type, is reported as "Bluetooth".
        return deviceType == DeviceType.WIFI ? "WiFi" :"Bluetooth";
    }

    public DiscoveredBleDevice setSignalStrength(int strength) {
        this.signalStrength = strength;
        return this;
    }

    public DiscoveredBleDevice setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public DiscoveredBleDevice setRevision(String revision) {
        this.revision = revision;
        return this;
    }

    public DiscoveredBleDevice setRevision(int revision) {
        setRevision(String.valueOf(revision));
        return this;
    }

    public void setHasWiFiEquivalent(boolean set) {
        hasWiFiEquivalent = set;
    }

    /**
     * The revision of this device, eg. "1" or "2"
     *
     * @return The revision of this device
     */
    public String getRevision() {
        return revision;
    }

    public boolean isGenOneDevice() {
        // An empty revision counts as generation one, which covers data whose "gen" was missing.
        return this.revision.length() == 0 || "1".equals(this.revision);
    }

    public boolean isGenTwoDevice() {
        return "2".equals(this.revision);
    }

    @Override
    public boolean equals(@Nullable Object otherObject) {
        // Equality uses only the address, so WiFi and BLE entries with the same address are equal.
        return otherObject instanceof DiscoveredBleDevice
                && ((DiscoveredBleDevice)otherObject).getAddress().equals(this.getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress() == null ? 0 : getAddress().hashCode();
    }

    public void setDeviceSettings(@Nullable JSONObject settingsObject) {
        // A null value is replaced by an empty object, so getDeviceSettings never returns null
        // after this call.
        deviceSettings = (settingsObject == null ? new JSONObject() : settingsObject);
    }

    public JSONObject getDeviceSettings() {
        return deviceSettings;
    }

    public void setDeviceStatus(JSONObject statusObject) {
        deviceStatus = statusObject;
    }

    public JSONObject getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceInformation(@Nullable JSONObject info) {
        if (info == null) {
            info = new JSONObject();
        }
        // The long id flag is rebuilt on every call. It becomes false only when "longid" is
        // present and reads as a number of 0 or less, and "gen" is 1, lower or missing; a missing
        // "longid" counts as 1, so the flag stays true.
        deviceInformation = info;
        // Ensure the long id is set
        setLongID(
                deviceInformation.optBoolean("longid")
                        || deviceInformation.optInt("longid", 1) > 0
                        || deviceInformation.optInt("gen") > 1);
        // The device id is derived only while it is still empty, so an id set earlier wins. With
        // mac "AABBCCDDEEFF" the long id is "aabbccddeeff" and the short id drops the first 6
        // characters, giving "ddeeff". The short form needs a mac of at least 6 characters.
        if (deviceID.length() == 0) {
            setDeviceID(longID ? deviceInformation.optString("mac").toLowerCase() :
                    deviceInformation.optString("mac").toLowerCase().substring(6));
        }
    }

    public JSONObject getDeviceInformation() {
        return deviceInformation;
    }

    public String getDeviceID() {
        return this.deviceID;
    }

    public DiscoveredBleDevice setDeviceID(String setDeviceID) {
        this.deviceID = setDeviceID;
        return this;
    }

    public void setLongID(boolean isLongID) { // default is true
        longID = isLongID;
    }

    /**
     * True if a long id - the long id is the full mac address,
     *      the short id drops its first 6 characters.
     * @return True if this is a long id
     */
    public boolean isLongID() {
        return longID;
    }

    public DiscoveredBleDevice setAuthEnabled(boolean enabled) {
        authEnabled = enabled;
        return this;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public DiscoveredBleDevice setDigestPassword(String digestPassword) {
        this.digestPassword = digestPassword;
        // Any new password, even the same one, clears the confirmation, so the device has to
        // confirm it again.
        digestPasswordConfirmed = false;
        return this;
    }

    public String getDigestPassword() { return digestPassword; }

    public void setDigestPasswordConfirmed(boolean digestPasswordConfirmed) {
        this.digestPasswordConfirmed = digestPasswordConfirmed;
    }

    /**
     * The digest password has been confirmed by the device as correct
     *
     * @return True if the device digest password has been confirmed as correct
     */
    public boolean getDigestPasswordConfirmed() {
        return digestPasswordConfirmed;
    }

    public DiscoveredBleDevice setAuthChallenge(JSONObject authChallenge) {
        this.authChallenge = authChallenge;
        return this;
    }

    public JSONObject getAuthChallenge() {
        return authChallenge;
    }

    public DiscoveredBleDevice setAdvPduList(Map<Integer, BleUtils.AdRecord> advPduList) {
        this.advPduList = advPduList;
        return this;
    }

    /**
     * Adds items to the adv pdu list
     * @param additionalPduList A map of AdvPdu records to update the list with
     */
    public void updateAdvPduList(Map<Integer, BleUtils.AdRecord> additionalPduList) {
        // A null update replaces the current list with a new empty map, dropping all stored
        // records. A null current list is created here before merging. Records with the same type
        // key are overwritten by the newer record.
        if (additionalPduList == null || advPduList == null) {
            setAdvPduList(new HashMap<>());
        }
        if (additionalPduList != null) {
            for (Integer key : additionalPduList.keySet()) {
                advPduList.put(key, additionalPduList.get(key));
            }
        }
    }

    public @Nullable ScanResult getScanResult() {
        return mScanResult;
    }

    public @Nullable BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public Map<Integer, BleUtils.AdRecord> getAdvPduList() {
        return advPduList;
    }

    public boolean hasWiFiEquivalent() {
        return hasWiFiEquivalent;
    }

    public JSONObject getDeviceData() {
        try {
            // The revision is written under "gen". On any JSON failure an empty object is returned
            // instead of a partial one.
            return new JSONObject().put("gen", getRevision())
                    .put("longid", isLongID())
                    .put("device", getDeviceInformation())
                    .put("settings", getDeviceSettings())
                    .put("status", getDeviceStatus());
        } catch (Exception ignore) {}
        return new JSONObject();
    }

    public void setDeviceData(JSONObject deviceData) {
        // Information must be stored first, because the revision on the next lines is read back
        // from it. A null or missing "info" becomes an empty object, and then the revision becomes
        // "", which isGenOneDevice treats as generation one.
        setDeviceInformation(deviceData.optJSONObject("info"));
        setDeviceSettings(deviceData.optJSONObject("settings"));
        setRevision(deviceInformation.optString("gen"));
    }

    public DiscoveredBleDevice setJustUpdated(boolean justUpdated) {
        this.justUpdated = justUpdated;
        return this;
    }

    public boolean isJustUpdated() { return justUpdated; }

    /**
     * Set the encryption key for this device
     *
     * @param setKey The key for this device
     */
    public DiscoveredBleDevice setEncryptionKey(byte[] setKey) {
        this.encryptionKey = setKey;
        return this;
    }

    /**
     * Returns the encryption key for this device
     *
     * @return The encryption key for this device
     */
    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Sets the battery level for this device
     * @param level The battery level for this device, 0-100
     */
    public DiscoveredBleDevice setBatteryLevel(int level) {
        this.batteryLevel = level;
        return this;
    }

    /**
     * The battery level for this device from 0 to 100
     * @return The battery level for this device (0-100) or -1 if unknown
     */
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public DiscoveredBleDevice setBuzzerEnabled(boolean enabled) {
        this.buzzerEnabled = enabled;
        return this;
    }

    public boolean isBuzzerEnabled() {
        return buzzerEnabled;
    }

    public DiscoveredBleDevice setInPairingMode(boolean pairingMode) {
        inPairingMode = pairingMode;
        return this;
    }

    /**
     * @return True if the device is in pairing mode, set directly or by its flags
     */
    public boolean isInPairingMode() {
        // Pairing mode is reported when either the explicit flag is set or bit 0x10 of the
        // advertised device flags is set, so clearing the explicit flag alone does not turn it
        // off.
        return inPairingMode || (deviceFlags & 0x10) > 0;
    }

    public DiscoveredBleDevice setBeaconEnabled(boolean enabled) {
        beaconEnabled = enabled;
        return this;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public void setDataRead(boolean b) {
        this.dataRead = b;
    }

    public boolean isDataRead() {
        return this.dataRead;
    }

    public void setSupportsFindMe(boolean b) {
        this.supportsFindMe = b;
    }

    public boolean supportsFindMe() {
        return this.supportsFindMe;
    }

    public DiscoveredBleDevice setGeneration(String generation) {
        this.generation = generation;
        return this;
    }

    public String getGeneration() {
        return this.generation;
    }

    public DiscoveredBleDevice setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public DiscoveredBleDevice setBroadcastedMacAddress(String mac) {
        this.broadcastedMacAddress = mac;
        return this;
    }

    public String getBroadcastedMacAddress() {
        return this.broadcastedMacAddress;
    }

    public DiscoveredBleDevice setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
        return this;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public DiscoveredBleDevice setDeviceFlags(short flags) {
        this.deviceFlags = flags;
        return this;
    }

    public short getDeviceFlags() {
        return this.deviceFlags;
    }

    public void setAdditionalSettings(JSONObject settings) {
        additionalSettings = settings;
    }

    public JSONObject getAdditionalSettings() {
        return additionalSettings;
    }

    /**
     * True if the passed property is in the list of additional settings
     * @param name The name of an additional setting
     * @return True if the name is part of the additional settings list
     */
    public boolean hasAdditionalSetting(String name) {
        if (additionalSettings == null || additionalSettings.length() == 0) return false;
        Iterator<String> keyList = additionalSettings.keys();
        while (keyList.hasNext()) {
            // Values that are not JSON objects are read as empty objects, so they never match. A
            // match on uuid, name or settingKey is enough.
            JSONObject settingsObject = nonNull(additionalSettings.optJSONObject(keyList.next()));
            if (settingsObject.optString("uuid").equals(name)
                    || settingsObject.optString("name").equals(name)
                    || settingsObject.optString("settingKey").equals(name)) return true;
        }
        return false;
    }

    public DiscoveredBleDevice setJti(String jti) {
        this.jti = jti;
        return this;
    }

    public String getJti() {
        return jti;
    }

    @Override
    public String toString() {
        return "DiscoveredShellyDevice{" +
                "mScanResult=" + mScanResult +
                ", mBluetoothDevice=" + mBluetoothDevice +
                ", deviceType=" + deviceType +
                ", generation=" + generation +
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
                ", modelInt=" + modelInt +
                ", pinToBondWith='" + pinToBondWith + '\'' +
                ", digestPasswordConfirmed=" + digestPasswordConfirmed +
                ", hasWiFiEquivalent=" + hasWiFiEquivalent +
                ", longID=" + longID +
                ", checked=" + checked +
                ", controllable=" + controllable +
                ", pending=" + pending +
                ", authEnabled=" + authEnabled +
                ", readyForOTA=" + readyForOTA +
                ", justUpdated=" + justUpdated +
                ", buzzerEnabled=" + buzzerEnabled +
                ", jti=" + jti +
                ", advPduList=" + advPduList +
                ", deviceSettings=" + deviceSettings +
                ", deviceStatus=" + deviceStatus +
                ", deviceInformation=" + deviceInformation +
                ", authChallenge=" + authChallenge +
                '}';
    }

    /**
     * Builds a JSON equivalent of this object
     */
    public JSONObject toJson() {
        // Null fields are left out through putOpt. modelInt is written even when it is -1.
        JSONObject j = buildGenericJsonObject("model", model);
        addToJson(j, "modelInt", modelInt);
        addToJson(j, "jti", jti);
        addToJson(j, "id", deviceID);
        addToJson(j, "mac", macAddress);
        addToJson(j, "name", deviceName);
        addToJson(j, "gen", generation);
        addToJson(j, "encrypted", authEnabled);
        addToJson(j, "paired", checked);
        addToJson(j, "ota", readyForOTA);
        return j;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Creates a new json object with the given name = attribute
     * @param name The name
     * @param attribute The value
     * @return The new JSON object as specified
     */
    @NonNull
    static public JSONObject buildGenericJsonObject(@NonNull String name, @Nullable Object attribute) {
        JSONObject obj = new JSONObject();
        // putOpt skips a null name or value. Any failure is swallowed, which leaves the object
        // without the key.
        try { obj.putOpt(name, attribute);} catch (Exception ignored) {}
        return obj;
    }

    /**
     * Adds a new 'name' : 'value' pair to the given json object
     * @param object The object to update
     * @param name The name of the item
     * @param value The value of the item
     * @return The updated object, shorthand.
     */
    @NonNull
    static public JSONObject addToJson(@NonNull JSONObject object, @NonNull String name, @Nullable Object value) {
        // Null values are skipped rather than stored, and any failure leaves the object unchanged.
        // The same object is returned so calls can be chained.
        try { object.putOpt(name, value);} catch (Exception ignored) { }
        return object;
    }

    @NonNull
    static public JSONObject nonNull(@Nullable JSONObject object) {
        return (object != null ? object : new JSONObject());
    }

    /**
     * Simple data class to store advertisement records (type length value)
     */
    public static class AdRecord {
        int type;
        int length;
        byte[] dataBytes;
        String decodedRecord = "";

        /**
         * The arguments come in the order length, type, data, which differs from the field order.
         */
        public AdRecord(int length, int type, byte[] dataBytes) {
            this.type = type;
            this.dataBytes = dataBytes;
            this.length = length;
            try {
                // The record types listed here are kept as hex, and all other types are decoded as
                // UTF-8 text. If decoding throws, decodedRecord stays "".
                this.decodedRecord = switch (type) {
                    case -1, 22, 1, 7 -> // binary records are kept as hex
                            UtilsBle.Companion.hexValue(dataBytes);
                    default -> new String(dataBytes, StandardCharsets.UTF_8);
                };
            } catch (Exception ignore) {
            }
        }

        public byte[] getDataBytes() {
            return dataBytes;
        }

        /**
         * @return The length of this record
         */
        public int getLength() { return this.length; }
        public String getDecodedRecord() { return decodedRecord; }

        /**
         * @return The type of this record
         */
        public int getType() {
            return type;
        }

        @NonNull
        @Override
        public String toString() {
            // This prints the real byte count, which can differ from the stored length field.
            return type + ":" + dataBytes.length + ":" + UtilsBle.Companion.hexValue(dataBytes);
        }
    }
}
