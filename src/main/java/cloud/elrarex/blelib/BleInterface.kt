/*
 * Declares the operations a Bluetooth LE device controller offers: connecting and bonding,
 * encryption, updates and factory reset, device settings writes, Wi-Fi inclusion, and adapter and
 * scanner control. Nearly every operation comes in two forms, one taking a callback with an error
 * and a result argument and one returning a java.util.concurrent.Future of a nullable Pair of
 * untyped values. Most device operations name their target by an address string, while connect,
 * update, bond and isBondingRequired take a BleDevice and isBonded and isBonding take the platform
 * BluetoothDevice. Results are typed Any?, so callers must cast them to whatever the
 * implementation supplies.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import java.util.concurrent.Future

import kotlin.Pair

import org.json.JSONArray

interface BleInterface {

    /**
     * Both callback arguments are Any?, so a caller has to cast the result before using it.
     */
    fun connect(
            bleDevice: BleDevice, pin: String, bond: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    /**
     * Takes the same inputs as the callback form; Future.get() blocks until the implementation
     * completes it, and the Pair it yields may itself be null.
     */
    fun connect(
            bleDevice: BleDevice, pin: String, bond: Boolean
    ): Future<Pair<Any?, Any?>?>

    /**
     * This callback takes no arguments, so it reports neither an error nor a result.
     */
    fun disconnect(callback: () -> Any?)

    /**
     * Returns nothing, so through this form a caller cannot wait for the disconnect to finish.
     */
    fun disconnect()

    fun abortConnecting(callback: () -> Any?)

    /**
     * Unlike most operations, this Future yields a single Any? rather than a Pair.
     */
    fun abortConnecting(): Future<Any?>

    fun encrypt(
            address: String, password: String,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun encrypt(address: String, password: String): Future<Pair<Any?, Any?>?>

    /**
     * Takes only the address, while encrypt also needs a password.
     */
    fun decryptDevice(
            address: String,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun decryptDevice(
            address: String
    ): Future<Pair<Any?, Any?>?>

    fun update(bleDevice: BleDevice, callback: (error: Any?, result: Any?) -> Any?)

    fun update(bleDevice: BleDevice): Future<Pair<Any?, Any?>?>

    fun updateDenied(address: String, callback: (error: Any?, result: Any?) -> Any?)

    fun updateDenied(address: String): Future<Pair<Any?, Any?>?>

    fun factoryResetDevice(
            address: String,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun factoryResetDevice(address: String): Future<Pair<Any?, Any?>?>

    /**
     * The callback form reports through error and result, while the other overload answers at once
     * with a Boolean.
     */
    fun cancelEverything(address: String, callback: (error: Any?, result: Any?) -> Any?)

    fun cancelEverything(address: String): Boolean

    /**
     * Has only this form, returning Unit with no callback, so no completion or error reaches the
     * caller.
     */
    fun setDigestPassword(address: String, password: String)

    /**
     * The value is a Short, range -32768 to 32767; an Int such as 40000 converted with toShort()
     * becomes -25536, so callers should range-check before converting.
     */
    fun setMeasureInterval(
            address: String, value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setMeasureInterval(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun enablePowerSaver(address: String, enable: Boolean, callback: (error: Any?, result: Any?) -> Any?)

    fun enablePowerSaver(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun bond(bleDevice: BleDevice, pin: String, callback: (error: Any?, result: Any?) -> Any?)

    fun bond(bleDevice: BleDevice, pin: String): Future<Pair<Any?, Any?>?>

    /**
     * isBonded and isBonding take the platform BluetoothDevice and answer synchronously, unlike
     * the Future-based operations.
     */
    fun isBonded(bluetoothDevice: BluetoothDevice): Boolean

    fun isBonding(bluetoothDevice: BluetoothDevice): Boolean

    /**
     * Takes the library's BleDevice rather than a BluetoothDevice and also answers synchronously.
     */
    fun isBondingRequired(bleDevice: BleDevice): Boolean

    fun enableBeacon(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableBeacon(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun disableAccessPoint(
            address: String, disable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun disableAccessPoint(
            address: String,
            disable: Boolean
    ): Future<Pair<Any?, Any?>?>

    fun disableBluetooth(
            address: String, disable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun disableBluetooth(
            address: String,
            disable: Boolean
    ): Future<Pair<Any?, Any?>?>

    fun enableZigbee(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableZigbee(
            address: String,
            enable: Boolean
    ): Future<Pair<Any?, Any?>?>

    fun enableLongRangeBLEAdvertising(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableLongRangeBLEAdvertising(
            address: String,
            enable: Boolean
    ): Future<Pair<Any?, Any?>?>

    /**
     * A Short parameter allows negative values, so the offset can be set in either direction.
     */
    fun setTemperatureOffset(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setTemperatureOffset(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setHumidityOffset(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setHumidityOffset(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setPressureOffset(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setPressureOffset(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setWindSpeedGain(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setWindSpeedGain(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setUVIndexGain(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setUVIndexGain(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setWindDirectionOffset(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setWindDirectionOffset(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>


    fun setUtcOffset(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )


    fun setUtcOffset(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    /**
     * The two threshold setters take an Int rather than a Short, so values above 32767, such as
     * 100000, fit without conversion.
     */
    fun setBrightThreshold(
            address: String,
            value: Int,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setBrightThreshold(
            address: String,
            value: Int
    ): Future<Pair<Any?, Any?>?>

    fun setDarkThreshold(
            address: String,
            value: Int,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setDarkThreshold(
            address: String,
            value: Int
    ): Future<Pair<Any?, Any?>?>

    fun setMotionSensitivity(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setMotionSensitivity(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun setBlindTime(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setBlindTime(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun setMinAngleThreshold(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setMinAngleThreshold(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun setIlluminanceGain(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setIlluminanceGain(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun setDistanceRange(
            address: String,
            value: Short,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setDistanceRange(
            address: String,
            value: Short
    ): Future<Pair<Any?, Any?>?>

    fun enableInvertDisplay(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableInvertDisplay(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun enableFahrenheit(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableFahrenheit(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun scanWiFi(
            address: String,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun scanWiFi(address: String): Future<Pair<Any?, Any?>?>

    fun enableClockSync(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableClockSync(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun setClockMode12(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setClockMode12(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun enableBuzzer(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableBuzzer(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun turnBuzzerOn(
            address: String, turnOn: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun turnBuzzerOn(address: String, turnOn: Boolean): Future<Pair<Any?, Any?>?>

    fun enableMeasureVibration(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableMeasureVibration(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    fun enableMotionLed(
            address: String, enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun enableMotionLed(address: String, enable: Boolean): Future<Pair<Any?, Any?>?>

    /**
     * Three overloads exist; only the ones with enableCloud have both a callback and a Future
     * form.
     */
    fun includeDeviceIntoWifi(
            address: String,
            ssid: String,
            password: String,
            enableCloud: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun includeDeviceIntoWifi(
            address: String,
            ssid: String,
            password: String,
            enableCloud: Boolean
    ): Future<Pair<Any?, Any?>?>

    /**
     * Has no Future counterpart; a caller needing a Future has to use the overload that takes
     * enableCloud.
     */
    fun includeDeviceIntoWifi(
            address: String,
            ssid: String,
            password: String,
            callback: (error: Any?, result: Any?) -> Any?
    )

    /**
     * Takes no address, so this operation is not tied to any one device.
     */
    fun setBluetoothEnabled(
            enable: Boolean,
            callback: (error: Any?, result: Any?) -> Any?
    )

    fun setBluetoothEnabled(
            enable: Boolean
    ): Future<Pair<Any?, Any?>?>

    fun stopBleScanner(
            callback: (error: Any?, result: Any?) -> Any?
    )

    /**
     * Returns a Boolean immediately instead of a Future, unlike its callback overload.
     */
    fun stopBleScanner(
    ): Boolean

    /**
     * The callback gets the library's BleDevice and the platform ScanResult, either of which may
     * be null, for the device matching deviceMac.
     */
    fun startBleScannerAndWaitForDevice(
            deviceMac: String,
            callback: (bleDevice: BleDevice?, scanResult: ScanResult?) -> Any?
    )

    /**
     * The returned Future is itself nullable, so callers must null-check it before calling get().
     */
    fun startBleScannerAndWaitForDevice(
            deviceMac: String
    ): Future<Pair<BleDevice?, ScanResult?>?>?

    fun getDiscoveredDevices(
            address: String
    ): JSONArray?
    fun scanBleDevices(
            callback: (bleDevice: BleDevice?) -> Any?
    )

    /**
     * The Future yields at most one BleDevice and may itself be null, while the callback form
     * receives one device per invocation.
     */
    fun scanBleDevices(): Future<BleDevice?>?


}
