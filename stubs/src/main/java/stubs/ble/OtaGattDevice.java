package stubs.ble;

import android.bluetooth.BluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for a battery device in OTA-ready mode (not the real bootloader): it shows its bootloader version,
 * takes 0x00 on the control characteristic to open an update, the image in chunks on the data characteristic,
 * and 0x03 to close it, after which the received image is its installed firmware.
 */
public class OtaGattDevice extends GattPeer {
    public static final String SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public static final String VERSION_BOOTLOADER = "25f05c0a-e917-46e9-b2a5-aa2be1245afe";
    public static final String CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public static final String DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";

    /** The image written by the last completed update (null: none yet). */
    public byte[] installed;
    public int chunksReceived;
    private ByteArrayOutputStream image;

    public OtaGattDevice(String address, String name, int modelId, byte[] bootloaderVersion) {
        super(address, name);
        this.modelId = modelId;
        this.localName = "OTA";
        addService(SERVICE, VERSION_BOOTLOADER, CONTROL, DATA);
        setValue(VERSION_BOOTLOADER, bootloaderVersion);
    }

    @Override
    protected int write(UUID ch, byte[] value) {
        if (ch.equals(UUID.fromString(CONTROL)) && value.length == 1 && value[0] == 0x00) {
            image = new ByteArrayOutputStream();
            chunksReceived = 0;
        } else if (ch.equals(UUID.fromString(CONTROL)) && value.length == 1 && value[0] == 0x03 && image != null) {
            installed = image.toByteArray();
            image = null;
        } else if (ch.equals(UUID.fromString(DATA)) && image != null) {
            image.write(value, 0, value.length);
            chunksReceived++;
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }
}
