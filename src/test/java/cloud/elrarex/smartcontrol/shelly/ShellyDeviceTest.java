/*
 * Checks ShellyDevice three ways: built from a stored JSON object, changed through chained
 * setters, and made as a placeholder with no JSON. For each, the test reads back what the widgets
 * use (online, on, channel, readings, roller state and room), and it also reads the JSON that
 * toJson gives back.
 */
package cloud.elrarex.smartcontrol.shelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.applibrary.helpers.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellyDeviceTest {

    /**
     * The id ends in "_1", so channel 1 selects the second entry of each per-channel array:
     * output[1] is true and active_power[1] is 7. There is no humidity key, "roller" holds the
     * word "close", and "online" is the number 1, not a boolean.
     */
    private static final String STORED = "{\"id\":\"a1b2c3_1\",\"category\":\"relay\",\"name\":\"Lamp\",\"room_id\":4,"
            + "\"ip\":\"127.0.0.1\",\"settings\":{\"split\":true},\"status\":{\"online\":1,\"output\":[false,true],"
            + "\"temperature\":21.5,\"battery\":12,\"motion\":false,\"roller\":\"close\",\"active_power\":[5,7]}}";

    @Test
    public void storedDeviceGivesTheReadingsWidgetsShow() {
        ShellyDevice d = new ShellyDevice(JsonHelper.stringToJsonObject(STORED));
        assertFalse(d.isDummy());
        assertEquals(1, d.getChannel());
        assertEquals("a1b2c3_1", d.getCompoundId());
        assertTrue(d.isOnline());
        assertTrue(d.isOn());
        // For this two-entry output array the device is expected not to count as a single switch.
        assertFalse(d.isSingleSwitch());
        assertTrue(d.reportsTemperature());
        assertEquals(21.5, d.getTemperatureFromStatus(), 0);
        assertTrue(d.hasBattery());
        assertEquals(12, d.getBatteryLevel());
        assertTrue(d.reportsMotion());
        assertFalse(d.isMotionDetected());
        assertFalse(d.reportsHumidity());
        // The status word "close" is expected to read as the CLOSING state.
        assertEquals(ShellyDevice.RollerState.CLOSING, d.getRollerState());
        assertTrue(d.isSplit());
        // getAllPhasesActivePower hands back the active_power array, and indexing it by channel 1
        // gives 7 rather than 5.
        assertEquals(7, d.getAllPhasesActivePower().optInt(d.getChannel()));
        assertEquals(4, d.getRoomID());
    }

    @Test
    public void changesSurviveTheStoredJsonAndLeaveTheSourceAlone() {
        JSONObject source = JsonHelper.stringToJsonObject(STORED);
        // The setters return the device, so they chain. The assertion on source requires that the
        // constructor and setters leave the passed JSON object unchanged.
        ShellyDevice d = new ShellyDevice(source).setOn(false).setOnline(false).setLocalIp("");
        assertEquals("127.0.0.1", source.optString("ip"));

        // Rebuilding from toJson must keep the changed on, online and empty ip values, so isLocal
        // is false. Fields no setter touched, such as category and room_id, must survive too.
        ShellyDevice back = new ShellyDevice(d.toJson());
        assertFalse(back.isOn());
        assertFalse(back.isOnline());
        assertFalse(back.isLocal());
        assertEquals("relay", back.toJson().optString("category"));
        assertEquals(4, back.toJson().optInt("room_id"));
    }

    @Test
    public void placeholderForAnUnknownIdIsDummyAndDerivesItsChannel() {
        // A null JSON argument is accepted. With category "DUMMY-Y" the device counts as dummy,
        // getChannelFromID reads 2 from the "_2" suffix, and the placeholder is expected to be
        // offline and switchless.
        ShellyDevice d = new ShellyDevice(null).setId("ffee_2").setCategory("DUMMY-Y");
        assertTrue(d.isDummy());
        assertEquals(2, d.getChannelFromID());
        assertFalse(d.isOnline());
        assertTrue(d.hasNoSwitch());

        // The compound id joins id and channel with an underscore: "ffee" and channel 3 give
        // "ffee_3".
        ShellyDevice plain = new ShellyDevice().setId("ffee").setChannel(3);
        assertEquals("ffee_3", plain.getCompoundId());
        // rollerStateFromAction maps an action word to a state; with the flag true, "stop" gives
        // STOPPED and "open" gives OPENING.
        assertEquals(ShellyDevice.RollerState.STOPPED, ShellyDevice.rollerStateFromAction("stop", true));
        assertEquals(ShellyDevice.RollerState.OPENING, ShellyDevice.rollerStateFromAction("open", true));
    }
}
