/*
 * Drives MainActivity's page services by sending scripted lines and app.native page calls to a
 * Session, then reading the lines it printed into session.out and the events the page received.
 * Each test calls start() once, against ../run/cloud or a temporary cloud folder built by
 * cloudWithDeviceConfig, and the @After method stops whichever session start() stored. A page call
 * that opens a chooser, dialog, activity or permission request must be followed by the session
 * line that answers it; only then do the events or output lines hold the result. The device config
 * and preference tests check static translator state, files and preferences after start-up instead
 * of page output.
 */
package cloud.elrarex.smartcontrol.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.location.LocationSettingsShadow;

/** MainActivity's other services as the page uses them (files, dialogs, permissions and phone state), and its start-up work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, LocationSettingsShadow.class})
public class PageServicesTest {
    // JUnit gives each test a fresh folder, used for files the save test writes and for the cloud
    // folder built by cloudWithDeviceConfig.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Null until start() runs, so a test that fails before starting leaves nothing for stop() to
    // end.
    private Session session;

    // The PrintStream wraps OutputStream.nullOutputStream(), so whatever the session writes to it
    // is discarded; assertions read the session.out list instead.
    private Session start(File cloud) throws Exception {
        return session = new Session(cloud, new PrintStream(OutputStream.nullOutputStream())).start();
    }

    private Session start() throws Exception {
        // A relative path, resolved from the working directory, to the cloud folder shared by the
        // tests.
        return start(new File("../run/cloud"));
    }

    @After
    public void stop() {
        // Guards the case where the test never reached start().
        if (session != null) session.stop();
    }

    private void page(String call) throws Exception {
        // Only the immediate answer's isok flag is checked, with the call as the failure message;
        // the outcome of the user's answer arrives later as an event.
        assertTrue(call, new JSONObject(session.page("https://app.native/" + call).text()).getBoolean("isok"));
    }

    /** The data the page got for the event, in order. */
    private List<Object> events(String name) throws Exception {
        return SessionTestBase.events(session.out, name);
    }

    private String last() {
        // The most recent output line; throws if the session has printed nothing yet.
        return session.out.get(session.out.size() - 1);
    }

    @Test
    public void fileChosenForThePageOrNullOnCancel() throws Exception {
        start();
        // The chooser is open until a result line answers it; the chosen URI arrives as a
        // one-element list, a cancel as null.
        session.line("chooser");
        session.line("result ok content://media/external/images/1");
        // The started intent's action and request code are matched exactly as the session prints
        // them.
        assertTrue(session.out.contains("STARTED android.intent.action.GET_CONTENT request=102"));
        assertEquals("CHOSEN [content://media/external/images/1]", last());
        session.line("chooser");
        session.line("result cancel");
        assertEquals("CHOSEN null", last());
    }

    @Test
    public void offeredFileSavedWhereChosenAndAFailedCopyReported() throws Exception {
        start();
        // The target is not created here; the save must create it by copying the source into the
        // location the result line returns.
        File source = tmp.newFile("report.pdf"), target = new File(tmp.getRoot(), "saved.pdf");
        Files.writeString(source.toPath(), "%PDF-1.4 report");
        // The source URI is encoded because it is passed inside a query parameter and contains ':'
        // and '/'.
        page("saveFile?source=" + android.net.Uri.encode("file://" + source) + "&name=report.pdf&mime=application/pdf");
        session.line("result ok file://" + target);
        assertTrue(session.out.contains("STARTED android.intent.action.CREATE_DOCUMENT android.intent.extra.TITLE=report.pdf request=1047"));
        assertEquals("%PDF-1.4 report", Files.readString(target.toPath()));
        // A bare "dialog" line prints the open dialog as title | message | positive | negative.
        session.line("dialog");
        assertEquals("DIALOG File saved | report.pdf saved. | OK | Open", last());
        session.line("dialog ok");

        // gone.pdf is never written, so copying it fails and the page gets false; the cancelled
        // save that follows also gives false, hence true, false, false.
        page("saveFile?source=" + android.net.Uri.encode("file://" + tmp.getRoot() + "/gone.pdf") + "&name=gone.pdf&mime=application/pdf");
        session.line("result ok file://" + new File(tmp.getRoot(), "gone-copy.pdf"));
        page("saveFile?source=" + android.net.Uri.encode("file://" + source) + "&name=report.pdf&mime=application/pdf");
        session.line("result cancel");
        assertEquals(List.of(true, false, false), events("saveFile"));
    }

    @Test
    public void dialogsShowTheirTextsAndTheAnswerReachesThePage() throws Exception {
        start();
        page("alert?title=Delete&message=Delete%20the%20room%3F&ok=Delete&cancel=Keep");
        session.line("dialog");
        assertEquals("DIALOG Delete | Delete the room? | Delete | Keep", last());
        // Cancelling the alert sends false; the second alert had no cancel parameter, which shows
        // as "-" in the printed dialog.
        session.line("dialog cancel");
        page("alert?title=Saved&message=Done&ok=OK");
        session.line("dialog");
        assertEquals("DIALOG Saved | Done | OK | -", last());
        session.line("dialog ok");
        assertEquals(List.of(false, true), events("alert"));

        page("prompt?title=Room&message=Name%20it");
        // The typed text has surrounding spaces and the page receives "Kitchen", so the answer is
        // trimmed; OK without typing gives "" and cancel gives JSON null.
        session.line("dialog type   Kitchen  ");
        session.line("dialog ok");
        page("prompt?title=Room&message=Name%20it");
        session.line("dialog ok");
        page("prompt?title=Room&message=Name%20it");
        session.line("dialog cancel");
        assertEquals(List.of("Kitchen", "", JSONObject.NULL), events("prompt"));

        // Items are split on commas and picked by zero-based index, so "pick 2" is Attic; the
        // event carries [index, item].
        page("selectItem?title=Room&message=Choose&items=Kitchen,Hall,Attic&selected=0&ok=OK&cancel=Cancel");
        session.line("dialog");
        assertTrue(session.out.contains("ITEM 2 Attic"));
        session.line("dialog pick 2");
        session.line("dialog ok");
        // With no selected parameter, OK without a pick gives [-1, ""]; going back gives null
        // rather than an array.
        page("selectItem?title=Room&message=Choose&items=Kitchen,Hall&ok=OK&cancel=Cancel");
        session.line("dialog ok");
        page("selectItem?title=Room&message=Choose&items=Kitchen,Hall&ok=OK&cancel=Cancel");
        session.line("dialog back");
        assertEquals("[[2,\"Attic\"],[-1,\"\"],null]", new JSONArray(events("selectItem")).toString());
    }

    @Test
    public void phoneStateAsSet() throws Exception {
        start();
        // The phone line sets the Bluetooth and location switches and grants or denies
        // permissions; with both Bluetooth permissions granted and powered on the state reads
        // poweredOn, while the denied fine location and camera make their flags false.
        session.line("phone bluetooth=on location=off grant=BLUETOOTH_SCAN,BLUETOOTH_CONNECT deny=ACCESS_FINE_LOCATION,CAMERA");
        JSONObject state = new JSONObject(session.page("https://app.native/phoneState").text()).getJSONObject("data");
        assertEquals("poweredOn", state.get("bluetooth"));
        assertEquals(false, state.get("locationPermissions"));
        assertEquals(false, state.get("locationServices"));
        assertEquals(false, state.get("cameraAndStorage"));
        // With Bluetooth off and BLUETOOTH_CONNECT denied the state reads unauthorised, not off;
        // granting both location permissions turns locationPermissions true.
        session.line("phone bluetooth=off deny=BLUETOOTH_CONNECT grant=ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION");
        state = new JSONObject(session.page("https://app.native/phoneState").text()).getJSONObject("data");
        assertEquals("unauthorised", state.get("bluetooth"));
        assertEquals(true, state.get("locationPermissions"));

        session.line("phone location=on");
        // With location on the call answers true at once, with no settings screen or dialog to
        // answer.
        page("checkLocationServices");
        assertEquals(List.of(true), events("checkLocationServices"));

        page("requestCameraPermissions");
        session.line("permission grant");
        // The permission request prints ASKED with the permission and request code before the
        // grant line answers it.
        assertTrue(session.out.contains("ASKED android.permission.CAMERA request=679"));
        assertEquals(List.of(true), events("requestCameraPermissions"));
    }

    @Test
    public void aSecondPermissionRequestAfterTheAnswerIsAskedToo() throws Exception {
        start();
        // A denial does not stop a later request from being asked again, so the events are false
        // then true.
        page("requestCameraPermissions");
        session.line("permission deny");
        page("requestCameraPermissions");
        session.line("permission grant");
        assertEquals(List.of(false, true), events("requestCameraPermissions"));
    }

    @Test
    public void locationOffPromptsToTurnItOnAndARefusalIsKept() throws Exception {
        start();
        session.line("phone location=off");
        page("checkLocationServices");
        // A result ok from the settings screen counts as success and sends true, without a phone
        // line turning location on.
        session.line("result ok");
        assertTrue(session.out.contains("STARTED android.settings.LOCATION_SOURCE_SETTINGS request=748"));
        page("checkLocationServices");
        session.line("result cancel");
        // refused: from now on the app's own dialog asks, not the prompt
        page("checkLocationServices");
        session.line("dialog");
        assertEquals("DIALOG Location services are disabled | Finding devices needs location services. Open the location settings? | Yes | No", last());
        session.line("dialog cancel");
        assertEquals(List.of(true, false, false), events("checkLocationServices"));
    }

    private File cloudWithDeviceConfig(String version) throws Exception {
        // newFolder fails if "cloud" already exists, so this helper can run only once per test.
        File cloud = tmp.newFolder("cloud");
        Files.copy(new File("../run/cloud/users.json").toPath(), new File(cloud, "users.json").toPath());
        // device_config.json is copied from the shared cloud with only its VERSION field replaced,
        // so the cloud's version check reports the given version.
        Files.writeString(new File(cloud, "device_config.json").toPath(), new JSONObject(Files.readString(new File("../run/cloud/device_config.json").toPath()))
            .put("VERSION", version).toString());
        return cloud;
    }

    private long fetched(String path) {
        // Counts the requests the cloud recorded for one path under the device config directory,
        // e.g. "getVersion.php" or "device_config.json".
        return session.cloud.calls().stream().filter(c -> c.path.equals("/device_files/deviceConfig/v3/" + path)).count();
    }

    @Test
    public void newerDeviceConfigFetchedAndUsed() throws Exception {
        start();
        // Against the shared cloud, start-up fetches device_config.json once; afterwards the
        // translator reports 1.1.0, resolves BLE-SENSOR-2 to its friendly name and the file is
        // kept in the app's files directory.
        assertEquals(1, fetched("device_config.json"));
        assertEquals("1.1.0", DeviceDataTranslator.getVersion());
        assertEquals("BLE Sensor 2", DeviceDataTranslator.getTranslationObjectForDevice("BLE-SENSOR-2").optString("friendly_name"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "device_config.json").isFile());
    }

    @Test
    public void equalDeviceConfigNotFetched() throws Exception {
        // With the cloud reporting 1.0.0, the version is asked once and device_config.json is
        // never fetched, while the translator reports 1.0.0.
        start(cloudWithDeviceConfig("1.0.0"));
        assertEquals(1, fetched("getVersion.php"));
        assertEquals(0, fetched("device_config.json"));
        assertEquals("1.0.0", DeviceDataTranslator.getVersion());
    }

    @Test
    public void oldPreferencesMovedToThePerUserFileOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The old keys are written to the default shared preferences before start-up; commit()
        // writes them synchronously so start() sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "user@example.com").putString("favouriteRoom", "3")
            .putString("roomsOrder", "[3,1]").putString("WIDGET_7", "lamp").commit();
        // The username is set first so the moved keys land in that user's settings.
        Utils.setUsername("user@example.com");
        start();
        // After start-up favouriteRoom and roomsOrder are in the per-user settings and
        // favouriteRoom is gone from the shared file, while WIDGET_7 stays there and
        // preferencesVersion is set to 1.
        assertEquals("3", PerUserPreferences.getString("favouriteRoom"));
        assertEquals("[3,1]", PerUserPreferences.getUserSettings().getJSONArray("roomsOrder").toString());
        assertFalse(Preferences.has(app, "favouriteRoom"));
        assertTrue(Preferences.has(app, "WIDGET_7"));
        assertEquals(1, Preferences.getInt(app, "preferencesVersion", 0));

        // A key written after the move, followed by a second MainActivity setup, stays in the
        // shared file, so the move does not run again once preferencesVersion is 1.
        Preferences.put(app, "lastScreen", "rooms");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Preferences.has(app, "lastScreen"));
        assertFalse(PerUserPreferences.getUserSettings().has("lastScreen"));
    }
}
