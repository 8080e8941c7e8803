/*
 * Talks to a BLE device over GATT. It claims a service by its characteristics, runs a chain of
 * reads that each start the next once the caller's callback approves, writes settings, handles
 * bonding and checks a signed provisioning token. Requests go out through the inherited
 * readCharacteristic and writeCharacteristic. Replies come back through onDataReceived and
 * onCharacteristicWritten, whose switches choose the next step. The found characteristics and the
 * sensor table are static, so every instance shares them until cleanup empties them. Static
 * helpers derive the default passkey from the MAC, decrypt advertised status with AES-CCM and
 * decode sensor readings into JSON.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Base64;

import com.weldalia.rpcgatt.AES_CCM_Helper;
import com.weldalia.rpcgatt.BLEJsonHelper;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.BondingRequestReceiver;
import com.weldalia.rpcgatt.R;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;

public class ShellyBleDevice extends ShellyGattRpcDevice {
    public static final String SERVICE_UUID                 = "";
    public static final String UUID_BUZZER_CONTROL          = "";
    public static final String UUID_START_BUZZING           = "";
    public static final String UUID_FACTORY_RESET           = "";
    public static final String UUID_ENCRYPTION_KEY          = "";
    public static final String UUID_BOOTLOADER_ADDRESS      = "";
    public static final String UUID_PROVISION_DATA_LO       = "";
    public static final String UUID_PROVISION_DATA_HI       = "";
    public static final String UUID_UNIX_TIME               = "";
    public static final String UUID_WRITE_PASS_KEY          = "";
    public static final String UUID_SAMPLE_BT_HOME_DATA     = "";
    public static final String UUID_BEACON_ENABLED          = "";
    public static final String UUID_MOTION_SENSITIVITY      = "";
    public static final String UUID_MOTION_BLIND_TIME       = "";
    public static final String UUID_MOTION_PULSE_COUNT      = "";
    public static final String UUID_MOTION_LED_ENABLED      = "";
    public static final String UUID_OTA_CONTROL             = "";

    /**
     * Constants looked up one by one in canYouManageThisService and stored under the constant
     * itself as the key. The motion and OTA constants are not in this list, so
     * canYouManageThisService files those characteristics through its catch-all loop, keyed by the
     * characteristic's own UUID string.
     */
    public static final List<String> INTERESTING_CHARACTERISTICS = new ArrayList<>();
    static{
        INTERESTING_CHARACTERISTICS.add(UUID_PROVISION_DATA_LO);
        INTERESTING_CHARACTERISTICS.add(UUID_PROVISION_DATA_HI);
        INTERESTING_CHARACTERISTICS.add(UUID_START_BUZZING);
        INTERESTING_CHARACTERISTICS.add(UUID_BUZZER_CONTROL);
        INTERESTING_CHARACTERISTICS.add(UUID_FACTORY_RESET);
        INTERESTING_CHARACTERISTICS.add(UUID_ENCRYPTION_KEY);
        INTERESTING_CHARACTERISTICS.add(UUID_BOOTLOADER_ADDRESS);
        INTERESTING_CHARACTERISTICS.add(UUID_UNIX_TIME);
        INTERESTING_CHARACTERISTICS.add(UUID_WRITE_PASS_KEY);
        INTERESTING_CHARACTERISTICS.add(UUID_SAMPLE_BT_HOME_DATA);
        INTERESTING_CHARACTERISTICS.add(UUID_BEACON_ENABLED);
    }

    /**
     * Static map from UUID string to characteristic, shared by all instances.
     * canYouManageThisService fills it and cleanup empties it. The supports*, read* and set*
     * helpers treat a missing key as a missing feature.
     */
    public static final Map<String, BluetoothGattCharacteristic> characteristicList = new HashMap<>();

    /**
     * Single-byte payload sent by factoryResetDevice.
     */
    public static final byte[] BYTE_FACTORY_RESET = new byte[]{3};

    /**
     * Values read from the device or echoed after a write. cleanup resets the key, provisioning,
     * firmware, ID, beacon and buzzer fields but not the motion settings. The motion settings keep
     * these starting values until a read replaces them: LED on, sensitivity 0, one pulse, blind
     * time 30.
     */
    private byte[] deviceEncryptionKey = new byte[0];
    private String deviceProvisioningKey = "";
    private String deviceFirmwareVersion = "";
    private String xbID = "";
    private boolean deviceBeaconEnabled = false;
    private boolean deviceBuzzerEnabled = false;
    private boolean motionLedEnabled = true;
    private short motionSensitivity = 0;
    private short motionPulseCount = 1;
    private short motionBlindTime = 30;

    /**
     * Static sensor table keyed by the two uppercase hex digits of a sensor id byte. Each entry
     * may carry length, type, divide_by, value, label, status and multiple, as parseSensorReadings
     * reads them. cleanup replaces it with an empty object, so parsing yields nothing until
     * loadSensorData runs again.
     */
    public static JSONObject sensorData = new JSONObject();

    /**
     * Created by withContext. It does the passkey bonding for devices whose advertising is
     * encrypted, and cleanup unregisters it.
     */
    private BondingRequestReceiver mBondingRequestReceiver;

    public ShellyBleDevice(){

        // Security.addProvider returns -1 and changes nothing when a provider with the same name
        // is already installed. Building several instances therefore leaves a single BouncyCastle
        // entry.
        Security.addProvider(new BouncyCastleProvider());

    }

    @Override
    public void cleanup(){

        // Per-device fields are reset first, then the receiver, the shared sensor table and the
        // characteristic map; the superclass cleanup is called last.
        deviceBeaconEnabled = false;
        deviceBuzzerEnabled = false;
        deviceProvisioningKey = "";
        deviceFirmwareVersion = "";
        xbID = "";
        deviceEncryptionKey = new byte[0];

        // Only a receiver that withContext created is unregistered.
        if(mBondingRequestReceiver != null){
            mBondingRequestReceiver.unregister();
        }

        mBondingRequestReceiver = null;

        sensorData = new JSONObject();
        characteristicList.clear();

        BleUtils.logData(getClass().getSimpleName() + ".class CLEANED UP!!", 3);

        super.cleanup();
    }

    @Override
    public ShellyGattRpcDevice withContext(Context mContext){
        // Call this before any bonding path: the receiver it creates is what bondWithDevice and
        // setInputData use for devices with encrypted advertising. It returns this for chaining.
        this.mContext = mContext;

        mBondingRequestReceiver = new BondingRequestReceiver(this.mContext);

        return this;
    }

    @Override
    public boolean canYouManageThisService(BluetoothGattService service){

        // The service is claimed only when both provisioning halves are present, because the read
        // chain ends by reading them. The map is still filled when the result is false.
        if(service == null) return false;

        // First pass: each listed constant is looked up directly. An entry is kept only when the
        // UUID it returns matches the constant, ignoring case.
        for(int i = 0; i < INTERESTING_CHARACTERISTICS.size(); i++){
            String connector_uuid = INTERESTING_CHARACTERISTICS.get(i);
            BluetoothGattCharacteristic blc = service.getCharacteristic(UUID.fromString(connector_uuid));

            if(blc == null || !blc.getUuid().toString().equalsIgnoreCase(connector_uuid)) continue;

            characteristicList.put(connector_uuid, blc);
        }

        // Second pass stores every other characteristic under its UUID's toString form, so later
        // code can still reach it.
        for(int i = 0; i < service.getCharacteristics().size(); i++){
            //Known characteristics were already collected above
            if(INTERESTING_CHARACTERISTICS.contains(service.getCharacteristics().get(i).getUuid().toString().toLowerCase())) continue;

            BleUtils.logData(" - Unknown characteristic " + service.getCharacteristics().get(i).getUuid().toString().toLowerCase());

            BluetoothGattCharacteristic bcl = service.getCharacteristics().get(i);

            if(bcl == null) continue;

            characteristicList.put(bcl.getUuid().toString(), bcl);
        }

        boolean test1 = characteristicList.containsKey(UUID_PROVISION_DATA_LO);
        boolean test2 = characteristicList.containsKey(UUID_PROVISION_DATA_HI);

        boolean result = test1 && test2;

        if(result){
            // A matching service sets the inherited defaultPasskey to 0; onMtuChanged shows this
            // value in the pairing prompt.
            defaultPasskey = 0;
        }

        return result;
    }

    /**
     * Replaces the shared table used by parseSensorReadings after passing the input through
     * BLEJsonHelper.nonNull. The log line counts the top-level ids.
     */
    public static void loadSensorData(JSONObject jObject){

        sensorData = BLEJsonHelper.nonNull(jObject);

        BleUtils.logData("SENSOR DATA LOADED, " + sensorData.length() + " SENSORS", 3);
    }

    public static boolean sensorDataLoaded(){
        // True once the table holds at least one id.
        return sensorData.length() > 0;
    }

    /**
     * Posts the read to mHandler with a 1234 ms delay and does nothing when there is no callback.
     * The reply arrives in onDataReceived, whose handler calls readProvisioningHI, so this starts
     * the last stage of the chain.
     */
    private void readProvisioningLO(){
        if(mCallback == null) return;

        mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_provisioning_data), mContext.getString(R.string.label_Please_wait_));

        mHandler.postDelayed(() -> {

            readCharacteristic(characteristicList.get(UUID_PROVISION_DATA_LO));

        }, 1234L);
    }

    /**
     * Called only from the handler for the first half, so the two halves are joined in order
     * before verification.
     */
    private void readProvisioningHI(){

        if(mCallback == null) return;

        mHandler.postDelayed(() -> {

            readCharacteristic(characteristicList.get(UUID_PROVISION_DATA_HI));

        }, 1234L);
    }

    /**
     * The reply sets deviceDataEncrypted and moves the chain on to the time read.
     */
    private void readEncryptionKey(){
        if(mCallback == null) return;

        mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_information), null);

        mHandler.postDelayed(() -> {

            readCharacteristic(characteristicList.get(UUID_ENCRYPTION_KEY));

        }, 1234L);
    }

    /**
     * First read of the chain once the device is bonded. Its reply reverses the address bytes and
     * continues with the firmware version.
     */
    private void readReconnectAddress(){
        if(mCallback == null) return;

        mCallback.showBleLoading(mContext.getString(R.string.label_Obtaining_bl_address_), mContext.getString(R.string.label_Please_wait_));

        mHandler.postDelayed(() -> {

            readCharacteristic(characteristicList.get(UUID_BOOTLOADER_ADDRESS));

        }, 1234L);
    }

    @Override
    public void onCharacteristicWritten(String characteristic, byte[] value) {

        // Every written characteristic except the bootloader address is logged.
        if(!characteristic.equalsIgnoreCase(UUID_BOOTLOADER_ADDRESS)){
            BleUtils.logData("Characteristic written: " + characteristic + ", " + BleUtils.bytesToHex(value, "-"));
        }

        if(mCallback == null) return;

        // Each case stores the value it just wrote, taken from the echoed bytes, and reports it to
        // the callback. UUIDs without a case go to the superclass.
        switch(characteristic){
            case "dd78bf35-7680-484e-ad86-1bc1e7738e14":

                // Only the first byte counts: 0x01 means enabled, any other byte or a null array
                // means disabled.
                this.deviceBuzzerEnabled = value != null && value[0] == 0x01;
                mCallback.deviceSetBuzzerEnabledCompleted(this.deviceBuzzerEnabled);

                break;
            case "cb9e957e-952d-4761-a7e1-4416494a5bfa":

                this.deviceBeaconEnabled = value != null && value[0] == 0x01;
                mCallback.deviceSetBeaconEnabledCompleted(this.deviceBeaconEnabled);

                break;
            case "24f52308-6cc6-4065-acf0-1d4574d9ba0f":

                this.motionLedEnabled = value[0] == 0x01;
                mCallback.deviceMotionLedEnabledWritten(this.motionLedEnabled);

                break;
            case "21b5b57b-da8d-4ea4-baf8-7654a2214650":

                this.motionSensitivity = value[0];
                mCallback.deviceMotionSensitivityWritten(this.motionSensitivity);

                break;
            case "22f36e64-e682-4fbc-8dd6-a87f6e7b7d92":

                this.motionPulseCount = value[0];
                mCallback.deviceMotionPulseCountWritten(this.motionPulseCount);

                break;
            case "219a1ecc-2567-4378-9dbd-0c97d10630ad":

                // Two bytes, little-endian: an echo of 1E-00 gives 30.
                this.motionBlindTime = BleUtils.byteArrayToShort(value, ByteOrder.LITTLE_ENDIAN);
                mCallback.deviceMotionBlindTimeWritten(this.motionBlindTime);

                break;
            case "b0a7e40f-2b87-49db-801c-eb3686a24bdb":

                mCallback.deviceFactoryResetCompleted(mDevice);

                break;
            case "0ffb7104-860c-49ae-8989-1f946d5f6c03": //UUID for writing the new passkey

                mCallback.devicePasskeyChanged();

                break;
            case "5b026510-4088-c297-46d8-be6c736a087b":
                // Echo of setFindMeFunction: 1 reports locate-me started, any other first byte
                // reports it stopped.
                if(value[0] == 0x01){
                    mCallback.locateMeStarted();
                }else{
                    mCallback.locateMeStopped();
                }
                break;
            case "d56a3410-115e-41d1-945b-3a7f189966a1":

                // Four bytes, little-endian: 10-27-00-00 gives 10000.
                this.deviceUnixTime = BleUtils.byteArrayToInt(value, ByteOrder.LITTLE_ENDIAN);

                // After a time write the chain resumes with the beacon read, or jumps to the
                // provisioning read when there is no beacon characteristic. A callback returning
                // false stops the chain.
                if(mCallback.deviceTimeWritten(this.deviceUnixTime)){

                    if(!readDeviceBeaconState()){
                        readProvisioningLO();
                    }
                }

                break;
            default:
                super.onCharacteristicWritten(characteristic, value);
        }

    }

    @Override
    public void onCharacteristicNotWritten(String characteristic, int status) {

        BleUtils.logData("Characteristic NOT written: " + characteristic + " (" + status + ")");

        // A failed passkey write calls devicePasskeyChanged, the same callback as a successful
        // one. Other failed writes are only logged, and this path does not check for a null
        // callback.
        switch (characteristic) {
            case UUID_WRITE_PASS_KEY: //UUID for writing the new passkey

                mCallback.devicePasskeyChanged();

                break;
        }
    }

    @Override
    public void onDataReceived(String characteristic, byte[] data) {

        if(mCallback == null) return;

        // Each reply stores its value and, if the callback returns true, starts the next read. The
        // read helpers return false when their characteristic is missing, so the nested ifs skip
        // ahead. Order: bootloader address, firmware version, encryption key, time, buzzer,
        // beacon, motion sensitivity, blind time, pulse count, LED, provisioning first half,
        // provisioning second half.
        switch(characteristic){
            case "0c31d671-5262-4620-87f3-51851c367cec":

                // The first half starts a fresh string, so a repeated read drops any halves
                // gathered earlier.
                deviceProvisioningKey = new String(data, StandardCharsets.UTF_8);

                BleUtils.logData("Device provisioning LO is here");

                readProvisioningHI();

                break;
            case "55bef871-f611-46f5-b498-7b9cc9759927":

                // With the second half appended, the whole string must verify as an ES384 JWT
                // before anything else runs; a failed check ends the run with magicFailed.
                deviceProvisioningKey += new String(data, StandardCharsets.UTF_8);

                BleUtils.logData("Device provisioning HI is here");

                if(!verifyKey(deviceProvisioningKey)){
                    mCallback.magicFailed(mContext.getString(R.string.label_Device_failed_token_verification));
                    return;
                }

                BleUtils.logData("Device bootloader mac: " + BleUtils.bytesToHex(bootLoaderMacAddress, ":"));

                mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_readings), null);

                try{
                    // The MAC's twelve hex digits are read as one base-16 number and written in
                    // decimal, so 00:00:00:00:01:0A gives 266. If parsing throws, xbID keeps its
                    // earlier value.
                    xbID = "" + Long.parseLong(mDevice.getAddress().replaceAll(":",""), 16);
                }catch(Exception e){}

                mCallback.deviceIdDetermined(xbID);

                // The collected device data is reported only when the callback accepts the token.
                if(mCallback.provisioningDataAcquired(deviceProvisioningKey)){
                    mCallback.magicDone(getDeviceData());
                }

                break;
            case "eb0fb41b-af4b-4724-a6f9-974f55aba81a":

                this.deviceEncryptionKey = data;
                // Data counts as encrypted unless the key is empty or its first four bytes are
                // zero.
                this.deviceDataEncrypted = data.length > 0 && !BleUtils.bytesToHex(data, "").startsWith("00000000");

                BleUtils.logData("Device encryption key read");
                if(mCallback.deviceEncryptionKeyDetermined(this.deviceEncryptionKey)){
                    if(!readDeviceTime()){
                        readDeviceBuzzerState();
                    }
                }

                break;
            case "00002a03-0000-1000-8000-00805f9b34fb": //bootloader address, sent in reverse byte order
                // The device sends the address least significant byte first: received bytes 11 22
                // 33 44 55 66 become 66:55:44:33:22:11.
                bootLoaderMacAddress = new byte[data.length];

                for(int i = 0; i < bootLoaderMacAddress.length; i++){
                    bootLoaderMacAddress[i] = data[data.length - 1 - i];
                }

                BleUtils.logData("Device bootloader address is " + BleUtils.bytesToHex(bootLoaderMacAddress, ":"));

                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Device_bl_address_is__s, BleUtils.bytesToHex(bootLoaderMacAddress, ":")));

                mCallback.deviceBootloaderAddressDetermined(BleUtils.bytesToHex(bootLoaderMacAddress, ":"));

                // When the firmware read cannot start, the chain goes straight to the encryption
                // key.
                if(!readDeviceFirmwareVersion()){
                    readEncryptionKey();
                }

                break;
            case "d56a3410-115e-41d1-945b-3a7f189966a1":

                BleUtils.logData("Device time is " + BleUtils.bytesToHex(data, "-"));

                this.deviceUnixTime = BleUtils.byteArrayToInt(data, ByteOrder.LITTLE_ENDIAN);

                // The callback's answer decides whether the chain goes on. The nested fallbacks
                // mean a device with no buzzer, beacon or motion characteristic goes straight to
                // provisioning.
                if(mCallback.deviceTimeRead(this.deviceUnixTime)){
                    if(!readDeviceBuzzerState()){
                        if(!readDeviceBeaconState()){
                            if(!readDeviceMotionSensitivity()){
                                readProvisioningLO();
                            }
                        }
                    }
                }

                break;
            case "dd78bf35-7680-484e-ad86-1bc1e7738e14":

                this.deviceBuzzerEnabled = data != null && data[0] == 0x01;

                BleUtils.logData("Device buzzer enabled: " + this.deviceBuzzerEnabled);

                if(mCallback.deviceBuzzerStateDetermined(this.deviceBuzzerEnabled)){
                    if(!readDeviceBeaconState()){
                        if(!readDeviceMotionSensitivity()){
                            readProvisioningLO();
                        }
                    }
                }

                break;
            case "cb9e957e-952d-4761-a7e1-4416494a5bfa":

                this.deviceBeaconEnabled = data != null && data[0] == 0x01;

                BleUtils.logData("Device beacon enabled: " + this.deviceBeaconEnabled);

                if(mCallback.deviceBeaconStateDetermined(this.deviceBeaconEnabled)){
                    if(!readDeviceMotionSensitivity()){
                        readProvisioningLO();
                    }
                }

                break;
            case "24f52308-6cc6-4065-acf0-1d4574d9ba0f":

                this.motionLedEnabled = data != null && data[0] == 0x01;
                BleUtils.logData("Motion LED enabled: " + this.motionLedEnabled + " [" + BleUtils.bytesToHex(data, "-") + "]");

                if(mCallback.deviceMotionLedEnabledRead(this.motionLedEnabled)){
                    readProvisioningLO();
                }

                break;
            case "21b5b57b-da8d-4ea4-baf8-7654a2214650":

                // A null reply keeps the current value. The first byte is signed, so 0xFF reads as
                // -1.
                this.motionSensitivity = data != null ? data[0] : motionSensitivity;
                BleUtils.logData("Motion sensitivity: " + this.motionSensitivity + " [" + BleUtils.bytesToHex(data, "-") + "]");

                if(mCallback.deviceMotionSensitivityRead(this.motionSensitivity)){
                    // Motion settings are read as sensitivity, then blind time, then pulse count,
                    // then LED. Only the LED reply hands over to provisioning.
                    readDeviceMotionBlindTime();
                }

                break;
            case "22f36e64-e682-4fbc-8dd6-a87f6e7b7d92":

                this.motionPulseCount = data != null ? data[0] : motionPulseCount;
                BleUtils.logData("Motion pulse count: " + this.motionPulseCount + " [" + BleUtils.bytesToHex(data, "-") + "]");

                if(mCallback.deviceMotionPulseCountRead(this.motionPulseCount)){
                    readDeviceMotionLedEnabled();
                }

                break;
            case "219a1ecc-2567-4378-9dbd-0c97d10630ad":

                // Two bytes, little-endian: 1E-00 gives 30. A null reply keeps the current value.
                this.motionBlindTime = data != null ? BleUtils.byteArrayToShort(data, ByteOrder.LITTLE_ENDIAN) : motionBlindTime;
                BleUtils.logData("Motion blind time: " + this.motionBlindTime + " [" + BleUtils.bytesToHex(data, "-") + "]");

                if(mCallback.deviceMotionBlindTimeRead(this.motionBlindTime)){
                    readDeviceMotionPulseCount();
                }

                break;
            case "b0a7e40f-2b87-49db-801c-eb3686a24bdb":

                mCallback.deviceFactoryResetCompleted(mDevice);

                break;
            case "00002a26-0000-1000-8000-00805f9b34fb": //firmware revision

                // The firmware string is optional. A null reply goes straight to the encryption
                // key, while a callback returning false stops the chain here.
                if(data != null){
                    mCallback.updateInclusionStage("GET_DEVICE_INFO");

                    deviceFirmwareVersion = new String(data, StandardCharsets.UTF_8);

                    BleUtils.logData("Device Firmware Version: " + deviceFirmwareVersion);

                    if(!mCallback.deviceFirmwareVersionDetermined(deviceFirmwareVersion)){
                        return;
                    }
                }

                readEncryptionKey();

                break;
            default:
                super.onDataReceived(characteristic, data);
        }
    }

    @Override
    public JSONObject getDeviceData(){

        // Builds an object with info and settings parts from the cached fields. Settings for
        // beacon, buzzer and motion appear only when their characteristics were found. Any
        // exception is logged and the partly filled object is returned.
        JSONObject rObject = new JSONObject();
        JSONObject infoObject = new JSONObject();
        JSONObject settingsObject = new JSONObject();

        try{

            infoObject
                    .put("", xbID)
                    .put("name", deviceNameTranslated)
                    .put("mac", mDevice.getAddress().replaceAll(":","").toUpperCase())
                    .put("", deviceFirmwareVersion.length() > 0 ? deviceFirmwareVersion : null)
                    .put("fwLatest", latestFirmwareVersion.length() > 0 ? latestFirmwareVersion : null)
                    .put("gen", "GBLE")
                    .put("code", mDeviceModel)
                    .put("unixtime", deviceUnixTime)
                    .put("beaconSupported", supportsPeriodicBeacon())
                    .put("buzzerSupported", supportsBuzzer())
                    .put("defaultPasskey", String.format(Locale.ENGLISH, "", getDefaultPassKey(BleUtils.hexStringToByteArray(mDevice.getAddress().replaceAll(":","")))));

            // The key and bootloader MAC are written as hex strings. The provisioning key is the
            // joined token exactly as read.
            settingsObject
                    .put("provisioningKey", deviceProvisioningKey)
                    .put("encrypted", isDeviceAdvertisingEncrypted())
                    .put("encryptionKey", BleUtils.bytesToHex(deviceEncryptionKey))
                    .put("bootloaderMac", BleUtils.bytesToHex(bootLoaderMacAddress, ":"))
            ;

            if(supportsPeriodicBeacon()){
                BLEJsonHelper.addToJson(settingsObject, "beaconEnabled", deviceBeaconEnabled);
            }

            if(supportsBuzzer()){
                BLEJsonHelper.addToJson(settingsObject, "buzzerEnabled", deviceBuzzerEnabled);
            }

            if(supportsMotionDetection()){
                BLEJsonHelper.addToJson(settingsObject, "motionBlindTime", motionBlindTime);
                BLEJsonHelper.addToJson(settingsObject, "motionPulseCount", motionPulseCount);
                BLEJsonHelper.addToJson(settingsObject, "motionLedEnabled", motionLedEnabled);
                BLEJsonHelper.addToJson(settingsObject, "motionSensitivity", motionSensitivity);
            }

            BLEJsonHelper.addToJson(rObject, "info", infoObject);
            BLEJsonHelper.addToJson(rObject, "settings", settingsObject);

        }catch(Exception e){
            BleUtils.logData("Failed to load device status: " + e.getMessage());
            e.printStackTrace();
        }

        return rObject;
    }

    @Override
    public void setInputData(int inputType, String inputData) {

        // A null input means the user cancelled, and inclusion ends with failure.
        if(inputData == null){
            mCallback.inclusionEnded(false, "Cancelled by user", null);
            return;
        }

        // Input is ignored unless record 22 of the advertising map is longer than 3. The map must
        // already be set, as deviceUpdated does.
        if(!isDeviceAdvertisingAnyhow()) return;

        switch (inputType) {
            // Both input types pass the text to the bonding receiver as the passkey.
            case 10:
            case 11:
                mBondingRequestReceiver.bondWithDevice(mDevice, inputData);
                break;
        }
    }

    @Override
    public void setNewPasskey(BluetoothDevice device, byte[] newPassKey, String oldPin){

        // Writes the raw passkey bytes with no delay. The result comes back through
        // onCharacteristicWritten or onCharacteristicNotWritten, and both end in
        // devicePasskeyChanged.
        this.mDevice = device;

        BleUtils.logData("Setting PIN...");

        writeCharacteristic(characteristicList.get(UUID_WRITE_PASS_KEY), newPassKey);

        BleUtils.logData("Passkey set...");
    }

    @Override
    public void bondWithDevice(BluetoothDevice device){
        // Delegates with a null passkey, which only the receiver path uses.
        bondWithDevice(device, null);
    }

    @Override
    public void bondWithDevice(BluetoothDevice device, String passkey){

        this.mDevice = device;

        // An already bonded device only gets a message. Devices with plain advertising use system
        // bonding; devices with encrypted advertising go through the receiver with the given
        // passkey.
        if(this.mDevice.getBondState() != BluetoothDevice.BOND_BONDED){

            BleUtils.logData("Asking device to bond with us. Default passkey: " + getDefaultPassKey(BleUtils.hexStringToByteArray(mDevice.getAddress().replaceAll(":", ""))), 3);

            if(!isDeviceAdvertisingEncrypted()){
                mDevice.createBond();
            }else{
                mBondingRequestReceiver.bondWithDevice(mDevice, passkey);
            }

        }else{
            mCallback.showMessageToTheUser(mContext.getString(R.string.label_Pair_device), mContext.getString(R.string.label_Device_already_paired));
        }

    }

    @Override
    public void deviceBonded(BluetoothDevice device) {
        // Only logs, and only when the bonded device is the one this instance holds.
        if(mDevice.getAddress().equalsIgnoreCase(device.getAddress())){
            BleUtils.logData("Device " + mDevice.getAddress() + " BONDED!");
        }
    }

    @Override
    public boolean isDeviceAdvertisingEncrypted(){

        // Uses the advertising map from the latest deviceUpdated. A missing map, a missing record
        // 22 or fewer than three data bytes all give false.
        if(mAdvRecordList == null){
            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS NO ADV");
            return false;
        }

        BleUtils.AdRecord mRecord = mAdvRecordList.get(22);

        if(mRecord == null) {
            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS NO SENSOR DATA: " + mAdvRecordList);
            return false;
        }

        if(mRecord.getDataBytes().length < 3){

            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS WRONG SENSOR DATA LENGTH: " + mRecord.getDataBytes().length);

            return false;
        }

        BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE ENCRYPTION BYTE: " + mRecord.getDataBytes()[2]);

        // Bit 0 of the third data byte decides: 0x41 gives true, 0x40 gives false.
        return (mRecord.getDataBytes().length > 2 && ((mRecord.getDataBytes()[2] & 0x01) > 0));
    }

    @Override
    public boolean isDeviceDataEncrypted(){
        // Set from advertising in deviceUpdated and onMtuChanged, then overwritten when the
        // encryption key is read.
        return this.deviceDataEncrypted;
    }

    private boolean isDeviceAdvertisingAnyhow(){
        // True when record 22 exists with a length above 3. The map itself must already be set, as
        // deviceUpdated does.
        BleUtils.AdRecord mRecord = mAdvRecordList.get(22);

        return mRecord != null && mRecord.getLength() > 3;
    }

    @Override
    public void doYourMagic(BluetoothDevice mDevice){

        // Entry point: stores the device and asks for a 500-byte MTU. The work continues in
        // onMtuChanged once the controller reports the new MTU.
        this.mDevice = mDevice;
        mBleController.requestMTU(500);
    }

    @Override
    public void onMtuChanged(int mtu){

        BleUtils.logData("Working magic on device " + mDevice);

        // For an unbonded device the user is asked first, and the default passkey appears in the
        // prompt only when advertising is plain. Yes calls createBond; no ends with magicFailed. A
        // bonded device refreshes the encryption flag and starts the read chain.
        if(mDevice.getBondState() != BluetoothDevice.BOND_BONDED){

            String mInstruction = !isDeviceAdvertisingEncrypted() ? mContext.getString(R.string.label_Pair_device_to_control_it_default_passkey, defaultPasskey) : mContext.getString(R.string.label_Pair_device_to_control_it);

            mCallback.askUserAYesOrNoQuestion(
                    mContext.getString(R.string.label_Pair_device),
                    mInstruction,
                    () -> {
                        BleUtils.logData("Asking to bond with device..");

                        mDevice.createBond();
                    },
                    () -> mCallback.magicFailed(mContext.getString(R.string.label_Connect_failed_not_bonded))
            );

        }else{

            BleUtils.logData("Device already bonded..");

            deviceDataEncrypted = isDeviceAdvertisingEncrypted();
            readReconnectAddress();
        }

    }

    @Override
    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advRecords) {
        deviceUpdated(device, advRecords, false);
    }

    @Override
    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advRecords, boolean skipReconnectAddressReading){

        // Stores the new advertising records and refreshes deviceDataEncrypted from them. The read
        // chain restarts unless the caller asks to skip it.
        BleUtils.logData("Device " + device.getName() + " returned...");

        mAdvRecordList = advRecords;

        deviceDataEncrypted = isDeviceAdvertisingEncrypted();

        if(!skipReconnectAddressReading){
            readReconnectAddress();
        }
    }

    /**
     * Derives a six-digit default passkey. It hashes the reversed MAC bytes with SHA-256, reads
     * the first four hash bytes little-endian as an unsigned 32-bit number and takes it modulo
     * 1,000,000. Example: a hash starting 01 02 03 04 gives 0x04030201 = 67305985, so the passkey
     * is 305985. The result is always in 0..999999.
     */
    public static long getDefaultPassKey(byte [] MacAddr){
        MacAddr = BleUtils.sha(Arrays.reverse(MacAddr), "SHA-256");

        byte [] revMacAddr = new byte[4];

        System.arraycopy(MacAddr, 0, revMacAddr,0, 4);
        revMacAddr = Arrays.reverse(revMacAddr);
        // Four leading zero bytes make the big-endian long equal to the unsigned 32-bit value, so
        // it is never negative before the modulo.
        ByteBuffer bb = ByteBuffer.allocate(8).put(new byte[4]).put(revMacAddr);

        ((Buffer) bb).position(0);
        long result = bb.getLong();

        return result % 1000000l;
    }

    /**
     * Reads one PEM object from the literal and turns its content into a public key through an
     * X.509 key spec and KeyFactory. Any failure propagates to verifyKey, which then returns
     * false.
     */
    private PublicKey GetWeldaliaPubKey() throws Exception {
        StringReader rdr = new StringReader("");
        PemReader pemReader = new PemReader(rdr);

        byte[] blob = pemReader.readPemObject().getContent();
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(blob);
        return KeyFactory.getInstance("").generatePublic(keySpec);
    }

    /**
     * The verifier needs only the public key, because it checks signatures and never creates them.
     */
    private JWTVerifier getES384Verifier(ECPublicKey pubKey){
        return JWT.require(Algorithm.ECDSA384(pubKey, null))
                .acceptLeeway(5)         // 5 sec. leeway for token exipration and clock skew
                .acceptExpiresAt(30)           // 30 sec. leeway for the expiration claim
                .build();                        // reusable verifier instance
    }

    /**
     * Returns true only when the token verifies. Any exception, whether from key loading, a bad
     * signature or expiry, is logged and gives false, and a key that is not EC also gives false.
     */
    private boolean verifyKey(String key){
        try {
            PublicKey weldaliaKey = GetWeldaliaPubKey();

            if(!(weldaliaKey instanceof ECPublicKey)){
                return false;
            }

            JWTVerifier verifier = getES384Verifier((ECPublicKey) weldaliaKey);

            DecodedJWT jwt;
            try {
                jwt = verifier.verify(key);
            } catch (SignatureVerificationException e) {
                // A retry happens only when the cause message mentions "invalid jose signature".
                // Every other signature failure is rethrown to the outer catch.
                if(e.getCause() == null || e.getCause().getMessage() == null || !e.getCause().getMessage().toLowerCase().contains("invalid jose signature")){
                    throw e;
                }
                //Signature is DER encoded, verify it in JOSE form
                jwt = verifier.verify(toJoseSignedToken(key));
            }

            BleUtils.logData("Decoded claims: " + jwt.getClaims());

        } catch (Exception e) {
            BleUtils.logData("Failed verification of device provisioning key (" + e.getClass().getSimpleName() + "): " + e.getMessage());

            if(e.getCause() != null){
                BleUtils.logData("Cause: " + e.getCause().getMessage());
            }

            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Converts a DER ECDSA signature to JOSE form. The last base64url segment is decoded as an
     * ASN.1 SEQUENCE of r and s. Each becomes a 48-byte unsigned big-endian array: left-padded
     * with zeros, with any DER sign byte dropped, so a 49-byte r starting 00 becomes 48 bytes. The
     * two are joined into 96 bytes and re-encoded with the same flags; header and payload are
     * kept.
     */
    private String toJoseSignedToken(String token){
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        int dot = token.lastIndexOf('.');
        ASN1Sequence seq = ASN1Sequence.getInstance(Base64.decode(token.substring(dot + 1), flags));
        byte[] r = BigIntegers.asUnsignedByteArray(48, ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
        byte[] s = BigIntegers.asUnsignedByteArray(48, ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
        return token.substring(0, dot + 1) + Base64.encodeToString(Arrays.concatenate(r, s), flags);
    }

    @Override
    public boolean beginOTAUpdate(){
        //Start update mode
        BluetoothGattService service = mBleController.getService(SERVICE_UUID);

        // True means the OTA start byte was sent to the OTA control characteristic; false means
        // the service was not found.
        if(service != null){
            mCallback.updateLoadingText(mContext.getString(R.string.label_Preparing_device_for_OTA), mContext.getString(R.string.label_Please_wait_));
            mBleController.writeData(service.getCharacteristic(UUID.fromString(UUID_OTA_CONTROL)), ShellyBleOtaReadyDevice.BYTE_OTA_START);
            return true;
        }

        return false;
    }

    @Override
    public boolean readDeviceEncryptionKey(){
        // Uses the characteristic from the map and reads it at once, without the 1234 ms delay;
        // otherwise falls back to the superclass.
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_ENCRYPTION_KEY);
        if(ch != null){
            readCharacteristic(ch);
            return true;
        }
        return super.readDeviceEncryptionKey();
    }

    @Override
    public boolean readDeviceFirmwareVersion(){

        // Reads through the live service; the reply is handled by the firmware revision case in
        // onDataReceived. True means the read was issued.
        BluetoothGattService service = mBleController.getService(SERVICE_UUID);

        if(service != null){
            mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_firmware_version), null);
            readCharacteristic(service.getCharacteristic(UUID.fromString("")));
            return true;
        }

        BleUtils.logData("SERVICE_UUID DOES NOT EXIST!");
        return super.readDeviceFirmwareVersion();
    }

    @Override
    public boolean readDeviceBootloaderAddress(){

        BluetoothGattCharacteristic ch = characteristicList.get(UUID_BOOTLOADER_ADDRESS);
        if(ch != null){
            readCharacteristic(ch);
            return true;
        }
        return super.readDeviceBootloaderAddress();
    }

    @Override
    public boolean readDeviceTime(){

        // Reads at once when the map has the characteristic. The reply is handled by the time case
        // in onDataReceived.
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_UNIX_TIME);
        if(ch != null){
            readCharacteristic(characteristicList.get(UUID_UNIX_TIME));
            return true;
        }

        BleUtils.logData("UNIX_TIME CHARACTERISTIC, d56a3410-115e-41d1-945b-3a7f189966a1, IS NULL!!!!!");

        return super.readDeviceTime();
    }

    @Override
    public boolean writeDeviceTime(int deviceTime){
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_UNIX_TIME);
        if(ch != null){

            // Four bytes, little-endian: 10000 is sent as 10-27-00-00, 1234 ms later. True means
            // the write was scheduled, and the echo is handled by the time case of
            // onCharacteristicWritten.
            byte[] data = BleUtils.intToByte(deviceTime, ByteOrder.LITTLE_ENDIAN);

            BleUtils.logData("Will write device time: " + BleUtils.bytesToHex(data, "-"));

            mHandler.postDelayed(() -> {

                writeCharacteristic(ch, data);

            }, 1234L);

            return true;
        }

        return super.writeDeviceTime(deviceTime);
    }

    @Override
    public boolean factoryResetDevice(){

        BluetoothGattCharacteristic ch = characteristicList.get(UUID_FACTORY_RESET);
        if(ch != null){

            // Sends {3} after 1234 ms. Completion arrives as deviceFactoryResetCompleted from the
            // write or read handler.
            mHandler.postDelayed(() -> {

                writeCharacteristic(ch, BYTE_FACTORY_RESET);

            }, 1234L);

            return true;
        }

        return super.factoryResetDevice();
    }

    @Override
    public boolean readDeviceBuzzerState(){
        BluetoothGattService bs = mBleController.getService(SERVICE_UUID);

        // Finds the buzzer through the live service instead of the map, so it works even when
        // discovery did not store it.
        BluetoothGattCharacteristic ch = bs != null ? bs.getCharacteristic(UUID.fromString(UUID_BUZZER_CONTROL)) : null;

        if(ch != null){
            readCharacteristic(ch);
            return true;
        }

        return super.readDeviceBuzzerState();
    }

    @Override
    public void setDeviceBuzzerEnabled(boolean buzzerEnabled){

        BluetoothGattService bs = mBleController.getService(SERVICE_UUID);
        BluetoothGattCharacteristic ch = bs != null ? bs.getCharacteristic(UUID.fromString(UUID_BUZZER_CONTROL)) : null;

        if(ch != null){
            byte[] data = new byte[1];
            data[0] = (byte) (buzzerEnabled ? 0x01 : 0x00);
            BleUtils.logData("Setting buzzer enabled: " + BleUtils.bytesToHex(data));
            writeCharacteristic(ch, data);
        } else {
            // With no buzzer characteristic, completion is reported with true, so a caller waiting
            // for the callback still gets one.
            BleUtils.logData("Buzzer characteristic is NULL!!");
            mCallback.deviceSetBuzzerEnabledCompleted(true);
        }
    }

    @Override
    public void setMotionLedEnabled(boolean enabled){
        // 1 turns the motion LED on, 0 turns it off. The echo comes back through
        // onCharacteristicWritten.
        byte[] data = new byte[]{(byte) (enabled ? 0x01: 0x00)};
        writeCharacteristic(characteristicList.get(UUID_MOTION_LED_ENABLED), data);
    }

    @Override
    public void setMotionBlindTime(short blindTimeSeconds){
        // Little-endian: 30 seconds is sent as 1E-00.
        byte[] data = BleUtils.shortToByteArray(blindTimeSeconds, ByteOrder.LITTLE_ENDIAN);
        writeCharacteristic(characteristicList.get(UUID_MOTION_BLIND_TIME), data);
    }

    @Override
    public void setMotionPulseCount(short numberOfPulses){
        byte[] data = new byte[1];

        // A single byte: values above 127 wrap, so 200 is sent as 0xC8 and the write and read
        // handlers turn it back into -56.
        data[0] = (byte) numberOfPulses;

        writeCharacteristic(characteristicList.get(UUID_MOTION_PULSE_COUNT), data);
    }

    @Override
    public void setMotionSensitivity(short sensitivity){
        byte[] data = new byte[1];

        // Same single-byte encoding as the pulse count.
        data[0] = (byte) sensitivity;

        writeCharacteristic(characteristicList.get(UUID_MOTION_SENSITIVITY), data);
    }

    @Override
    public boolean supportsBuzzer(){
        // Like supportsPeriodicBeacon, this depends on canYouManageThisService having filled the
        // map.
        return characteristicList.get(UUID_BUZZER_CONTROL) != null;
    }

    @Override
    public boolean supportsPeriodicBeacon(){
        return characteristicList.get(UUID_BEACON_ENABLED) != null;
    }

    @Override
    public boolean setFindMeFunction(boolean enable){
        // Writes 1 to start locate-me and 0 to stop it, and returns false when the characteristic
        // is missing. The result arrives through locateMeStarted or locateMeStopped.
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_START_BUZZING);

        if(ch != null){
            int sysid = enable ? 0x01 : 0x00;
            writeCharacteristic(ch, new byte[]{(byte)sysid});
            return true;
        }

        return false;
    }

    public boolean supportsMotionDetection(){
        // Motion support is judged by the sensitivity characteristic alone.
        return characteristicList.containsKey(UUID_MOTION_SENSITIVITY);
    }

    /**
     * The motion read helpers issue the read at once and return false when their characteristic is
     * missing, which lets the chain in onDataReceived skip ahead.
     */
    public boolean readDeviceMotionSensitivity(){
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_MOTION_SENSITIVITY);

        if(ch != null){
            readCharacteristic(ch);
            return true;
        }

        return false;
    }

    public boolean readDeviceMotionBlindTime(){
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_MOTION_BLIND_TIME);

        if(ch != null){
            readCharacteristic(ch);
            return true;
        }

        return false;
    }

    public boolean readDeviceMotionPulseCount(){
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_MOTION_PULSE_COUNT);

        if(ch != null){
            readCharacteristic(ch);
            return true;
        }

        return false;
    }

    public boolean readDeviceMotionLedEnabled(){
        BluetoothGattCharacteristic ch = characteristicList.get(UUID_MOTION_LED_ENABLED);

        if(ch != null){
            readCharacteristic(ch);
            return true;
        }

        return false;
    }

    public static byte[] decryptDeviceStatus(byte[] ciphertext, String MACAsString, byte[] encryptionKey){
        // Turns a colon-separated MAC string into its six bytes before delegating.
        return decryptDeviceStatus(ciphertext, BleUtils.hexStringToByteArray(MACAsString.replaceAll(":", "")), encryptionKey);
    }

    public static byte[] decryptDeviceStatus(byte[] ciphertext, byte[] MACAsBytes, byte[] encryptionKey){

        // Inputs under 13 bytes give an empty array, as does a failed decode.
        if(ciphertext.length < 13) return new byte[0];

        byte[] nonce = new byte[13];

        // Nonce layout: bytes 0-5 are the MAC, 6-8 are the first three input bytes, and 9-12 are
        // the four input bytes starting eight from the end. The MAC must supply at least six
        // bytes.
        System.arraycopy(ciphertext, 0, nonce, 6, 3);
        System.arraycopy(ciphertext, ciphertext.length - 8, nonce, 9, 4);
        System.arraycopy(MACAsBytes, 0, nonce, 0, 6);

        byte[] actualCiphertext = new byte[ciphertext.length - 3];

        // Everything after the three-byte header is passed to the decoder.
        System.arraycopy(ciphertext, 3, actualCiphertext, 0, actualCiphertext.length);

        byte[] decryptedData = AES_CCM_Helper.decode(nonce, encryptionKey, 0, actualCiphertext);

        if(decryptedData != null){
            // Keeps length minus 11 bytes, dropping the header and the last eight bytes. For a
            // 20-byte input, nonce bytes 9-12 come from input 12-15, 17 bytes are decoded and the
            // first 9 are returned.
            byte[] truncData = new byte[ciphertext.length - 11];

            System.arraycopy(decryptedData, 0, truncData, 0, truncData.length);

            return truncData;
        }

        return new byte[0];
    }

    public static JSONObject parseSensorReadings(byte[] scrambledData){
        return parseSensorReadings(scrambledData, false);
    }

    /**
     * Walks a run of entries, each one id byte followed by the number of payload bytes the table
     * gives for that id. Each value becomes a number or a mapped string. When decrypted is true
     * the status templates are skipped and plain label keys are written.
     */
    public static JSONObject parseSensorReadings(byte[] scrambledData, boolean decrypted){

        JSONObject result = new JSONObject();

        //Sensor data is not loaded..
        if(sensorData.length() == 0){
            BleUtils.logData("SensorData not loaded!");
            return result;
        }

        int pId = 0;

        try{
            if(scrambledData.length > 0){

                JSONObject lbl_count = new JSONObject();

                while(pId < scrambledData.length){

                    // The id byte in uppercase hex, so 0x2e looks up "2E".
                    String sensor_id = BleUtils.bytesToHex(new byte[]{scrambledData[pId]}).toUpperCase();

                    JSONObject sData = sensorData.optJSONObject(sensor_id);

                    // An unknown id discards everything parsed so far, leaves only the error entry
                    // and stops the loop; raw is still added afterwards.
                    if(sData == null){
                        BleUtils.logData("-------> Unknown sensor type: " + sensor_id + " <-------");

                        result = new JSONObject();

                        result.put("error", "Data scrambled");

                        break;
                    }

                    int pLength = sData.optInt("length");
                    Object valObj = sData.opt("value");
                    String vType = sData.optString("type", "int");

                    byte[] inc = new byte[pLength];
                    byte[] fVal = new byte[4];
                    // optDouble returns NaN when divide_by is absent, and NaN > 0 is false, so no
                    // division takes place.
                    double divBy = sData.optDouble("divide_by");

                    System.arraycopy(scrambledData, pId + 1, inc, 0, pLength);

                    long value = -1;

                    // Two to four bytes are read little-endian. For a short, bytes 2C 01 become
                    // 012C = 300, and divide_by 10 gives 30.0, while FF FF gives -1. Other lengths
                    // use the first byte unsigned.
                    if(pLength > 1 && pLength <= 4){
                        inc = Arrays.reverse(inc);
                        switch (vType){
                            case "short":
                                value = (short) Integer.parseInt(BleUtils.bytesToHex(inc), 16);
                                break;
                            case "long":
                                value = Long.parseUnsignedLong(BleUtils.bytesToHex(inc), 16);
                                break;
                            default:
                                value = Integer.parseUnsignedInt(BleUtils.bytesToHex(inc), 16);
                                break;
                        }
                    }else{
                        // A single byte also becomes the key for the value map below, so byte 01
                        // looks up "01".
                        value = inc[0] & 0xFF;
                        fVal = inc;
                    }

                    BleUtils.logData("--- [" + sensor_id + ":" + sData.optString("label") + ":" + vType + "] VALUE: " + BleUtils.bytesToHex(inc, "-") + ", RESULT: " + value + " ---");

                    double dValue = value;

                    if(divBy > 0){
                        dValue = dValue / divBy;
                    }

                    String fValue = dValue + "";

                    // An object under value maps raw bytes to text. Any other value is appended to
                    // the number as a suffix.
                    if(valObj instanceof JSONObject){
                        fValue = ((JSONObject)valObj).optString(BleUtils.bytesToHex(fVal).toUpperCase());
                    }else{
                        fValue = fValue + valObj;
                    }

                    JSONObject statusObject = sData.optJSONObject("status");

                    String lbl = sData.optString("label");

                    // Counts earlier entries with the same label, so repeated labels get the
                    // suffixes :0, :1 and so on.
                    int cnt = lbl_count.optInt(lbl);

                    // Status templates apply only to data that was not decrypted.
                    if(statusObject != null && !decrypted){
                        String status = statusObject.optString("value");
                        // VALUE is replaced last because FINAL_VALUE and BOOLEAN_VALUE contain it,
                        // and replacing it first would break those placeholders. BOOLEAN_VALUE
                        // becomes true only when the value is exactly 1.
                        status = status
                                .replaceAll("PACKET_ID", String.valueOf(0))
                                .replaceAll("FINAL_VALUE", fValue)
                                .replaceAll("BOOLEAN_VALUE", dValue == 1 ? "true" : "false")
                                .replaceAll("VALUE", String.valueOf(dValue));

                        // Entries that share a status key and a count are merged into one element
                        // instead of overwriting each other.
                        String mKey = statusObject.optString("key") + ":" + cnt;

                        JSONObject element = BLEJsonHelper.nonNull(result.optJSONObject(mKey));

                        JSONObject stateElement = new JSONObject(status);

                        element = BLEJsonHelper.merge(element, stateElement);

                        BLEJsonHelper.addToJson(element, "", cnt);

                        BLEJsonHelper.addToJson(result, mKey, element);

                    }else{

                        // With multiple set each repeat gets its own :count key; without it, a
                        // later entry with the same label overwrites the earlier one.
                        if(sData.optBoolean("multiple")){
                            BLEJsonHelper.addToJson(result, lbl + ":" + cnt, fValue);
                        }else{
                            BLEJsonHelper.addToJson(result, sData.optString("label"), fValue);
                        }
                    }

                    cnt++;

                    BLEJsonHelper.addToJson(lbl_count, lbl, cnt);

                    // Moves past the id byte and its payload. An entry running past the end, or
                    // one with length 0, throws; the catch below then returns what was built so
                    // far, without raw.
                    pId += pLength + 1;
                }

                // Comma-separated hex of the whole input, added after the loop even when an
                // unknown id stopped it.
                result.put("raw", BleUtils.bytesToHex(scrambledData, ","));
            }
        }catch(Exception e){
            BleUtils.logData("Failed to parse sensor readings: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }
}
