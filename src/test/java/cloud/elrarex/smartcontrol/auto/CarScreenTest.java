/*
 * Drives the car screen through "car" session lines that open it, tap tiles, pick actions and
 * answer the phone's device chooser, and reads the shown template as one text line through
 * CarHost.describe. logInWithDevices must come before choose: it logs in through page calls, gives
 * the page two devices and one scene and pushes each device's first state. Assertions read the
 * screen text, the commands and device states the socket holds, the scenes the cloud ran and the
 * REST status calls the cloud received. The last test calls MainScreen's onResume and onPause
 * directly to check when the sockets open and stay closed.
 */
package cloud.elrarex.smartcontrol.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.ScreenManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.run.CarHost;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.auto.ui.screens.MainScreen;

import java.time.Duration;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The car screen as the head unit shows it (start command's car lines), against the cloud and socket stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class CarScreenTest extends SessionTestBase {
    /**
     * Two devices keyed by id, both in room 1: a relay named Lamp and a roller named Blind; the
     * JSON goes raw into the deviceList query.
     */
    private static final String DEVICES = "{\"a1b2c3\":{\"id\":\"a1b2c3\",\"name\":\"Lamp\",\"category\":\"relay\",\"room_id\":1},"
            + "\"d4e5f6\":{\"id\":\"d4e5f6\",\"name\":\"Blind\",\"category\":\"roller\",\"room_id\":1}}";

    private void lines(String... lines) throws Exception {
        for (String line : lines) session.line(line);
    }

    private String screen() {
        // The current template as one line, e.g. "GRID [Lamp uxp_power_off]" or "MESSAGE text
        // [action]".
        return CarHost.describe(session.car.template());
    }

    private void logInWithDevices() throws Exception {
        // The last two lines set the states the devices report: the Lamp off, the Blind stopped
        // after closing.
        lines("page https://app.native/requestNewToken?username=user@example.com&password=secret",
                "page https://app.native/deviceList?devices=" + DEVICES,
                "page https://app.native/sceneList?scenes={\"s1\":{\"_id\":\"s1\",\"_meta\":{\"name\":\"Evening\",\"room\":1}}}",
                "car device a1b2c3 {\"online\":1,\"output\":false}",
                "car device d4e5f6 {\"online\":1,\"roller\":\"stop\",\"last_direction\":\"close\"}");
    }

    /** The REST status calls the cloud got. */
    private long statusCalls() {
        // A prefix match, so every call under /fast/device/info counts.
        return session.cloud.calls().stream().filter(c -> c.path.startsWith("/fast/device/info")).count();
    }

    /** Chooses rows on the phone from the car's message screen, as a driver asked to would; waits for the states. */
    private void choose(String rows) throws Exception {
        // Rows are named by their titles, separated by spaces; the loop settles at most 20 times
        // while the screen shows loading and does not fail if loading remains, leaving that to the
        // caller's assertions.
        lines("car open", "car action Open the app on the phone", "car choose " + rows, "car save");
        for (int i = 0; i < 20 && screen().contains("loading"); i++) session.settle();
    }

    @Test
    public void loggedOutAsksToLogInAndWithoutChoiceToChooseDevices() throws Exception {
        lines("car open");
        assertEquals("MESSAGE Please log in on your phone [Open the app on the phone]", screen());
        logInWithDevices();
        // Once logged in but with nothing chosen, the screen asks to choose devices instead of
        // logging in.
        assertTrue(screen(), screen().startsWith("MESSAGE Choose the devices for the car"));
    }

    @Test
    public void chosenDevicesShowTheCloudStatesThenLiveUpdates() throws Exception {
        logInWithDevices();
        choose("Lamp Blind");
        // The Lamp's output false shows uxp_power_off and the Blind stopped after closing shows
        // uxp_roller_up; a later device line changes the tile without a new choice.
        assertTrue(screen(), screen().contains("Blind uxp_roller_up") && screen().contains("Lamp uxp_power_off"));
        lines("car device a1b2c3 {\"online\":1,\"output\":true}");
        assertTrue(screen(), screen().contains("Lamp uxp_power_on"));
    }

    @Test
    public void tilesCommandRelayRollerAndScene() throws Exception {
        logInWithDevices();
        choose("Lamp Blind Evening");
        lines("car tap Lamp");
        // The tap sends turn on over the socket and the tile switches to uxp_power_on.
        assertTrue(session.car.socket.received.toString().contains("\"turn\":\"on\""));
        assertTrue(screen(), screen().contains("Lamp uxp_power_on"));
        // The first tap opens the Blind, as it last closed; the second stops it, after which the
        // tile shows uxp_roller_down.
        lines("car tap Blind");
        assertEquals("open", session.car.socket.devices.get("d4e5f6").optString("roller"));
        lines("car tap Blind");
        assertEquals("stop", session.car.socket.devices.get("d4e5f6").optString("roller"));
        assertTrue(screen(), screen().contains("Blind uxp_roller_down"));
        lines("car tap Evening");
        // A scene tile runs the scene through the cloud by its id.
        assertEquals("[s1]", session.cloud.scenesRun.toString());
    }

    @Test
    public void gridSettingsChangesTheChosenDevicesOnThePhoneAndCloseFinishesTheCarApp() throws Exception {
        logInWithDevices();
        choose("Lamp");
        lines("car action icon_settings");
        // The settings action hands the choice to the phone and leaves only Cancel on the car.
        assertEquals("MESSAGE Continue on your phone [Cancel]", screen());
        lines("car choose Blind", "car save");
        for (int i = 0; i < 20 && screen().contains("loading"); i++) session.settle();
        // The grid lists both devices after choosing only Blind, so the earlier Lamp choice stays
        // chosen.
        assertTrue(screen(), screen().startsWith("GRID [") && screen().contains("Blind uxp_roller_up") && screen().contains("Lamp uxp_power_off"));
        lines("car action x_close");
        assertTrue(session.car.carContext.hasCalledFinishCarApp());
    }

    @Test
    public void onlyTheChosenDevicesShowAndLogoutAsksToLogIn() throws Exception {
        logInWithDevices();
        choose("Lamp");
        // Only the chosen Lamp is shown although two devices were listed.
        assertEquals("GRID [Lamp uxp_power_off]", screen());
        lines("page https://app.native/logout", "car open");
        assertEquals("MESSAGE Please log in on your phone [Open the app on the phone]", screen());
    }

    /** A pause soon after a resume drops the queued reconnect; one while the states load (a reconnect's, a new choice's) leaves the sockets closed; the next resume opens them. */
    @Test
    public void pauseSoonAfterResumeLeavesTheSocketsClosedUntilTheNextResume() throws Exception {
        logInWithDevices();
        choose("Lamp");
        // After back, the top of the screen stack is the MainScreen whose lifecycle the test calls
        // directly.
        lines("car back");
        MainScreen screen = (MainScreen) session.car.carContext.getCarService(ScreenManager.class).getTop();
        long statusCalls = statusCalls();
        screen.onResume();
        screen.onPause();
        session.settle();
        // No status call was made, so the reconnect queued by the resume never ran.
        assertEquals(statusCalls, statusCalls());
        screen.onResume();
        // Running the main looper's tasks due within 400 ms lets the reconnect start its status
        // call before the pause; the pause then leaves no socket connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screen.onPause();
        session.settle();
        assertEquals(statusCalls + 1, statusCalls());
        assertEquals(0, session.car.socket.connectionCount());
        screen.onResume();
        // sendBroadcastSync delivers the selection change before onPause returns, so the new
        // choice's load is under way when the pause comes.
        LocalBroadcastManager.getInstance(session.app).sendBroadcastSync(new Intent("cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO"));
        screen.onPause();
        session.settle();
        assertEquals(statusCalls + 2, statusCalls());
        assertEquals(0, session.car.socket.connectionCount());
        lines("car open");
        // Opening the car screen resumes it, and only then do the sockets connect again.
        assertTrue(session.car.socket.connectionCount() > 0);
    }
}
