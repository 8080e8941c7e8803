package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldalia.rpcgatt.BLEJsonHelper;
import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Configured through the chained with* methods, registered as a listener by withBleController, and
 * started by doYourMagic once canYouManageThisService has found the characteristics. mContext,
 * mBleController and the three characteristics must be set before doYourMagic, because the send
 * and receive paths dereference them without checks.
 */
public class ShellyGattRpcDevice implements BleController.DataTransferListener {
    public static final String SERVICE_UUID = "5f6d4f53-5f52-5043-5f53-56435f49445f";
    public static final String CH_DATA_RX = "5f6d4f53-5f52-5043-5f72-785f63746c5f"; // R
    public static final String CH_DATA_TX = "5f6d4f53-5f52-5043-5f74-785f63746c5f"; // W
    public static final String CH_DATA_DA = "5f6d4f53-5f52-5043-5f64-6174615f5f5f";
    public static final String UUID_DEVICE_INFO_FW_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * Modes passed to inputDataRequested; setInputData acts only on
     * MODE_DEVICE_DIGEST_PASSWORD_REQUEST.
     */
    public static final int MODE_NEW_PASSKEY_REQUEST = 10;
    public static final int MODE_OLD_PASSKEY_REQUEST = 11;
    public static final int MODE_DEVICE_DIGEST_PASSWORD_REQUEST = 12;
    /**
     * Static, so every instance shares it; withModel overwrites it for all of them.
     */
    public static String mDeviceModel = "";
    /**
     * Static and shared by all instances. buildWiFiStaCommandParameters reads it to add an
     * access-point disable to the station request, and the cloud-config reply handling reads it to
     * decide whether to go on and disable Bluetooth.
     */
    public static boolean disableApAndBleWhenDone = false;
    protected ShellyGattDeviceCallback mCallback;
    public BluetoothDevice mDevice;
    protected Context mContext;
    protected BleController mBleController;
    /**
     * Filled by canYouManageThisService. TX takes the length prefix, DA carries payload slices in
     * both directions, and RX is read for the announced reply length.
     */
    private BluetoothGattCharacteristic chDataRX, chDataTX, chDataDA;
    protected Map<Integer, BleUtils.AdRecord> mAdvRecordList;
    /**
     * Write-side progress through dataToSend: a completed TX write resets it, and each DA slice
     * advances it.
     */
    private int dataLengthRemainingToWrite = 0;
    private int dataWriteOffset = 0;
    /**
     * Counts RX polls since the last body finished sending; checkResponseQueue gives up once it
     * passes 10.
     */
    private int responseCheckRetries = 0;
    /**
     * Read-side progress of the reply announced on RX; DA reads continue until the remaining count
     * reaches zero.
     */
    private int dataLengthRemainingToRead = 0;
    private int dataAlreadyRead = 0;
    private byte[] dataToSend;
    private ByteArrayOutputStream dataArriving;
    /**
     * deviceAuthChallenge holds the challenge parsed from a 401 reply. deviceAuthHeader is the
     * digest object attached to outgoing requests, and it stays empty until a password or header
     * is set.
     */
    private JSONObject deviceAuthHeader = new JSONObject(), deviceAuthChallenge = new JSONObject();
    /**
     * OR-ed with each reply's restart_required flag and never reset in this class. One such reply
     * is therefore enough for the Bluetooth-config step to send a reboot.
     */
    private boolean rebootDeviceWhenReady = false;
    private boolean skipDefaultMagic = false;
    protected long defaultPasskey = -1L;
    protected int deviceUnixTime = 0;
    protected byte[] bootLoaderMacAddress = new byte[0];
    protected boolean deviceDataEncrypted = false;
    protected String wifiSSID = "", wifiPassword = "", deviceDigestPassword = "", latestFirmwareVersion = "";
    private static final String METHOD_GET_DEVICE_STATUS = "Shelly.GetStatus";
    private static final String METHOD_GET_DEVICE_SETTINGS = "Shelly.GetConfig";
    private static final String METHOD_GET_DEVICE_INFO = "Shelly.GetDeviceInfo";
    private static final String METHOD_SET_WIFI_CONFIG = "WiFi.SetConfig";
    private static final String METHOD_GET_WIFI_STATUS = "WiFi.GetStatus";
    private static final String METHOD_SET_BLE_CONFIG = "BLE.SetConfig";
    private static final String METHOD_SET_CLOUD_CONFIG = "Cloud.SetConfig";
    private static final String METHOD_REBOOT = "Shelly.Reboot";
    /**
     * Replies are interpreted according to this value, so a new send made before a reply arrives
     * changes how that reply is handled.
     */
    private String lastMethodSent = "";
    private String lastDataSent = "";
    private JSONObject deviceStatus, deviceInfo, deviceSettings;
    /**
     * Number of Wi-Fi status re-polls made so far; compared against 10 before the user is asked.
     */
    private int verifyWiFiRetryNum = 0;
    protected String deviceNameTranslated;

    /**
     * Bound to the main looper, so every delayed poll and read runs on the UI thread; cleanup
     * empties it.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Clearing the handler drops any pending RX poll, DA read or Wi-Fi status poll. With the
     * callback nulled, onDataReceived also ignores any reply that still arrives.
     */
    public void cleanup() {
        mCallback = null;
        mHandler.removeCallbacksAndMessages(null);
        if(mBleController != null) mBleController.removeDataTransferListener(this);
        if(mAdvRecordList != null) mAdvRecordList.clear();
        BleUtils.logData(this.getClass().getSimpleName() + ".class CLEANED UP!!", 3);
    }

