/*
 * Runs an over-the-air firmware update on a BLE device through a GATT service that has a control
 * characteristic and a data characteristic. doYourMagic asks for an MTU of 500. onMtuChanged sets
 * the chunk size and then reads the bootloader version if the device exposes it. onDataReceived
 * picks the write type and may fetch a bootloader image first, and prepareForOta fetches the
 * application image before startOtaUpdate writes the start byte. From there
 * onCharacteristicWritten drives the transfer, one chunk per write acknowledgement, then writes
 * the end byte. When the bootloader is flashed, the device is reconnected and the whole sequence
 * runs again for the application.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class ShellyBleOtaReadyDevice extends ShellyGattRpcDevice {

    /**
     * Looked up in onMtuChanged to find the bootloader version characteristic.
     */
    public static final String SERVICE_UUID = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public static final String UUID_VERSION_BOOTLOADER = "25f05c0a-e917-46e9-b2a5-aa2be1245afe";
    public static final String UUID_OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public static final String UUID_OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";

    /**
     * Written to the control characteristic; its write acknowledgement triggers the first data
     * chunk.
     */
    public static final byte[] BYTE_OTA_START = new byte[] { 0x00 };
    /**
     * Written after the last chunk; a control write acknowledgement carrying this single byte is
     * treated as the update having finished.
     */
    public static final byte[] BYTE_OTA_END = new byte[] { 0x03 };

    /**
     * Both characteristics are assigned in canYouManageThisService and stay null until that method
     * has run.
     */
    private BluetoothGattCharacteristic otaControlCH;
    private BluetoothGattCharacteristic otaDataCH;

    // model:bootloader-version pairs that need a bootloader update written slowly
    private final String[] unsupportedBootloaders = new String[] {
            "SBBT-002C:02010001"
    };

    /**
     * Selects the bootloader image over the application image in startOtaUpdate and triggers a
     * reconnect when the end byte is acknowledged.
     */
    private boolean bootloaderWillBeUpdated = false;
    /**
     * Set after a bootloader flash so that the second pass keeps the progress bar totals instead
     * of resetting them.
     */
    private boolean bootloaderJustUpdated = false;
    private boolean forceSlowOTA = false;

    /**
     * Holds the bytes not yet sent; each sendNextOtaChunk cuts one chunk off its front.
     */
    private byte[] otaRemainingToWrite;
    private byte[] bootloaderUpdate = new byte[0];
    private byte[] applicationUpdate = new byte[0];

    /**
     * Default of 460 bytes, used only until onMtuChanged replaces it.
     */
    private int otaRealChunkSize = 512 - 52;
    private int otaChunksRemainingToSend = -1;
    private int otaTotalChunks = 0;
    private int otaTotalBytesSent = 0;
    private int otaFinishRetries = 0;

    @Override
    public void cleanup() {
        // Chunk counters, otaFinishRetries and forceSlowOTA are left as they are here.
        applicationUpdate = new byte[0];
        bootloaderUpdate = new byte[0];
        otaRemainingToWrite = new byte[0];
        bootloaderWillBeUpdated = false;
        bootloaderJustUpdated = false;
        BleUtils.logData(getClass().getSimpleName() + ".class " + "CLEANED UP!!", 3);

        super.cleanup();
    }

    @Override
    public boolean canYouManageThisService(BluetoothGattService service) {
        // Assigns the fields as a side effect, so a successful check also selects the
        // characteristics used for every later write.
        otaControlCH = service.getCharacteristic(UUID.fromString(UUID_OTA_CONTROL));
        otaDataCH = service.getCharacteristic(UUID.fromString(UUID_OTA_DATA));

        return (otaControlCH != null && otaDataCH != null);
    }

    @Override
    public void doYourMagic(BluetoothDevice device) {
        mDevice = device;
        BleUtils.logData("Working magic on device " + device.getName() + " (" + device.getAddress() + "), model " + mDeviceModel);

        otaFinishRetries = 0;
        // The rest of the sequence continues in onMtuChanged once the MTU is negotiated.
        mBleController.requestMTU(500);
    }

    private void startOtaUpdate() {

        // The bootloader image goes first when flagged; the application image follows on the pass
        // after the reconnect.
        byte[] data = bootloaderWillBeUpdated ? bootloaderUpdate : applicationUpdate;

        if(data == null || data.length <= 0) {
            // .. screw up
            mCallback.magicFailed("NO_OTA_DATA");
        } else {

            // sending apropriate data
            otaRemainingToWrite = Arrays.copyOf(data, data.length);

            // setting progress bar's max progress ..
            if(! bootloaderJustUpdated) {
                // The total counts both images, e.g. 10000 bootloader bytes plus 90000 application
                // bytes at 460 per chunk gives ceil(217.39) = 218 chunks.
                int totalBytes = applicationUpdate.length + bootloaderUpdate.length;
                otaTotalChunks = (int) Math.ceil((float) totalBytes / (float) otaRealChunkSize);
                otaChunksRemainingToSend = otaTotalChunks;
                otaTotalBytesSent = 0;

                BleUtils.logData("OTA data: LB:" + bootloaderUpdate.length + ", LA:" + applicationUpdate.length + ", C:" + otaTotalChunks + ", S:" + otaRealChunkSize);

                // adjusting progress divider - in case we're updating bootloader as well as firmware
                mCallback.prepareProgressBar(otaTotalChunks, ((!bootloaderWillBeUpdated) ? bootloaderUpdate.length : 0), mContext.getString(R.string.label_Updating_device__s, mDevice.getAddress()), mContext.getString(R.string.label_Preparing_update_));
            }

            // No data is sent yet; the first chunk waits for this write to be acknowledged.
            writeCharacteristic(otaControlCH, BYTE_OTA_START);
        }
    }

    public void endOtaUpdate() {
        writeCharacteristic(otaControlCH, BYTE_OTA_END);
    }

    @Override
    public void onDataReceived(String characteristic, byte[] data) {
        // The callback is nulled after the end byte has failed too often, and later reads are then
        // ignored.
        if (mCallback == null)
            return;

        BleUtils.logData("Data received from " + characteristic + ": " + data.length);
        if (characteristic.equalsIgnoreCase(UUID_VERSION_BOOTLOADER)) {

            // bootloader software version has been read
            byte[] btlVersion = BleUtils.reverseArray(data);
            // The bytes are reversed before hex encoding, so the key string reads in the opposite
            // byte order from the received data.
            String btl = BleUtils.bytesToHex(btlVersion);

            String key = mDeviceModel + ":" + btl;

            // Exact string match against the model:version table.
            boolean shouldInstallSlower = Arrays.asList(unsupportedBootloaders).contains(key);
            String btlPrintable = BleUtils.bytesToHex(btlVersion, "-");
            BleUtils.logData("BOOTLOADER VERSION: " + btl + " (" + btlPrintable + "). Will write " + (shouldInstallSlower ? "SLOWLY" : "with normal speed"));

            if (shouldInstallSlower) {
                // let's install bootloader version -
                //    - install with "slow" mode - use WRITE_TYPE_DEFAULT

                bootloaderWillBeUpdated = true;
                // WRITE_TYPE_DEFAULT waits for a response on each write, which makes the transfer
                // slower.
                otaDataCH.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The disconnect and reconnect after the bootloader flash are done by this class,
                // so the callback is told to ignore that reconnection.
                mCallback.ignoreNextReconnectionWithDevice(mDevice.getAddress());

                // The bootloader image arrives asynchronously; prepareForOta then fetches the
                // application image in the same way.
                mCallback.prepareOtaFileForBootloader(new DataPingPong() {
                    @Override
                    public void onDataReceived(byte[] data) {
                        bootloaderUpdate = (data != null) ? data : new byte[0];
                        prepareForOta();
                    }
                });
            } else {
                // standard update - slow writing only when forced

                if(forceSlowOTA) {
                    BleUtils.logData("++ FORCE_SLOW_OTA IS ON ++");
                }

                otaDataCH.setWriteType(forceSlowOTA ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                prepareForOta();
            }
        }
    }

    private void sendNextOtaChunk() {
        // The last chunk may be shorter, e.g. 1000 bytes at 460 per chunk are sent as 460, 460 and
        // 80.
        int chunkSize = Math.min(otaRealChunkSize, otaRemainingToWrite.length);
        byte[] nextChunk = new byte[chunkSize];
        System.arraycopy(otaRemainingToWrite, 0, nextChunk, 0, chunkSize);
        otaChunksRemainingToSend--;
        // Progress counts chunks sent so far, e.g. 218 total with 217 left after this decrement
        // gives 1.
        int progress = otaTotalChunks - otaChunksRemainingToSend;

        mCallback.updateProgressBar(progress, null);

        // The rest of the buffer is copied on every chunk.
        otaRemainingToWrite = Arrays.copyOfRange(otaRemainingToWrite, chunkSize, otaRemainingToWrite.length);

        // Only one data write is outstanding at a time; the next chunk is sent from
        // onCharacteristicWritten.
        writeCharacteristic(otaDataCH, nextChunk);
    }

    @Override
    public void onMtuChanged(int mtu) {
        // For example MTU 500 gives 450-byte chunks, while MTU 185 gives 182-byte chunks, leaving
        // room for the 3-byte ATT header.
        int headerSize = (mtu > 200) ? 50 : 3;
        otaRealChunkSize = mtu - headerSize;
        BleUtils.logData("MTU changed to " + mtu + ", chunk size: " + otaRealChunkSize + ", slowness level: " + otaSlownessLevel + ", starting update...");

        // If the service or the version characteristic is missing, the code falls through to a
        // normal-speed update.
        BluetoothGattService otaService = mBleController.getService(SERVICE_UUID);
        if(otaService != null) {
            BluetoothGattCharacteristic verCh = otaService.getCharacteristic(UUID.fromString(UUID_VERSION_BOOTLOADER));
            if(verCh != null) {
                // si exista bootloader capabil
                readCharacteristic(verCh);
                // The flow continues in onDataReceived when the version read returns.
                return;
            }
        }

        // no bootloader version available - proceed with normal speed
        otaDataCH.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        prepareForOta();
    }

    private void prepareForOta() {

        // The application image is fetched only once; on the pass after a bootloader flash it is
        // already held, so the update starts straight away.
        if(applicationUpdate == null || applicationUpdate.length <= 0) {
            mCallback.prepareOtaFile(new DataPingPong() {
                @Override
                public void onDataReceived(byte[] data) {
                    applicationUpdate = (data != null) ? data : new byte[0];
                    // Fails only when both images are empty; an empty application image with a
                    // bootloader image present still starts the update.
                    if(applicationUpdate.length <= 0 && bootloaderUpdate.length <= 0) {
                        mCallback.magicFailed("No data to update with..");
                    } else {
                        startOtaUpdate();
                    }
                }
            });
        } else {
            startOtaUpdate();
        }
    }

    @Override
    public void onCharacteristicWritten(String characteristic, byte[] data) {
        if (UUID_OTA_CONTROL.equalsIgnoreCase(characteristic)) {

            if(data != null && data.length == 1 && data[0] == 0x03) {
                BleUtils.logData("UPDATE COMPLETE!");

                if(bootloaderWillBeUpdated) {
                    // disconnect and reconnect ...
                    mCallback.deviceBootloaderUpdated(mDevice.getAddress());
                    // State is switched before disconnecting so that the next doYourMagic pass
                    // sends the application image and keeps the progress totals.
                    bootloaderWillBeUpdated = false;
                    bootloaderJustUpdated = true;
                    bootloaderUpdate = new byte[0];
                    mBleController.disconnect();
                    // The reconnect waits 2 s after the disconnect, and 2 s after that the code
                    // checks that the live connection is to the same address before restarting the
                    // sequence with a new MTU request.
                    mHandler.postDelayed(() -> {
                        mBleController.connect(mDevice.getAddress());
                        mHandler.postDelayed(() -> {
                            if (mBleController.isConnected() && mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mDevice.getAddress())) {
                                doYourMagic(mDevice);
                            }
                        }, 2000);
                    }, 2000);
                } else {
                    // all finished
                    mCallback.updateLoadingText(mContext.getString(R.string.label_Update_complete_), mContext.getString(R.string.label_Device__s_updated_successfully_, mDevice.getAddress()));
                    mCallback.deviceOtaUpdateCompleted(mDevice.getAddress());
                    bootloaderJustUpdated = false;
                    otaSlownessLevel = 0;       // reset slowness level so we can iterate over it - in case of multiple devices to be updated
                    mCallback.magicDone(null);      // there's no need to return anything
                }

            } else if (data != null && data[0] == 0x00) {
                // OTA start acknowledged - send the first chunk
                BleUtils.logData("OTA prepared. Will send data now to " + UUID_OTA_DATA + " ...");
                // The loading text is set once when the start byte is acknowledged, not on each
                // chunk.
                mCallback.updateLoadingText(
                        mContext.getString(bootloaderWillBeUpdated ? R.string.label_Updating_bootloader : R.string.label_Update_in_progress),
                        mContext.getString(bootloaderWillBeUpdated ? R.string.labeel_This_will_happen_only_once : R.string.label_Chunk_size__d_Please_wait_, otaRealChunkSize));
                sendNextOtaChunk();
            }
        } else if (UUID_OTA_DATA.equalsIgnoreCase(characteristic)) {

            otaTotalBytesSent += data.length;
            // Logs every 100th chunk and the final two, e.g. chunks 100, 200, 217 and 218 of 218.
            if((otaTotalChunks - otaChunksRemainingToSend) % 100 == 0 || otaChunksRemainingToSend <= 1) {

                byte[] prefix = new byte[Math.min(4, data.length)];
                byte[] suffix = new byte[Math.min(4, data.length)];

                System.arraycopy(data, 0, prefix, 0, prefix.length);
                // The suffix is taken from the end of the chunk, so chunks shorter than 4 bytes
                // use the whole chunk for both.
                System.arraycopy(data, data.length - suffix.length, suffix, 0, suffix.length);

                BleUtils.logData(String.format(Locale.ENGLISH, "Wrote chunk %04d / %04d (%03d bytes), [%s..%s], chunks remaining: %d", otaTotalChunks - otaChunksRemainingToSend, otaTotalChunks, data.length, BleUtils.bytesToHex(prefix, "-"), BleUtils.bytesToHex(suffix, "-"), otaChunksRemainingToSend));
            }
            // An empty buffer means the last chunk was acknowledged, so the end byte is written.
            if(otaRemainingToWrite.length > 0) {
                sendNextOtaChunk();
            } else {
                BleUtils.logData("OTA file uploaded successfully: " + otaTotalBytesSent + " bytes written. Finishing update...");
                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Finishing_update_));
                writeCharacteristic(otaControlCH, BYTE_OTA_END);
            }
        }
    }

    @Override
    public void onCharacteristicNotWritten(String characteristic, int errorCode) {

        if (characteristic.equalsIgnoreCase(UUID_OTA_CONTROL)) {
            // Status 129 on a control write ends the session as done rather than failed.
            if(errorCode == 129) {
                mCallback.magicDone(null);
                return;
            } else if (errorCode == 133) {
                // everyone is allowed to fail once in a while, not just donkeys
                // but let's not overdo it
                if(otaFinishRetries >= 3) {
                    // donkey yours truly .. FAILED
                    BleUtils.logData("Donkey yours truly bailing out...");
                    // otaFinishRetries is checked before each retry, so status 133 leads to three
                    // rewrites of the end byte before giving up; doYourMagic resets the count.
                    mCallback.magicFailed(mContext.getString(R.string.label_Failed_to_finish_update));
                    mCallback = null;
                    return;
                } else {
                    // im a donkey but let's try again
                    BleUtils.logData("Ota 0x03 failed, again, but I'm a donkey and will try again (" + otaFinishRetries + ")!!");
                    writeCharacteristic(otaControlCH, BYTE_OTA_END);
                    otaFinishRetries++;
                    return;
                }
            }
        }

        // Any other failure, including any data-characteristic failure, ends the session as
        // failed.
        BleUtils.logData("Failed to write characteristic " + characteristic + " because " + errorCode);
        mCallback.magicFailed(mContext.getString(R.string.label_Error_writing_to_characteristic__s_status__d, characteristic, errorCode));
    }



    /**
     * Static, so it is shared by all instances; it is reset to 0 only when an application update
     * completes, and in this class it is otherwise only logged.
     */
    private static int otaSlownessLevel = 0;
    /**
     * True only while no slowdown has been requested.
     */
    public static boolean canGoSlower() { return otaSlownessLevel == 0; }
    public static void goSlowerNextTry() {
        otaSlownessLevel++;
        BleUtils.logData("OTA SLOWNESS LEVEL IS NOW " + otaSlownessLevel + "!!");
    }

    /**
     * Read only in onDataReceived, on the branch for bootloaders not in the table, so it takes
     * effect at the next bootloader version read.
     */
    public void setForceSlowOTA(boolean newValue) {
        forceSlowOTA = newValue;
    }
}
