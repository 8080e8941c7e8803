/*
 * Plays home-screen widget actions as "home" session lines (add, tap, delete, show, refresh,
 * notification, meter, settings). It checks the last "WIDGET n: " output line, widget keys in
 * Preferences, and the calls CloudStandIn recorded. Setup logs in, loads two rooms, three devices,
 * a group of a1 and h1, and a scene, then gives only the lamp a1 cloud state. Widget ids count
 * from 1 in the order widgets are added. The group-widget tests shorten the token lifetime so the
 * token the widget saved runs out.
 */
package cloud.elrarex.smartcontrol.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.net.Uri;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** The home-screen widgets as the start command's "home" lines play them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class WidgetsTest extends SessionTestBase {

    @Before
    public void start() throws Exception {
        page("requestNewToken?username=user%40example.com&password=secret");
        // Room 1 is Kitchen and room 2 is Hall; the "add" lines name rooms this way.
        page("roomList?rooms=" + Uri.encode("{\"1\":{\"id\":1,\"name\":\"Kitchen\"},\"2\":{\"id\":2,\"name\":\"Hall\",\"position\":1}}"));
        page("deviceList?devices=" + Uri.encode("{\"a1\":{\"id\":\"a1\",\"category\":\"relay\",\"name\":\"Lamp\",\"room_id\":1},"
                + "\"r1\":{\"id\":\"r1\",\"category\":\"roller\",\"name\":\"Blind\",\"room_id\":1},"
                + "\"h1\":{\"id\":\"h1\",\"category\":\"relay\",\"name\":\"Fan\",\"room_id\":2}}"));
        // The group's room_id is the string "1", and it holds a1 and h1.
        page("groupList?groups=" + Uri.encode("{\"g1\":{\"name\":\"All lights\",\"type\":\"relay\",\"room_id\":\"1\",\"devices\":[\"a1\",\"h1\"]}}"));
        page("sceneList?scenes=" + Uri.encode("{\"s1\":{\"_id\":\"s1\",\"_meta\":{\"name\":\"Evening\",\"room\":\"1\"}}}"));
        // the lamp has been switched on before, so the cloud knows it as online
        session.cloud.devices.put("a1", new JSONObject().put("0", new JSONObject().put("ison", true)));
    }

    private void page(String call) throws Exception {
        assertTrue(call, new JSONObject(session.page("https://app.native/" + call).text()).getBoolean("isok"));
    }

    private void home(String line) throws Exception {
        session.line("home " + line);
    }

    /** What the home screen shows last for the widget. */
    private String widget(int id) {
        // Returns the last output line that starts with the widget's prefix. The line lists
        // view=value pairs such as btnOnOff=uxp_power_on.
        return lastLine("WIDGET " + id + ": ");
    }

    private List<CloudStandIn.Call> calls(String path) {
        // Matches by prefix, so a path counts with or without a trailing slash.
        return session.cloud.calls().stream().filter(c -> c.path.startsWith(path)).collect(Collectors.toList());
    }

    @Test
    public void configuredWidgetDrawsTheChosenDeviceFromTheCloud() throws Exception {
        // "add" takes a room name then an item name; underscores stand for spaces, as in
        // All_lights. Its settings are saved under WIDGET_1_TYPE and WIDGET_1_USER.
        home("add Kitchen Lamp");
        assertEquals("relay", Preferences.getString(session.app, "WIDGET_1_TYPE"));
        assertEquals("user@example.com", Preferences.getString(session.app, "WIDGET_1_USER"));
        assertTrue(widget(1), widget(1).contains("tvDeviceName=\"Lamp\""));
        assertTrue(widget(1), widget(1).contains("btnOnOff=uxp_power_on"));
        assertFalse(widget(1), widget(1).contains("rlNotAvailable"));
    }

    @Test
    public void tapsSendTheirCommands() throws Exception {
        home("add Kitchen Lamp");
        // The lamp was on, so its switch sends turn=off and redraws with the power-off image.
        home("tap 1 btnOnOff");
        CloudStandIn.Call off = calls("/device/relay/control").get(0);
        assertEquals("off", off.params.get("turn"));
        assertTrue(widget(1), widget(1).contains("btnOnOff=uxp_power_off"));

        home("add Kitchen Blind");
        // btnDown sends direction=close and marks the down button active.
        home("tap 2 btnDown");
        assertEquals("close", calls("/device/relay/roller/control").get(0).params.get("direction"));
        assertTrue(widget(2), widget(2).contains("btnDown=uxp_roller_down_active"));

        home("add Kitchen All_lights");
        // The group's btnOn sends one bulk_control call whose devices parameter is a JSON array of
        // both members.
        home("tap 3 btnOn");
        CloudStandIn.Call group = calls("/device/relay/bulk_control").get(0);
        assertEquals("on", group.params.get("turn"));
        assertEquals(2, new JSONArray(group.params.get("devices")).length());

        home("add Kitchen Evening");
        // Tapping a scene widget runs that scene once.
        home("tap 4 btnOnOff");
        assertEquals(List.of("s1"), session.cloud.scenesRun);
    }

    @Test
    public void refreshShowsOfflineAndLoggedOut() throws Exception {
        home("add Hall Fan");
        // h1 has no cloud state when added, so it draws as OFFLINE. Refresh is the second status
        // request, the first coming from add.
        assertTrue(widget(1), widget(1).contains("rlNotAvailable=\"OFFLINE\""));
        session.cloud.devices.put("h1", new JSONObject().put("0", new JSONObject().put("ison", true)));
        home("tap 1 ivRefresh");
        assertEquals(2, calls("/v2/devices/get").size());
        assertFalse(widget(1), widget(1).contains("rlNotAvailable"));
        assertTrue(widget(1), widget(1).contains("btnOnOff=uxp_power_on"));

        // the refresh animation's end (4 s after the tap) redraws from the signed-in user's data: it comes before the logout
        session.clock(5);
        // After logout, redrawing widget 1 must show LOGGED OUT.
        page("logout");
        home("show 1");
        assertTrue(widget(1), widget(1).contains("rlNotAvailable=\"LOGGED OUT\""));
    }

    @Test
    public void deletingAWidgetKeepsTheOthersSettings() throws Exception {
        home("add Kitchen Lamp");
        // widget 12 was configured before: its keys start like widget 1's
        shadowOf(AppWidgetManager.getInstance(session.app)).bindAppWidgetId(12, new ComponentName(session.app, ShellyWidgetProvider.class));
        Preferences.put(session.app, "WIDGET_12", "r1");
        Preferences.put(session.app, "WIDGET_12_TYPE", "roller");
        home("delete 1");
        assertEquals("", Preferences.getString(session.app, "WIDGET_1"));
        assertEquals("", Preferences.getString(session.app, "WIDGET_1_TYPE"));
        assertEquals("r1", Preferences.getString(session.app, "WIDGET_12"));
        assertEquals("roller", Preferences.getString(session.app, "WIDGET_12_TYPE"));
    }

    @Test
    public void monitorShowsOnlineDevicesAndTodaysEnergyAndRefreshesTheWidgets() throws Exception {
        home("add Kitchen Lamp");
        home("notification");
        // The summary reads "online count | energy | device total". With energy off, the middle
        // part is blank.
        assertTrue(session.out.contains("NOTIFICATION 1 device online |  | 3 devices"));

        home("notification WIDGET SETTINGS");
        // Tapping the notification's WIDGET SETTINGS action opens WidgetSettingsActivity.
        assertTrue(session.out.contains("ACTIVITY started to .widgets.WidgetSettingsActivity"));
        home("meter 1500");
        home("settings energy=on");
        home("notification");
        // With energy on, a meter of 1500 shows as 1.50 kWh, since 1500 / 1000 = 1.50.
        assertTrue(session.out.get(session.out.size() - 1), session.out.contains("NOTIFICATION 1 device online | Today: 1.50 kWh | 3 devices"));

        int statusCalls = calls("/v2/devices/get").size();
        home("refresh");
        // One refresh must make exactly one more status request.
        assertEquals(statusCalls + 1, calls("/v2/devices/get").size());
        assertTrue(widget(1), widget(1).contains("tvDeviceName=\"Lamp\""));
    }

    /** A group widget whose stored copy of the token has run out. */
    private void groupWidgetWithAnExpiredToken() throws Exception {
        // With lifetime 2 and a wait of 2500, the token saved when the widget was added runs out
        // before any tap. The lifetime then returns to 3600 so a renewal lasts.
        session.cloud.tokenLifetime = 2;
        page("requestNewToken?username=user%40example.com&password=secret");
        home("add Kitchen All_lights");
        session.line("wait 2500");
        session.cloud.tokenLifetime = 3600;
    }

    @Test
    public void groupWidgetRenewsARefusedTokenAndSendsAgain() throws Exception {
        groupWidgetWithAnExpiredToken();
        home("tap 1 btnOn");
        List<CloudStandIn.Call> sends = calls("/device/relay/bulk_control");
        // The first send carries the stale token and the last carries a renewed one. The renewal
        // asks with client_id shelly-widgets.
        assertNotEquals("the renewed token is sent again", sends.get(0).authorization, sends.get(sends.size() - 1).authorization);
        assertTrue(calls("/oauth/auth").stream().anyMatch(c -> "shelly-widgets".equals(c.params.get("client_id"))));
    }

    @Test
    public void groupWidgetAsksForATokenAgainAfterARefusedLogIn() throws Exception {
        groupWidgetWithAnExpiredToken();
        // The wrong password makes the widget's renewal log-in fail. After the password is put
        // back, a later tap must ask for a token again.
        Preferences.PerUserPreferences.put("password", "wrong");
        home("tap 1 btnOn");
        Preferences.PerUserPreferences.put("password", "secret");
        home("tap 1 btnOn");
        assertTrue(calls("/oauth/auth").stream().anyMatch(c -> "shelly-widgets".equals(c.params.get("client_id"))));
    }

    @Test
    public void groupWidgetTakesTheTokenTheAppRenewedMeanwhile() throws Exception {
        groupWidgetWithAnExpiredToken();
        // The app renews first, so the widget must reuse that token: two sends, the second with
        // the app's current token, and no widget log-in.
        page("requestNewToken?username=user%40example.com&password=secret");
        home("tap 1 btnOn");
        List<CloudStandIn.Call> sends = calls("/device/relay/bulk_control");
        assertEquals(2, sends.size());
        assertEquals("Bearer " + Preferences.PerUserPreferences.getString("authToken"), sends.get(1).authorization);
        assertTrue(calls("/oauth/auth").stream().noneMatch(c -> "shelly-widgets".equals(c.params.get("client_id"))));
    }
}