    /**
     * Every method has a default, so implementers override only what they need. The boolean hooks
     * that this class checks (deviceReadyForCommands, deviceRespondedWithData,
     * deviceInformationObtained, wifiConfigurationChanged, bluetoothConfigurationChanged,
     * deviceDigestPasswordSet) default to true, and returning false halts the request chain at
     * that step. createBond instead defaults to false.
     */
    public interface ShellyGattDeviceCallback {
        default void magicDone(JSONObject deviceData) {}

        default void dataSentToDevice(JSONObject payload) {}

        default void magicFailed(String reason) {}

        default void tokenVerificationFailed() {}
        default boolean wifiInclusionComplete() {return true;}

        default boolean deviceTimeRead(int unixTime) {return true;}

        default boolean deviceTimeWritten(int unixTime) {return true;}

        default void ignoreNextReconnectionWithDevice(String address) {}

        default void deviceIdDetermined(String id) {}

        default void inclusionStarted() {}

        default void fetchDeviceLastFirmwareVersion(StringPingPong pp) {}

        default void showMessageToTheUser(String title, String msg) {}

        default void updateLoadingText(String title, String msg) {}

        default void prepareProgressBar(int max, int curProgress, String title, String msg) {}

        default void updateProgressBar(int progress, String msg) {}
        default void prepareOtaFile(DataPingPong pp) {}
        default void prepareOtaFileForBootloader(DataPingPong pp) {}

        default void startBleScanAndSendUpdatedDevice(String targetAddress, String updatedAddress) {}

        default boolean provisioningDataAcquired(String provisioningQrCode) {return true;}

        default boolean createBond(long defaultPasskey) {return false;}

        default void locateMeStarted() {}

        default boolean deviceBeaconStateDetermined(boolean beaconState) {return true;}

        default boolean deviceBootloaderUpdated(String newVersionAddress) {return true;}

        default boolean deviceEncryptionKeyDetermined(byte[] keyBytes) {return true;}

        default boolean deviceFirmwareVersionDetermined(String version) {return true;}

        default boolean deviceInformationObtained(JSONObject deviceInfo) {return true;}

        default void deviceSetBeaconEnabledCompleted(boolean result) {}

        default boolean wifiConfigurationChanged() {return true;}

        default void waitingForDeviceToArriveInWiFi(String wifiSSID) {}

        default boolean deviceBootloaderAddressDetermined(String bootloaderAddress) {return true;}

        default void locateMeStopped() {}

        default void debugInfo(String msg) {}

        default boolean deviceBuzzerStateDetermined(boolean buzzerState) {return true;}

        default void deviceSetBuzzerEnabledCompleted(boolean result) {}

        default void deviceOtaUpdateStarted(String name) {}

        default void deviceOtaUpdateCompleted(String addr) {}

        default void deviceFactoryResetCompleted(BluetoothDevice bluetoothDevice) {}

        default void settingDeviceCloud(boolean isIt) {}

        default void rebootingDevice() {}

        default void settingDeviceSta(String ssi) {}

        default void readingDeviceSettings() {}

        default void readingDeviceStatus() {}

        default void inclusionEnded(boolean success, String msg, JSONObject deviceData) {}

        default void rememberDeviceData(JSONObject deviceData) {}

        default boolean bluetoothConfigurationChanged() {return true;}

        default void disconnectDeviceTemporarily() {}

        default boolean deviceMotionSensitivityRead(int sensitivity) {return true;}

        default void deviceMotionSensitivityWritten(short newSensitivity) {}

        default boolean deviceMotionBlindTimeRead(int blindTime) {return true;}

        default void deviceMotionBlindTimeWritten(int newBlindTime) {}

        default boolean deviceMotionPulseCountRead(int pulseCount) {return true;}

        default void deviceMotionPulseCountWritten(short newPulseCount) {}

        default boolean deviceMotionLedEnabledRead(boolean isEnabled) {return true;}

        default void deviceMotionLedEnabledWritten(boolean result) {}

        default void showBleLoading(String title, String msg) {}

        default void askUserAYesOrNoQuestion(String question, String details, Runnable yesHandler, Runnable noHandler) {}

        default void disablingApAndBle() {
        }

        default void devicePasskeyChanged() {
        }

        default void devicePasskeyChangeFailed() {
        }

        default boolean deviceReadyForCommands() {return true;}

        default boolean deviceRespondedWithData(JSONObject data) {return true;}

        default boolean deviceDigestPasswordSet() {return true;}

        default void inputDataRequested(int mode) {}

        default void askRetryOrCancel(RetryOrCancelInclusionResponse rp) {}

        default void updateInclusionStage(String stage) {}
    }
    public interface DataPingPong {
        default void onDataSent(byte[] sent) {};
        default void onDataReceived(byte[] received) {};
    }

    public interface StringPingPong {
        void pong(String data);
    }

