package stubs.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Stand-in Bluetooth link (Robolectric shadow, install with {@code @Config(shadows = PeerGattShadow.class)}):
 * hands the app's GATT client calls (discover, MTU, read, write, notify, disconnect) to the {@link GattPeer}
 * registered under the remote device's address and posts every answer to the main looper, as the real stack
 * answers asynchronously. Not a real radio: it only lets the app's Bluetooth code run against a stand-in device.
 */
@Implements(BluetoothGatt.class)
public class PeerGattShadow extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt realGatt;
    private final Handler main = new Handler(Looper.getMainLooper());

    private GattPeer peer() {
        GattPeer p = GattPeer.find(realGatt.getDevice().getAddress());
        if (p != null) p.client = this;
        return p;
    }

    @Implementation @Override
    protected boolean discoverServices() {
        GattPeer p = peer();
        if (p == null) return false;
        for (BluetoothGattService s : p.services) addDiscoverableService(s);
        main.post(() -> PeerGattShadow.super.discoverServices());
        return true;
    }

    @Implementation @Override
    protected boolean requestMtu(int mtu) {
        GattPeer p = peer();
        if (p == null) return false;
        p.mtu = Math.min(mtu, p.maxMtu);
        main.post(() -> getGattCallback().onMtuChanged(realGatt, p.mtu, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        GattPeer p = peer();
        if (p == null || !isConnected()) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        byte[] copy = value.clone();
        main.post(() -> {
            if (!p.responding) return;
            int status = p.write(ch.getUuid(), copy);
            getGattCallback().onCharacteristicWrite(realGatt, ch, status);
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        return writeCharacteristic(ch, ch.getValue(), ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        GattPeer p = peer();
        if (p == null || !isConnected()) return false;
        main.post(() -> {
            byte[] v = p.read(ch.getUuid());
            if (!p.responding) return;
            ch.setValue(v);
            getGattCallback().onCharacteristicRead(realGatt, ch, v, v == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
            if (p.dropAfterReads > 0 && --p.dropAfterReads == 0) p.dropLink();
        });
        return true;
    }

    @Implementation @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        return peer() != null;
    }

    @Implementation @Override
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        main.post(() -> getGattCallback().onDescriptorWrite(realGatt, d, BluetoothGatt.GATT_SUCCESS));
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation @Override
    protected void disconnect() {
        main.post(() -> { if (isConnected()) PeerGattShadow.super.disconnect(); });
    }

    /** Peer to client: onCharacteristicChanged for the characteristic with this UUID. */
    void deliverNotification(UUID chUuid, byte[] v) {
        for (BluetoothGattService s : getServices()) {
            BluetoothGattCharacteristic ch = s.getCharacteristic(chUuid);
            if (ch != null) {
                main.post(() -> { ch.setValue(v); getGattCallback().onCharacteristicChanged(realGatt, ch, v); });
                return;
            }
        }
    }

    /** Peer side drops the link (reboot, power off): the client gets state 0. */
    void dropLink() {
        main.post(() -> {
            if (!isConnected()) return;
            PeerGattShadow.super.disconnect();
        });
    }
}
