package com.weldalia.rpcgatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BleUtils {

    /**
     * Uppercase digits shared by bytesToHex and byteArrayToHex. sha(String) writes lowercase hex
     * instead, so the two outputs differ in case.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Gates logData and logBytesAsHex only. logWithCaller itself always writes to Logcat and to
     * the callback.
     */
    public static boolean debugEnabled = false;
    private static DebugCallback debugCallback;

    public interface DebugCallback {
        void onDebugTextArrived(String debugText);
    }

    public static void setDebugCallback(DebugCallback debugCallback) {
        BleUtils.debugCallback = debugCallback;
    }

    /**
     * The callback gets the text prefixed with "[BLE] ". Logcat gets it at error level whatever
     * debugEnabled says.
     */
    public static void logWithCaller(String text, int depth) {
        if (debugCallback != null)
            debugCallback.onDebugTextArrived("[BLE] " + text);
        Log.e("RPC-GATT", "(" + new BLELogDetails().getDetails(depth) + ") -> " + text);
    }

    public static void logData(String text) {
        if(debugEnabled) {
            logWithCaller(text, 2);
        }
    }

    public static void logData(String text, int depth) {
        if(debugEnabled) {
            logWithCaller(text, depth);
        }
    }

    public static void logIntentExtras(Intent intent, String tag) {

        if (intent != null && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (value != null) {
                    String extra = value.toString();
                    String message = ((tag.length() > 0) ? tag + " " : "") + "intent[" + key + "] = " + ((extra.length() > 50) ? (extra.substring(0, 50) + "...") : extra);
                    // Depth 3 because this call sits one frame further from logWithCaller than a
                    // direct logData(String) caller, which passes 2.
                    logData(message, 3);
                }
            }
        }
    }

    /**
     * Converts byte array to hex string and logs it
     *
     * @param data array
     */
    public static void logBytesAsHex(byte[] data, String action) {
        // Returning here keeps the per-byte String.format work out when debugging is off. When it
        // is on, data must be non-null.
        if(!debugEnabled) return;

        StringBuilder hex = new StringBuilder(action);
        hex.append("\n");
        for (int i = 0; i < data.length; i++) {
            hex.append(String.format("%02X", data[i]));
            // Breaks come after indexes 31, 62, 93 and so on, so the first line holds 32 bytes and
            // each later line holds 31.
            if (i > 0 && i % 31 == 0) {
                hex.append("\n");
            }
        }
        logData(hex.toString(), 2);
    }

    /**
     * Removes password from the output string
     *
     * @param output string containing commands & RPC publicAPI
     * @return the cleaned string
     */
    public static String removePasswordFromOutput(String output) {
        // Each greedy (.*) runs to the last double quote on the same line, so everything between
        // the password value and that quote is replaced as well. Text on later lines is left as it
        // is.
        return output
                .replaceAll("\"password\":\"(.*)\"", "\"password\":\"REDACTED\"")
                .replaceAll("\"pass\":\"(.*)\"","\"pass\":\"REDACTED\"");
    }

    public static byte[] shortToByteArray(short s, ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.order(byteOrder);
        buffer.putShort(s);
        return buffer.array();
    }

    /**
     * Writes signed decimal values, each followed by a space: {-1, 16} gives "-1 16 ".
     */
    public static String byteArrayToString(byte[] result) {
        StringBuilder sb = new StringBuilder(result.length * 2);
        for (byte b : result) {
            sb.append(b).append(" ");
        }
        return sb.toString();
    }

    /**
     * Converts an array of bytes to an integer.
     * This depends on BIG_ENDIAN when converting bytes.
     *
     * @param byteArray an array of bytes
     * @return the integer, or zero if conversion failed
     */
    public static int byteArrayToInt(byte[] byteArray) {
        int value = 0;
        try {
            // Only the first four bytes are read. Fewer than four, or null, ends in the caught
            // exception and returns 0, which looks the same as a real zero.
            value = ByteBuffer.wrap(byteArray).getInt();
        } catch (Exception ignore) {
        }
        return value;
    }

    /**
     * Converts an array of bytes to an integer.
     *
     * @param byteArray an array of bytes
     * @param byteOrder the byte order to use (BIG_ENDIAN or LITTLE_ENDIAN)
     * @return the integer, or zero if conversion failed
     */
    public static int byteArrayToInt(byte[] byteArray, ByteOrder byteOrder) {
        int value = 0;
        try {
            // Same four-byte rule as above, read in the given order.
            value = ByteBuffer.wrap(byteArray).order(byteOrder).getInt();
        } catch (Exception ignore) {
        }
        return value;
    }

    /**
     * Converts an array of bytes to a long.
     * This depends on BIG_ENDIAN when converting bytes.
     *
     * @param byteArray an array of bytes
     * @return the long, or zero if conversion failed
     */
    public static long byteArrayToLong(byte[] byteArray) {
        long value = 0;
        try {
            // Needs at least eight bytes and reads only the first eight. Otherwise it returns 0.
            value = ByteBuffer.wrap(byteArray).getLong();
        } catch (Exception ignore) {
        }
        return value;
    }

    /**
     * Converts an array of bytes to a long.
     * The bytes are always read as LITTLE_ENDIAN; the byte order argument is ignored.
     *
     * @param byteArray an array of bytes
     * @return the long value
     */
    public static long byteArrayToLong(byte[] byteArray, ByteOrder byteOrder) {
        long value = 0;
        // Byte i lands at bit 8*i, so {0x01, 0x02} gives 0x0201 = 513. An empty array gives 0.
        // Null is not caught here.
        for (int i = 0; i < byteArray.length; i++) {
            long k = byteArray[i];
            value = value + ((k & 0xffL) << (8 * i));
        }
        return value;
    }

    /**
     * Converts an opaque sequence of bytes to a {@code long}.
     *
     * @param bytes Bytes to be converted. May safely be {@code null}.
     * @return A long value holding a subset of the values in the byte arrays. For {@code null},
     * {@link Long#MIN_VALUE} is returned. See {@link BigInteger#longValue()} for full details.
     */
    public static long byteArrayToBigInteger(byte[] bytes) {
        // Reads the bytes as a big-endian two's-complement number and keeps its low 64 bits, so
        // {0xFF} gives -1. An empty array makes the BigInteger constructor throw.
        return bytes == null ? Long.MIN_VALUE : new BigInteger(bytes).longValue();
    }

    /**
     * Converts an array of bytes to a short.
     * This depends on BIG_ENDIAN when converting bytes.
     *
     * @param byteArray an array of bytes
     * @return the short, or zero if conversion failed
     */
    public static short byteArrayToShort(byte[] byteArray) {
        short value = 0;
        try {
            // Needs at least two bytes. Otherwise it returns 0.
            value = ByteBuffer.wrap(byteArray).getShort();
        } catch (Exception ignore) {
        }
        return value;
    }

    /**
     * Converts an array of bytes to a short.
     * The given byte order is used when converting bytes.
     *
     * @param byteArray an array of bytes
     * @return the short, or zero if conversion failed
     */
    public static short byteArrayToShort(byte[] byteArray, ByteOrder byteOrder) {
        short value = 0;
        try {
            value = ByteBuffer.wrap(byteArray).order(byteOrder).getShort();
        } catch (Exception ignore) {
        }
        return value;
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, "");
    }

    public static String bytesToHex(byte[] bytes, String separator) {
        if (bytes == null) return null;
        return bytesToHex(bytes, separator, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, String separator, int start, int end) {
        if (bytes == null) return null;

        char[] hexChars = new char[(end - start) * 2];
        for (int j = start; j < end; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[(j - start) * 2] = HEX_ARRAY[v >>> 4];
            hexChars[(j - start) * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        if (separator == null || separator.length() == 0) {
            return new String(hexChars);
        }
        StringBuilder sb = new StringBuilder();

        // flag flips on every character and is false after each complete byte, so "AB12" with ":"
        // becomes "AB:12".
        boolean flag = false;
        for (char c : hexChars) {
            sb.append(c);
            flag = !flag;
            // separator goes after every second hex digit
            if (!flag)
                sb.append(separator);
        }
        String r = sb.toString();
        // Drops the single separator appended after the final byte.
        if (r.endsWith(separator))
            r = r.substring(0, r.length() - separator.length());
        return r;
    }

    public static byte[] reverseArray(byte[] array) {
        // Builds a new array and leaves the input as it is.
        byte[] reversedArray = new byte[array.length];
        for (int u = array.length - 1, p = 0; u >= 0; u--, p++) {
            reversedArray[p] = array[u];
        }
        return reversedArray;
    }

    public static byte[] intToByte(final int integer, ByteOrder byteOrder) {
        final byte[] byteArray = new byte[4];
        // Any order other than LITTLE_ENDIAN, including null, gives big-endian. 0x01020304 gives
        // {04,03,02,01} little-endian and {01,02,03,04} otherwise.
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            byteArray[0] = (byte) integer;
            byteArray[1] = (byte) ((integer >> 8) & 0xFF);
            byteArray[2] = (byte) ((integer >> 16) & 0xFF);
            byteArray[3] = (byte) ((integer >> 24) & 0xFF);
        } else {
            byteArray[3] = (byte) integer;
            byteArray[2] = (byte) ((integer >> 8) & 0xFF);
            byteArray[1] = (byte) ((integer >> 16) & 0xFF);
            byteArray[0] = (byte) ((integer >> 24) & 0xFF);
        }
        return byteArray;
    }
      
    public static byte[] longToByte(long val, ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.order(byteOrder);
        buffer.putLong(val);
        return buffer.array();
    }

    public static byte[] hexStringToByteArray(String s) {
        // Expects an even number of hex digits in either case: "0aFF" gives {0x0A, (byte)0xFF}. An
        // odd length throws on the last charAt.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] passkeyFromString(String passKey) {
        try{
            // Turns a decimal passkey into four little-endian bytes: "123456" = 0x0001E240 gives
            // {0x40, 0xE2, 0x01, 0x00}. Null, non-numeric or out-of-int-range text gives an empty
            // array.
            return intToByte(Integer.parseInt(passKey), ByteOrder.LITTLE_ENDIAN);
        }catch(Exception ignore){
            return new byte[]{};
        }
    }

    /**
     * Calculates SHA- hash for the input byte array
     *
     * @param bytes an array of bytes
     * @return hashed bytes
     */
    public static byte[] sha(byte[] bytes, String shaVer) {
        try {
            // shaVer is a MessageDigest algorithm name such as "SHA-256". If it is unknown, this
            // throws instead of returning a digest.
            bytes = MessageDigest.getInstance(shaVer).digest(bytes);
        } catch (Exception e) {
            throw new IllegalArgumentException("Digest failed for " + shaVer, e);
        }
        return bytes;
    }

    /**
     * Calculates SHA- hash for the input string
     *
     * @param inp a string value
     * @return hashed string
     */
    public static String sha(String inp, String shaVer) {
        try {
            MessageDigest digest = MessageDigest.getInstance(shaVer);
            byte[] hash = digest.digest(inp.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (byte b : hash) {
                // Two lowercase hex digits per byte. On any failure the method throws.
                String hex = String.format("%02x", b);
                hexString.append(hex);
            }
            inp = hexString.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Digest failed for " + shaVer, e);
        }
        return inp;
    }

    /**
     * Parses BLE advertisement payload
     *
     * @param scanRecord BLE advertisement packet
     * @return Records map. Key is a record type, value a record
     */
    public static Map<Integer, AdRecord> parseScanRecords(byte[] scanRecord) {

        Map<Integer, AdRecord> records = new HashMap<>();

        int index = 0;
        while (index < scanRecord.length) {
            // Each AD structure is a length byte followed by that many bytes, the first of which
            // is the type. 02 01 06 is length 2, type 1, data {06}.
            int length = scanRecord[index++] & 0xFF;
            // Zero value indicates that we are done with the record now
            if (length == 0) break;
            // A record that runs past the end of the payload cannot be read
            if (index + length > scanRecord.length) break;

            // The type is read as a signed byte, so 0xFF (manufacturer-specific data) becomes key
            // -1. A repeated type replaces the earlier record.
            int type = scanRecord[index];
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            // length counts the type byte, so data holds length - 1 bytes.
            records.put(type, new AdRecord(length, type, data));
            // Advance
            index += length;
        }
        return records;
    }

    /**
     * A class that represents a Bluetooth LE advertised PDU record
     */
    public static class AdRecord {

        int type;
        int length;
        byte[] dataBytes;
        String decodedRecord = "";

        public AdRecord(int length, int type, byte[] dataBytes) {
            this.type = type;
            this.dataBytes = dataBytes;
            this.length = length;
            try {
                // Types 1, 0xFF, 7 and 22 are kept as uppercase hex. Every other type, such as 9,
                // is decoded as UTF-8 text.
                switch (type) {
                    case 1:
                    case -1:
                    case 7:
                    case 22:
                        decodedRecord = bytesToHex(dataBytes);
                        break;
                    default:
                        decodedRecord = new String(dataBytes, StandardCharsets.UTF_8);
                }
            } catch (Exception ignore) {
            }
        }

        public byte[] getDataBytes() {
            return this.dataBytes;
        }

        public int getLength() {
            return this.length;
        }

        public String getDecodedRecord() {
            return this.decodedRecord;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            // Reports the data length, which is one less than getLength().
            return type + ":" + dataBytes.length + ":" + bytesToHex(dataBytes);
        }
    }

    public static String readAssetFile(Context ctx, String assetName) {
        // Lines are joined with nothing between them, so the asset's line breaks are lost. An
        // IOException gives "".
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(ctx.getAssets().open(assetName), StandardCharsets.UTF_8))) {

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            logData("Failed opening asset " + assetName + ": " + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    public static short bytesToShort(byte[] from, int b1, int b2) {
        ByteBuffer tempShortBuffer = ByteBuffer.allocate(2);
        tempShortBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // from[b1] becomes the low byte and from[b2] the high byte, so {0xA9, 0x0B} read at 0,1
        // gives 0x0BA9.
        tempShortBuffer.put(from[b1]);
        tempShortBuffer.put(from[b2]);
        return tempShortBuffer.getShort(0);
    }

    public static String byteArrayToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteArrayToMacAddress(byte[] bytes) {
        StringBuilder mac = new StringBuilder();
        // Uppercase and colon separated: {0x01, 0xAB} gives "01:AB". An empty array gives "".
        for (byte aByte : bytes)
            mac.append(String.format("%02X:", aByte));

        if (mac.length() > 0) mac.deleteCharAt(mac.length() - 1);
        return mac.toString();
    }

    public static boolean isThisAShellyBleDevice(AdRecord record) {
        boolean isShelly = false;
        try {
            // The first two data bytes are compared as a little-endian 16-bit value, so the record
            // must start with A9 0B. Any exception counts as no match.
            if (record != null && record.getDataBytes().length >= 2)
                isShelly = bytesToShort(record.getDataBytes(), 0, 1) == 0xBA9;
        } catch (Exception ignore) {
        }
        return isShelly;
    }

    public static boolean isThisAShellyBleDevice(byte[] data) {
        return data != null && data.length >= 2 && bytesToShort(data, 0, 1) == 0xBA9;
    }

    /**
     * Prepare discovered BT device advertisement packet
     *
     * @param device    BluetoothDevice object
     * @param rssi      received signal strength indication
     * @param scanBytes data as a byte array
     * @return Instance of <code>DiscoveredBleDevice</code> or <code>null</code>
     */
    public static DiscoveredBleDevice getDiscoveredBleDevice(BluetoothDevice device, int rssi, byte[] scanBytes) {

        Map<Integer, BleUtils.AdRecord> advPduList = BleUtils.parseScanRecords(scanBytes);

        // Keys follow parseScanRecords: -1 is type 0xFF, 22 is 16-bit service data and 9 is the
        // local name, decoded as text.
        final BleUtils.AdRecord mfRecord = advPduList.get(-1);
        final BleUtils.AdRecord serviceData = advPduList.get(22);
        final BleUtils.AdRecord otaRecord = advPduList.get(9);
        final boolean readyForOTA = otaRecord != null && otaRecord.getDecodedRecord().equals("OTA");

        final String name = device.getName();

        String genericMac = device.getAddress();
        String actualMacAddress;
        byte[] macForKey;
        // Fallback ID is the system address, lowercase and without colons. A MAC field in the
        // manufacturer data later replaces it with an uppercase form.
        String deviceID = genericMac.replaceAll(":", "").toLowerCase();

        String jti = "";
        String broadcastedMacAddress = genericMac;

        short deviceFlags = -1;
        long defaultPassKey = 0;
        boolean discoverable = false;
        boolean authEnabled = false;
        boolean inPairingMode = false;
        boolean buzzerOn = true;
        int model = -1;

        boolean containsShellyBleMfRecord = false;

        // A name such as "ShellyPlus1-a8032ab12345" is enough to mark the device. The part after
        // the last '-' becomes the ID, with its case kept.
        if (name != null && name.matches("^[Ss]helly(.*?)-[\\dA-Fa-f]{6,12}$")) {
            String[] name_parts = name.split("-");
            deviceID = name_parts[name_parts.length - 1];
            containsShellyBleMfRecord = true;
        }

        if (mfRecord != null && BleUtils.isThisAShellyBleDevice(mfRecord)
                && advPduList.containsKey(-1)) {
            containsShellyBleMfRecord = true;
            // iterate over the manufacturer data buffer and locate the device flag in it
            for (int a = 2; a < mfRecord.getDataBytes().length; a++) {
                if (mfRecord.getDataBytes()[a] == 0x01 && a + 2 < mfRecord.getDataBytes().length) {
                    // The flags are a little-endian 16-bit value following tag 0x01.
                    deviceFlags = BleUtils.bytesToShort(mfRecord.getDataBytes(), a + 1, a + 2);
                    buzzerOn = (deviceFlags & 0x0008) > 0;   // 4th bit
                    inPairingMode = (deviceFlags & 0x0010) > 0;   // 5th bit
                    discoverable = (deviceFlags & 0x0001) > 0;   // 1st bit
                    authEnabled = (deviceFlags & 0x0002) > 0;   // 2nd bit
                    a += 2; // increase
                }

                // check for MAC address
                if (mfRecord.getDataBytes()[a] == 0x0A && a + 6 < mfRecord.getDataBytes().length) {
                    byte[] macForBytes = new byte[6];
                    for (int b = 0; b < 6; b++) {
                        // The six bytes after tag 0x0A are copied in reverse, so 11 22 33 44 55 66
                        // gives "66:55:44:33:22:11".
                        macForBytes[b] = mfRecord.getDataBytes()[a + 6 - b];
                    }
                    a += 6;
                    actualMacAddress = BleUtils.byteArrayToMacAddress(macForBytes);
                    broadcastedMacAddress = actualMacAddress;
                    macForKey = macForBytes;
                    deviceID = actualMacAddress.replaceAll(":", "");
                    defaultPassKey = ShellyBleDevice.getDefaultPassKey(macForKey);
                }

                // Check for model ID
                if (mfRecord.getDataBytes()[a] == 0x0B && a + 2 < mfRecord.getDataBytes().length) {
                    byte[] modelBytes = {0, 0, 0, 0};
                    // Tag 0x0B carries a little-endian 16-bit model, so 0B 34 12 gives 0x1234.
                    modelBytes[3] = mfRecord.getDataBytes()[a + 1];
                    modelBytes[2] = mfRecord.getDataBytes()[a + 2];
                    a += 2;
                    model = BleUtils.byteArrayToInt(modelBytes);
                }

                if (mfRecord.getDataBytes()[a] == 0x09 && a + 6 < mfRecord.getDataBytes().length) {
                    byte[] jtiBytes = new byte[6];
                    // Tag 0x09 carries six bytes, kept as uppercase hex with no separators.
                    System.arraycopy(mfRecord.getDataBytes(), a + 1, jtiBytes, 0, 6);
                    jti = byteArrayToMacAddress(jtiBytes);
                    jti = jti.replaceAll(":", "");
                    a += 6;
                }
            }

            if (serviceData != null && serviceData.getDataBytes().length > 2) {
                // Service data is stored as hex, so the first four characters are its first two
                // bytes. Bit 0 of the third byte then overrides the auth flag taken from the
                // manufacturer data.
                final String fc30 = serviceData.getDecodedRecord().substring(0, 4);
                if (fc30.equalsIgnoreCase("d2fc")) {
                    authEnabled = (serviceData.getDataBytes()[2] & 0x01) > 0;
                }
            }
        }

        // A name-only match keeps the defaults: flags -1, model -1, buzzer on, passkey 0, not
        // discoverable.
        if (containsShellyBleMfRecord) {
            // The MAC address is always the system one, while the broadcast address may come from
            // the record. Bond state 12 is BluetoothDevice.BOND_BONDED.
            return new DiscoveredBleDevice(null, device)
                    .setSignalStrength(rssi)
                    .setDiscoverable(discoverable)
                    .setName(name)
                    .setAuthEnabled(authEnabled)
                    .setGeneration("2")
                    .setMacAddress(device.getAddress())
                    .setBroadcastedMacAddress(broadcastedMacAddress)
                    .setModelInt(model)
                    .setDeviceID(deviceID)
                    .setJti(jti)
                    .setAdvPduList(advPduList)
                    .setInPairingMode(inPairingMode)
                    .setBuzzerEnabled(buzzerOn)
                    .setDeviceFlags(deviceFlags)
                    .setReadyForOTA(readyForOTA)
                    .setChecked(device.getBondState() == 12)
                    .setDefaultPasskey(defaultPassKey);
        }
        // Null means neither the name nor the manufacturer data identified the device.
        return null;
    }

    //Accepts all sorts of numeric objects, from Integer to Long
    // and returns byte array based on the input value
    public static byte[] byteArrayFromNumberBySize(Number val) {
        // Output is always little-endian and sized by value: 300 gives {0x2C, 0x01}, 100000 gives
        // {0xA0, 0x86, 0x01, 0x00}, and 3000000000L gives 8 bytes.
        if (val.longValue() > Short.MAX_VALUE || val.longValue() < Short.MIN_VALUE) {
            // we have to return an integer or a long array
            if (val.longValue() > Integer.MAX_VALUE || val.longValue() < Integer.MIN_VALUE) {
                return longToByte(val.longValue(), ByteOrder.LITTLE_ENDIAN);
            } else {
                return intToByte(val.intValue(), ByteOrder.LITTLE_ENDIAN);
            }
        } else {
            // this will cast it short and it will return only 2 bytes
            return shortToByteArray(val.shortValue(), ByteOrder.LITTLE_ENDIAN);
        }
    }

    public static Number bytesToNumber(byte[] bytes){
        // Reads little-endian, reversing the bytes so the last one is most significant. One byte
        // stays signed ({0xFF} gives -1), two to four are unsigned ({0xFF, 0xFF} gives 65535), and
        // more than 32 bits makes parseUnsignedInt throw.
        switch (bytes.length){
            case 0: return 0;
            case 1: return Short.valueOf(bytes[0]);
            default:
                return Integer.parseUnsignedInt(bytesToHex(org.bouncycastle.util.Arrays.reverse(bytes)), 16);
        }
    }
}