    /**
     * Builds the request envelope. The id is the current time in whole seconds, truncated to int
     * and then widened, so two calls within one second share an id. A null or empty auth passes
     * null to put, which org.json treats as removing the key, so no empty auth is sent. On a
     * JSONException, the fields already put are kept.
     */
    public static JSONObject getGenericRpcCallPayload(String method, JSONObject params, JSONObject auth) {
        JSONObject data = new JSONObject();
        long id = (int) (System.currentTimeMillis()/1000);
        try { data.put("id", id).put("method", method)
                .put("params", params).put("src", "shelly-app")
                .put("auth", ((auth != null && auth.length() > 0) ? auth : null));
        } catch (Exception e) {}
        return data;
    }

    /**
     * Nests the station settings under config with a fixed roam_interval of 900. When
     * disableApAndBleWhenDone is false, the ap value is null and org.json drops the key, leaving
     * the access point untouched; when it is true, the same request turns the access point off.
     * For example, ("Home","pw") with the flag off yields
     * {"config":{"sta":{"enable":true,"ssid":"Home","pass":"pw","roam_interval":900}}}.
     */
    public static JSONObject buildWiFiStaCommandParameters(String ssid, String password) {
        JSONObject data = new JSONObject();
            //        '{"config":{"sta":{"enable":true,"ssid":"##myssid##","pass":"##mypass##","roam_interval":900},"ap":{"enable":false}}}'
        try { data.put("config", new JSONObject()
                .put("sta", new JSONObject().put("enable", true).put("ssid", ssid).put("pass", password).put("roam_interval", 900))
                .put("ap", (disableApAndBleWhenDone ? new JSONObject().put("enable", false) : null))
            );
        } catch (Exception e) {}
        return data;
    }

    /**
     * Same config wrapper, carrying only an ap.enable flag; used by setAccessPointEnabled and
     * disableAccessPoint.
     */
    public static JSONObject buildWiFiApCommandParameters(boolean apValue) {
        JSONObject data = new JSONObject();
        try { data.put("config", new JSONObject()
                .put("ap", new JSONObject().put("enable", apValue))
        );
        } catch (Exception e) {}
        return data;
    }

    /**
     * Produces {"config":{"enable":x}}, the shape shared by the Bluetooth-config and cloud-config
     * requests.
     */
    public static JSONObject buildGenericEnableDisableCommandParameters(boolean enable) {
        JSONObject data = new JSONObject();
        try { data.put("config", new JSONObject().put("enable", enable));
        } catch (Exception e) {}
        return data;
    }

    /**
     * Looks up all three characteristics on the given service and stores them whatever the
     * outcome, so a false result still overwrites earlier lookups, possibly with null. Returns
     * true only when all three exist.
     */
    public boolean canYouManageThisService(BluetoothGattService discoveredGattService) {
            chDataRX = discoveredGattService.getCharacteristic(UUID.fromString(CH_DATA_RX));
            chDataTX = discoveredGattService.getCharacteristic(UUID.fromString(CH_DATA_TX));
            chDataDA = discoveredGattService.getCharacteristic(UUID.fromString(CH_DATA_DA));
            return chDataRX != null && chDataTX != null && chDataDA != null;
    }

    /**
     * Only the MTU request is made here. The first RPC is sent from onMtuChanged once the
     * controller reports the new MTU.
     */
    public void doYourMagic(BluetoothDevice mDevice) {
        this.mDevice = mDevice;
        if(mCallback != null) mCallback.showBleLoading(mContext.getString(R.string.label_Connected_to__s_via__s, "Bluetooth", this.mDevice.getName()), mContext.getString(R.string.label_Getting_device_information_));
        mBleController.requestMTU(512);
    }

    public void setSkipDefaultMagic(boolean skipDefaultMagic) {
        this.skipDefaultMagic = skipDefaultMagic;
    }

    /**
     * Sends one RPC request using the length-then-body protocol. Only the 4-byte size is written
     * here; the body follows from onCharacteristicWritten after the TX write completes, so
     * dataToSend must stay untouched until then.
     */
    public void sendDataToDevice(JSONObject data) {
        lastMethodSent = data.optString("method");

        // The stored header is attached only when it is non-empty and the request has no auth or
        // an empty one. Requests built by getGenericRpcCallPayload with that same header already
        // carry it.
        if((deviceAuthHeader != null && deviceAuthHeader.length() > 0) &&
                ( !data.has("auth") || BLEJsonHelper.nonNull(data.optJSONObject("auth")).length() == 0))
        {

            BLEJsonHelper.addToJson(data, "auth", deviceAuthHeader);
        }

        BleUtils.logData( "DATA_DIGEST_CHALLENGE: " + deviceAuthChallenge);
        BleUtils.logData( "DATA_DIGEST_PASSWORD: " + ((deviceDigestPassword == null || deviceDigestPassword.isEmpty()) ? "" : "****"));
        BleUtils.logData( "DATA_DIGEST_HEADER: " + deviceAuthHeader);
        // The announced length counts encoded bytes rather than characters; String.getBytes uses
        // the platform default charset.
        dataToSend = data.toString().getBytes();
        lastDataSent = data.toString();
        BleUtils.logData( "DATA_OUT[" + lastMethodSent + "]: " + BleUtils.removePasswordFromOutput(data.toString()));
        // ByteBuffer is big-endian by default, so a 300-byte body is announced as 00 00 01 2C.
        writeCharacteristic(chDataTX, ByteBuffer.allocate(4).putInt(dataToSend.length).array());
        // The callback is told of the send only when one is set.
        if(mCallback != null) mCallback.dataSentToDevice(data);
   }

    /**
     * Runs after each completed TX or DA write. Each pass copies the next slice of at most 512
     * bytes from dataWriteOffset and writes it to DA, and that write's completion brings control
     * back here. For example, a 1200-byte body goes out as 512, 512 and 176 bytes, leaving 688,
     * 176 and then 0 remaining; after the last slice, the else branch runs.
     */
    private final Runnable checkWriteDataResponse = () -> {
        if(dataLengthRemainingToWrite > 0 && dataToSend != null) {
            int packetSize = Math.min(512, dataToSend.length - dataWriteOffset);
            if(packetSize < 0) packetSize = dataToSend.length - dataWriteOffset;
            byte[] dataPacket = new byte[packetSize];
            System.arraycopy(dataToSend, dataWriteOffset, dataPacket, 0, packetSize);
            dataLengthRemainingToWrite -= packetSize;
            dataWriteOffset += packetSize;
            writeCharacteristic(chDataDA, dataPacket);
        } else { // No data to send, check for responses now Hunny!
            // Resetting here gives each request a fresh budget of ten RX polls, counted in
            // checkResponseQueue.
            responseCheckRetries = 0;
            checkResponseQueue();
        }
    };

    /**
     * Posted by checkResponseQueue; the RX value comes back through onDataReceived as the
     * announced reply size.
     */
    private final Runnable checkForResponse = () -> {
        readCharacteristic(chDataRX);
    };

    /**
     * Only logs the object.
     */
    public void deviceResponded(JSONObject jsonObject) {
        BleUtils.logData( "Device responded: " + jsonObject);
    }

    public ShellyGattRpcDevice withCallback(ShellyGattDeviceCallback callback) {
        this.mCallback = callback;
        return this;
    }

    public ShellyGattDeviceCallback getCallback() {
        return this.mCallback;
    }

    /**
     * Registers this object with the controller at once, so transfer events reach it from then on;
     * cleanup and finish unregister it.
     */
    public ShellyGattRpcDevice withBleController(BleController mBleController) {
        this.mBleController = mBleController;
        mBleController.addDataTransferListener(this);
        return this;
    }

    public ShellyGattRpcDevice withAdvPduList(Map<Integer, BleUtils.AdRecord> advRecordList) {
        this.mAdvRecordList = advRecordList;
        BleUtils.logData( (mDevice != null ? mDevice.getAddress() : "NULL DEVICE") + " using ADV data " + this.mAdvRecordList);
        return this;
    }

    public ShellyGattRpcDevice withContext(Context contextForBleOperations) {
        this.mContext = contextForBleOperations;
        return this;
    }

    /**
     * Writes the static model field, which affects every instance.
     */
    public ShellyGattRpcDevice withModel(String deviceModel) {
        ShellyGattRpcDevice.mDeviceModel = deviceModel;
        return this;
    }

    public ShellyGattRpcDevice withWiFiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
        return this;
    }

    public ShellyGattRpcDevice withDefaultPassKey(long defaultPassKey) {
        this.defaultPasskey = defaultPassKey;
        return this;
    }

    public ShellyGattRpcDevice withWiFiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
        return this;
    }

    public ShellyGattRpcDevice withDeviceNameTranslated(String deviceNameTranslated) {
        this.deviceNameTranslated = deviceNameTranslated;
        return this;
    }

    /**
     * Static setter despite returning this: the flag applies to every instance, including station
     * requests built later.
     */
    public ShellyGattRpcDevice setDisableApAndBleWhenDone(boolean disableApAndBleWhenDone) {
        ShellyGattRpcDevice.disableApAndBleWhenDone = disableApAndBleWhenDone;
        return this;
    }

    /**
     * Goes through the normal send path, so its reply is handled as a Wi-Fi config reply and leads
     * into Wi-Fi status polling when wifiConfigurationChanged returns true.
     */
    public void setAccessPointEnabled(boolean enabled) {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_WIFI_CONFIG, buildWiFiApCommandParameters(enabled), deviceAuthHeader));
    }

    /**
     * Its reply reaches the Bluetooth-config branch of onDataReceived, which may send a reboot or
     * end the inclusion.
     */
    public void setBluetoothEnabled(boolean enabled) {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_BLE_CONFIG, buildGenericEnableDisableCommandParameters(enabled), deviceAuthHeader));
    }


    /**
     * Unlike cleanup, only unregisters the listener; the callback and any posted handler work
     * remain.
     */
    public void finish() {
        if(null != mBleController) mBleController.removeDataTransferListener(this);
    }

    /**
     * Replaces the auth header itself, not the stored challenge, and later sends use the value as
     * given.
     */
    public void setAuthChallenge(JSONObject deviceAuthheader) {this.deviceAuthHeader = deviceAuthheader;}

    public interface RetryOrCancelInclusionResponse {
        void onUserResponded(boolean wantToRetry);
    }

    /**
     * All characteristic reads and writes in this class go through this method and
     * writeCharacteristic.
     */
    protected void readCharacteristic(BluetoothGattCharacteristic ch) {
        mBleController.readCharacteristic(ch);
    }

    protected void writeCharacteristic(BluetoothGattCharacteristic ch, byte[] dataToSend) {
        mBleController.writeData(ch, dataToSend);
    }

    /**
     * A null password becomes empty, which makes getAuthDigestObject return an empty object. The
     * header is rebuilt from the challenge stored by the last 401 reply, so a usable digest needs
     * that reply to have arrived first.
     */
    public ShellyGattRpcDevice setDeviceDigestPassword(String password) {

        this.deviceDigestPassword = password != null ? password : "";
        this.deviceAuthHeader = getAuthDigestObject(this.deviceAuthChallenge);
        BleUtils.logData("-+- DEVICE AUTH PASSWORD SET -+-");
        return this;
    }

    /**
     * Only the digest-password mode is handled, and mCallback must be non-null. Once the password
     * is set and the callback agrees, the chain resumes with the config request.
     */
    public void setInputData(int mode, String data) {
        switch(mode) {
            case MODE_DEVICE_DIGEST_PASSWORD_REQUEST:
                setDeviceDigestPassword(data);
                if(mCallback.deviceDigestPasswordSet()) {
                    mCallback.readingDeviceSettings();
                    mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_settings_));
                    sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_SETTINGS, new JSONObject(), deviceAuthHeader));
                }
                break;
        }
    }

    /**
     * Handles reads of RX and DA. An RX value is the announced reply size: a positive size opens a
     * fresh buffer and schedules the first DA read a second later, while zero or less means no
     * reply yet and triggers another poll. DA values are appended until the announced size is
     * reached, and then the reply is parsed and dispatched.
     */
    @Override
    public void onDataReceived(String CHARACTERISTIC, byte[] data) {
        // Without a callback nothing is handled, so after cleanup any late read is dropped and
        // polling stops.
        if(mCallback == null) return;
        if(CHARACTERISTIC.equalsIgnoreCase(CH_DATA_RX)) {
            int dataLength = BleUtils.byteArrayToInt(data);
            if (dataLength > 0) {
                dataArriving = new ByteArrayOutputStream();
                dataLengthRemainingToRead = dataLength;
                dataAlreadyRead = 0;
                mHandler.postDelayed(() -> readCharacteristic(chDataDA), 1000);

            } else {
                checkResponseQueue();
            }

        } else if(CHARACTERISTIC.equalsIgnoreCase(CH_DATA_DA)) {
            // Check how much data we've actually received
            if (dataLengthRemainingToRead > 0) {
                try {
                    // A chunk larger than what is still expected means size and data disagree. It
                    // is reported through magicFailed, and no further reads are made.
                    if (data.length > dataLengthRemainingToRead) throw new IndexOutOfBoundsException();
                    dataArriving.write(data, 0, data.length);
                } catch (Exception e) {
                    if(null != mCallback) mCallback.magicFailed("Error parsing received data from " + CHARACTERISTIC);
                    return;
                }
                // Example: an announced 700 bytes read as 512 and then 188 leaves 188 and then 0
                // remaining, and the second read triggers parsing.
                dataAlreadyRead += data.length;
                dataLengthRemainingToRead -= data.length;
            }
            if (dataLengthRemainingToRead == 0) {
                String dataString = new String(dataArriving.toByteArray(), StandardCharsets.UTF_8);
                BleUtils.logData( "DATA_IN[" + lastMethodSent + "]: " + BleUtils.removePasswordFromOutput(dataString));
                JSONObject dataObject = BLEJsonHelper.nonNull(BLEJsonHelper.stringToJsonObject(dataString));
                JSONObject result = BLEJsonHelper.nonNull(dataObject.optJSONObject("result"));
                BLEJsonHelper.logJson(dataObject, "COMMAND RESPONSE:");
                // Only codes 400 and 401 are handled specially. Any other error falls through to
                // the normal dispatch below.
                if (dataObject.has("error")) {
                    JSONObject error = BLEJsonHelper.nonNull(dataObject.optJSONObject("error"));
                    BleUtils.logData( "--DEVICE ERROR IS " + error.optInt("code") +", " + error.optString("message"));
                    switch(error.optInt("code")) {
                        case 400:
                            mCallback.magicFailed(error.optString("message"));
                            return;
                        case 401: // for auth errors coming from the device
                            // The 401 message text is itself parsed as the JSON challenge. The
                            // password is then requested, and setInputData builds the header from
                            // this challenge.
                            this.deviceAuthChallenge = BLEJsonHelper.stringToJsonObject(error.optString("message"));
                            mCallback.inputDataRequested(MODE_DEVICE_DIGEST_PASSWORD_REQUEST);
                            return;
                    }
                }
                // The callback sees each reply that reaches this point and can take over by
                // returning false, which stops the automatic chaining.
                if(!mCallback.deviceRespondedWithData(result)) return;
                // OR-ing keeps an earlier restart request even when later replies lack the flag.
                rebootDeviceWhenReady |= result.optBoolean("restart_required", false);
                BleUtils.logData( "Last RPC method was " + lastMethodSent);
                if(dataString.length() > 0) {
                    // Routes on the last method sent, not on the reply's id. A reboot reply
                    // matches no case and ends processing here.
                    switch (this.lastMethodSent) {
                        case METHOD_GET_DEVICE_STATUS:
                            this.deviceStatus = result;
                            mCallback.settingDeviceSta(wifiSSID);
                            mCallback.updateLoadingText(null, mContext.getString(R.string.label_Asking_device_to_join__s, wifiSSID));
                            // Both credentials must be non-empty to join Wi-Fi. Otherwise the
                            // info, settings and status gathered so far go to magicDone, and the
                            // chain stops.
                            if(wifiSSID.length() > 0 && wifiPassword.length() > 0) {
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_WIFI_CONFIG, buildWiFiStaCommandParameters(wifiSSID, wifiPassword), this.deviceAuthHeader));

                            } else mCallback.magicDone(this.getDeviceData());

                            break;
                        case METHOD_GET_DEVICE_SETTINGS:
                            this.deviceSettings = result;
                            mCallback.readingDeviceStatus();
                            mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_status_));
                            sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_STATUS, new JSONObject(), deviceAuthHeader));
                            break;
                        case METHOD_GET_DEVICE_INFO:
                            this.deviceInfo = result;
                            if (mCallback.deviceInformationObtained(result)) {
                                mCallback.readingDeviceSettings();
                                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_settings_));
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_SETTINGS, new JSONObject(), deviceAuthHeader));
                            }
                            break;
                        case METHOD_SET_WIFI_CONFIG:
                            // If the callback declines, no Wi-Fi status polling starts.
                            if(mCallback.wifiConfigurationChanged()) {
                                mCallback.waitingForDeviceToArriveInWiFi(wifiSSID);
                                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Waiting_for_device_to_arrive_in__s, wifiSSID));
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader));
                            }
                            break;
                        case METHOD_SET_BLE_CONFIG:
                            // If any reply so far asked for a restart, a reboot is sent and the
                            // result of bluetoothConfigurationChanged is ignored. Otherwise that
                            // hook decides whether the inclusion is reported as finished.
                            if(rebootDeviceWhenReady) {
                                mCallback.rebootingDevice();
                                mCallback.rememberDeviceData(getDeviceData());
                                mCallback.bluetoothConfigurationChanged();
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_REBOOT, new JSONObject(), deviceAuthHeader));
                            } else if(mCallback.bluetoothConfigurationChanged())
                                      mCallback.inclusionEnded(true, "", this.getDeviceData());
                            break;
                        case METHOD_SET_CLOUD_CONFIG:
                            // With the static flag set, a Bluetooth disable request follows the
                            // cloud enable, and its reply lands in the Bluetooth-config branch
                            // above.
                            if (disableApAndBleWhenDone) {
                                mCallback.disablingApAndBle();
                                mCallback.updateInclusionStage("DISABLE_BLE");
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_BLE_CONFIG, buildGenericEnableDisableCommandParameters(false), deviceAuthHeader));
                            } else {
                                mCallback.inclusionEnded(true, "", this.getDeviceData());
                            }
                            break;
                        case METHOD_GET_WIFI_STATUS:
                            // A status missing any of sta_ip, status or ssid ends the inclusion as
                            // failed at once, with no retry.
                            if (result.has("sta_ip") && result.has("status") && result.has("ssid")) {
                                String ip = result.optString("sta_ip");
                                if ("got ip".equals(result.optString("status")) &&
                                        ip.length() > 6 &&
                                        !"0.0.0.0".equals(ip) &&
                                        ip.split("\\.").length == 4) {
                                    BleUtils.logData( "WiFi setup complete!");
                                    mCallback.settingDeviceCloud(true);
                                    sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_CLOUD_CONFIG, buildGenericEnableDisableCommandParameters(true), deviceAuthHeader));
                                }
                                else {
                                    // Counting up from 0, this re-polls every 2 seconds for ten
                                    // extra attempts before the user is asked to retry or cancel.
                                    if(verifyWiFiRetryNum < 10) {
                                        verifyWiFiRetryNum++;
                                        BleUtils.logData( "Will retry (" + verifyWiFiRetryNum + ") checking WiFi status..");
                                        mHandler.postDelayed(() -> sendDataToDevice(
                                                getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader)), 2000);
                                    }
                                    else {
                                        mCallback.askRetryOrCancel(wantToRetry -> {
                                            if(wantToRetry) {
                                                // Restarting at 1 rather than 0 allows nine more
                                                // polls before the question is asked again.
                                                verifyWiFiRetryNum = 1;
                                                BleUtils.logData( "Will retry (" + verifyWiFiRetryNum + ") checking WiFi status..");
                                                mHandler.postDelayed(() -> sendDataToDevice(
                                                        getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader)), 2000);
                                            } else
                                            {
                                                mCallback.inclusionEnded(false, mContext.getString(R.string.inclusion_error_The_device_failed_to_include_no_retry, mDevice.getAddress()), null);
                                            }
                                        });

                                    }
                                }
                            } else {
                                mCallback.inclusionEnded(false, mContext.getString(R.string.label_The_selected_device_did_not_respond_as_expected), null);
                            }
                            break;
                    }
                }
            }  else {
                // The body is still incomplete, so DA is read again at once, without the
                // one-second delay used for the first read.
                readCharacteristic(chDataDA);
            }
        }
    }

    public void disableAccessPoint() {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_WIFI_CONFIG, buildWiFiApCommandParameters(false), deviceAuthHeader));
    }

    public void disableBluetooth() {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_BLE_CONFIG, buildGenericEnableDisableCommandParameters(false), deviceAuthHeader));
    }

    public void enableCloud() {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_CLOUD_CONFIG, buildGenericEnableDisableCommandParameters(true), deviceAuthHeader));
    }

    public void disableCloud() {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_CLOUD_CONFIG, buildGenericEnableDisableCommandParameters(false), deviceAuthHeader));
    }

    /**
     * Reads a fixed characteristic on a separate service found through the controller. Returns
     * true only when both lookups succeed and a read is issued.
     */
    public boolean readDeviceBeaconState() {
        boolean wasRequestSent = false;
        String BEACON_SERVICE_UUID = "de8a5aac-a99b-c315-0c80-60d4cbb51225";
        String BEACON_CHARACTERISTIC_UUID = "cb9e957e-952d-4761-a7e1-4416494a5bfa";
        BluetoothGattService beaconService = mBleController.getService(BEACON_SERVICE_UUID);
        if(beaconService != null) {
            BluetoothGattCharacteristic beaconCharacteristic = beaconService.getCharacteristic(UUID.fromString(BEACON_CHARACTERISTIC_UUID));
            if(beaconCharacteristic != null) {
                readCharacteristic(beaconCharacteristic);
                wasRequestSent = true;
            }
        }
        return wasRequestSent;
    }

    /**
     * Writes a single byte, 1 or 0. Returns false and logs when either lookup fails.
     */
    public boolean setDeviceBeaconEnabled(boolean enable) {
        boolean wasRequestSent = false;
        String BEACON_SERVICE_UUID = "de8a5aac-a99b-c315-0c80-60d4cbb51225";
        String BEACON_CHARACTERISTIC_UUID = "cb9e957e-952d-4761-a7e1-4416494a5bfa";
        BluetoothGattService beaconService = mBleController.getService(BEACON_SERVICE_UUID);
        if(beaconService != null) {
            BluetoothGattCharacteristic beaconCharacteristic = beaconService.getCharacteristic(UUID.fromString(BEACON_CHARACTERISTIC_UUID));
            if(beaconCharacteristic != null) {
                writeCharacteristic(beaconCharacteristic, new byte[]{ (byte)(enable ? 1 : 0)});
                wasRequestSent = true;
            }
        }
        if(!wasRequestSent) {
            BleUtils.logData( "Beacon characteristic is null!!");
        }
        return wasRequestSent;
    }

    public void setLatestFirmwareVersion(String latestFirmwareVersion) {
        this.latestFirmwareVersion = latestFirmwareVersion;
    }

    /**
     * Combines the last info, settings and status replies under the keys info, settings and
     * status, reflecting only the replies received so far.
     */
    public JSONObject getDeviceData() {
        JSONObject deviceData = BLEJsonHelper.buildGenericJsonObject("info", this.deviceInfo);
        BLEJsonHelper.addToJson(deviceData, "settings", this.deviceSettings);
        BLEJsonHelper.addToJson(deviceData, "status", this.deviceStatus);
        return deviceData;
    }

    /**
     * Characteristic UUIDs are lowercased to match the lowercase constants in the cases.
     */
    @Override
    public void onCharacteristicWritten(String CHARACTERISTIC, byte[] data) {
        switch(CHARACTERISTIC.toLowerCase()) {
            // A completed length write starts the body from offset 0, with the whole payload
            // remaining.
            case CH_DATA_TX:
                // The payload goes to the data characteristic in slices of at most 512 bytes.
                // The first send only happens after the MTU request in doYourMagic completes.
                dataLengthRemainingToWrite = dataToSend.length;
                dataWriteOffset = 0;
                checkWriteDataResponse.run();
                return;
            // Each completed slice write pulls the next slice, or starts reply polling when none
            // is left.
            case CH_DATA_DA:
                checkWriteDataResponse.run();
                return;
        }
    }

    /**
     * Reply sizes are taken from the RX read in onDataReceived, so this and the next two listener
     * hooks do nothing.
     */
    @Override
    public void onReceiveDataLength(String CHARACTERISTIC, int dataLength) {

    }

    @Override
    public void onCharacteristicChanged(String CHARACTERISTIC) {

    }

    @Override
    public void onBondStateChanged(String address, int bondState) {

    }

    /**
     * Like the other false-returning operations below, this issues no request; false matches the
     * nothing-sent result of readDeviceBeaconState.
     */
    public boolean readDeviceFirmwareVersion() {
        return false;
    }

    public boolean writeDeviceTime(int unixTime) {
        return false;
    }

    public boolean factoryResetDevice() {
        return false;
    }

    public boolean readDeviceBootloaderAddress() {
        return false;
    }

    /**
     * Both overloads ignore the fresh device and advertisement data.
     */
    public void deviceUpdated(BluetoothDevice mDevice, Map<Integer, BleUtils.AdRecord> advPdu) {

    }

    public void deviceUpdated(BluetoothDevice mDevice, Map<Integer, BleUtils.AdRecord> advPdu, boolean batteryOperated) {

    }

    @Override
    public void onCharacteristicNotWritten(String characteristicUuid, int errorCode) {

    }

    /**
     * MTU completion triggers the first RPC. With no callback it proceeds anyway; otherwise
     * deviceReadyForCommands can hold it back. The header sent is empty unless a password or
     * header was set beforehand.
     */
    @Override
    public void onMtuChanged(int newMtu) {
        BleUtils.logData( "MTU OK! Continuing...");
        if(mCallback == null || mCallback.deviceReadyForCommands()) sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_INFO, new JSONObject(), this.deviceAuthHeader));
    }

    public boolean supportsPeriodicBeacon() {
        return false;
    }

    public boolean readDeviceEncryptionKey() {
        return false;
    }

    public boolean readDeviceBuzzerState() {
        return false;
    }

    public void setDeviceBuzzerEnabled(boolean enable) {

    }

    public boolean readDeviceTime() {
        return false;
    }

    public boolean setFindMeFunction(boolean enable) {
        return false;
    }

    public boolean isDeviceAdvertisingEncrypted() {
        return false;
    }

    @Override
    public void onSendData(String characteristicUuid) {

    }

    public boolean beginOTAUpdate() {
        return false;
    }

    public void setMotionSensitivity(short sensitivity) {

    }

    public void setMotionBlindTime(short newBlindTime) {

    }

    public void setMotionPulseCount(short newPulseCount) {

    }

    public void setMotionLedEnabled(boolean enabled) {

    }

    /**
     * Only records the device; no passkey change is made here.
     */
    public void setNewPasskey(BluetoothDevice device, byte[] oldPasskey, String newPasskey) {
        this.mDevice = device;
    }

    public boolean supportsBuzzer() {
        return false;
    }

    public void bondWithDevice(BluetoothDevice device) {
        bondWithDevice(device, null);
    }

    /**
     * Only records the device; no bonding request is made here.
     */
    public void bondWithDevice(BluetoothDevice device, String address) {
        this.mDevice = device;

    }

    public void deviceBonded(BluetoothDevice device) {

    }

    /**
     * Rebuilds the header from the stored challenge with the current password, for use after a new
     * challenge when the password is already known.
     */
    public void buildAuthDigestResponse() {
            this.deviceAuthHeader = getAuthDigestObject(this.deviceAuthChallenge);
    }

    /**
     * Builds the digest object. HA1 is the hash of admin:realm:password, and HA2 is the hash of
     * the fixed string dummy_method:dummy_uri. The response is the hash of
     * HA1:nonce:nc:cnonce:qop:HA2, all using the challenge's algorithm, or SHA-256 when it has
     * none, and cnonce is the current time in seconds. An empty password, or an exception before
     * the final put, leaves the object empty, and sendDataToDevice then does not attach it.
     */
    private JSONObject getAuthDigestObject(JSONObject challenge) {
        JSONObject digest = new JSONObject();
        if(this.deviceDigestPassword != null && !this.deviceDigestPassword.isEmpty()) {
            try {
                String nonce = challenge.optString("nonce");
                String nc = challenge.optString("nc");
                String realm = challenge.optString("realm");
                String cnonce = String.valueOf(System.currentTimeMillis() / 1000);
                String algorithm = challenge.optString("algorithm", "SHA-256");
                String HA1 = ("admin:" + realm + ":" + this.deviceDigestPassword);
                String qop = challenge.optString("qop", "auth");
                String RESPONSE = (BleUtils.sha(HA1, algorithm) + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + BleUtils.sha("dummy_method:dummy_uri", algorithm));

                // The log masks both the password and the final response.
                BleUtils.logData("------- DIGEST ----->" +
                        "\nALGORITHM=" + algorithm +
                        "\nHA1=" + "admin:" + realm + ":****" +
                        "\nNONCE=" + nonce +
                        "\nNC=" + nc +
                        "\nCNONCE=" + cnonce +
                        "\nQOP=" + qop +
                        "\nHA2=dummy_method:dummy_uri" +
                        "\nRESPONSE=****");
                digest.put("realm", realm).
                        put("username", "admin").
                        put("nonce", nonce).
                        put("nc", nc).
                        put("cnonce", cnonce).
                        put("response", BleUtils.sha(RESPONSE, algorithm)).
                        put("algorithm", algorithm);
                BleUtils.logData("Device auth payload: " + digest);
            } catch (Exception e) {}
        }
        return digest;
    }

    /**
     * Each call counts one poll and schedules an RX read a second later. Because the counter is
     * reset when a body finishes sending, a request gets ten polls over roughly ten seconds; the
     * eleventh call reports a timeout through magicFailed instead.
     */
    private void checkResponseQueue() {
        responseCheckRetries++;
        if(responseCheckRetries <= 10) mHandler.postDelayed(checkForResponse, 1000);
        else                           {
            BleUtils.logData( "------------------ Giving up!! ------------------");
            mCallback.magicFailed("Timeout waiting for device to reply");
        }
    }

    public void setDeviceDataEncrypted(boolean isEncrypted) {
        this.deviceDataEncrypted = isEncrypted;
    }

    public boolean isDeviceDataEncrypted() {
        return this.deviceDataEncrypted;
    }

    public byte[] getBootLoaderMacAddress() {
        return bootLoaderMacAddress;
    }

    /**
     * Formats the bytes as colon-separated hex; only a null array returns the empty string
     * directly.
     */
    public String getBootloaderMacAddressAsString() {
        return this.bootLoaderMacAddress != null ? BleUtils.bytesToHex(bootLoaderMacAddress, ":") : "";
    }

    /**
     * False until a device is set; the address comparison ignores case, so upper- and lower-case
     * MAC strings match.
     */
    public boolean isThisYourDevice(String deviceAddr) {
        return this.mDevice != null &&
                mDevice.getAddress().equalsIgnoreCase(deviceAddr);
    }
}
