package cloud.elrarex.smartcontrol.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.Preferences;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** The cloud calls as the page makes them through MainActivity, against the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class CloudCallsTest extends SessionTestBase {

    /**
     * Only the immediate reply is checked here, and it must have isok true. The call's real result
     * comes later as an event, which tests read with lastEvent. The call string doubles as the
     * failure message.
     */
    private void page(String call) throws Exception {
        assertTrue(call, new JSONObject(session.page("https://app.native/" + call).text()).getBoolean("isok"));
    }

    /**
     * Keeps recorded calls whose path matches exactly, in the order they were made.
     */
    private List<CloudStandIn.Call> calls(String path) {
        return session.cloud.calls().stream().filter(c -> c.path.equals(path)).collect(Collectors.toList());
    }

    /**
     * Fails with the path named when no call matched; otherwise returns the most recent one.
     */
    private CloudStandIn.Call last(String path) {
        List<CloudStandIn.Call> calls = calls(path);
        assertFalse("no call to " + path, calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    private void logIn() throws Exception {
        page("requestNewToken?username=user%40example.com&password=secret");
        JSONObject devices = new JSONObject()
            .put("a1b2c3", new JSONObject().put("id", "a1b2c3").put("category", "relay").put("name", "Lamp"))
            .put("loc1", new JSONObject().put("id", "loc1").put("category", "relay").put("ip", "127.0.0.1")
                .put("http_port", Uri.parse(session.cloud.url()).getPort()));
        // Device and scene lists travel as URI-encoded JSON in the query string. Each scene is
        // keyed by its _id and named in _meta.
        page("deviceList?devices=" + Uri.encode(devices.toString()));
        page("sceneList?scenes=" + Uri.encode(new JSONObject().put("s1", new JSONObject().put("_id", "s1").put("_meta", new JSONObject().put("name", "Evening")))
            .put("s2", new JSONObject().put("_id", "s2").put("_meta", new JSONObject().put("name", "Away"))).toString()));
    }

    @Test
    public void newTokenIsSavedAndCarriedByTheNextCall() throws Exception {
        // A refused log-in must give a false event before the good one gives true.
        page("requestNewToken?username=user%40example.com&password=wrong");
        assertEquals(false, lastEvent("requestNewToken"));
        logIn();
        assertEquals(true, lastEvent("requestNewToken"));
        // After log-in the token type, the API URL (here the cloud URL itself) and a future expiry
        // in milliseconds are all saved.
        String token = FilePreferencesHelper.getString("authToken");
        assertEquals("Bearer", FilePreferencesHelper.getString("tokenType"));
        assertEquals(session.cloud.url(), FilePreferencesHelper.getString("userApiUrl"));
        assertTrue(FilePreferencesHelper.getLong("tokenExpires", 0) > System.currentTimeMillis());
        // the other per-user store sees the same token
        assertEquals(token, Preferences.PerUserPreferences.getString("authToken"));
        page("setDeviceOnOffState?id=a1b2c3&on=true");
        // The next control call must carry "Bearer " followed by the saved token.
        assertEquals("Bearer " + token, last("/device/relay/control/").authorization);
    }

    @Test
    public void theLogInSendsThePasswordInAPostBodyAndNotInTheUrl() throws Exception {
        page("requestNewToken?username=user%40example.com&password=secret");
        assertEquals(true, lastEvent("requestNewToken"));
        // The log-in is a POST to /oauth/login/ whose body holds the password.
        CloudStandIn.Call login = last("/oauth/login/");
        assertEquals("POST", login.method);
        assertTrue(login.body, login.body.contains("password=secret"));
    }

    @Test
    public void theTokenExchangeReadsABase64UrlPayloadAndAnAnswerWithoutATokenIsARefusal() throws Exception {
        // a JWT's payload is base64url: this one, with the name Zoë, holds a '_'
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"name\":\"Zo\u00eb\",\"user_api_url\":\""
            + session.cloud.url() + "/api\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Replaces the exchange answer with a three-part dot-separated token whose middle part is
        // the payload. userApiUrl must then come from the payload's user_api_url, the cloud URL
        // plus "/api".
        session.cloud.route("GET", "/oauth/auth/?", (c, m) -> CloudStandIn.Answer.json(200, new JSONObject()
            .put("access_token", "eyJhbGciOiJub25lIn0." + payload + ".c2ln").put("token_type", "Bearer").put("expires_in", 3600)));
        page("requestNewToken?username=user%40example.com&password=secret");
        assertEquals(true, lastEvent("requestNewToken"));
        assertEquals(session.cloud.url() + "/api", FilePreferencesHelper.getString("userApiUrl"));

        // A 200 answer holding only an error field and no access_token must count as a refusal,
        // giving the event sequence true then false.
        session.cloud.route("GET", "/oauth/auth/?", (c, m) -> CloudStandIn.Answer.json(200, new JSONObject().put("error", "temporarily_unavailable")));
        page("requestNewToken?username=user%40example.com&password=secret");
        assertEquals(List.of(true, false), events("requestNewToken"));
    }

    @Test
    public void deviceTurnedOnAndOffAndControlled() throws Exception {
        logIn();
        page("setDeviceOnOffState?id=a1b2c3&on=true");
        // on=true becomes turn=on, and the event echoes ison true.
        assertEquals("on", last("/device/relay/control/").params.get("turn"));
        assertEquals(true, ((JSONObject) lastEvent("setDeviceOnOffState")).getJSONObject("state").get("ison"));
        page("setDeviceOnOffState?id=a1b2c3&on=false");
        CloudStandIn.Call off = last("/device/relay/control/");
        assertEquals("a1b2c3", off.params.get("id"));
        // The device is addressed by id with channel "0", sent as a string parameter.
        assertEquals("0", off.params.get("channel"));
        assertEquals(false, ((JSONObject) lastEvent("setDeviceOnOffState")).getJSONObject("state").get("ison"));
        page("setDeviceControl?id=a1b2c3&brightness=40");
        // Brightness 40 goes out as the string "40" and comes back the same way in the event's
        // state.
        assertEquals("40", last("/device/relay/control/").params.get("brightness"));
        assertEquals("40", ((JSONObject) lastEvent("setDeviceControl")).getJSONObject("state").get("brightness"));
    }

    @Test
    public void bulkStatusOfDevicesAndScenes() throws Exception {
        logIn();
        page("setDeviceOnOffState?id=a1b2c3&on=true");
        // an id no list holds is left out, not a crash
        page("getDeviceBulkState?ids=a1b2c3,unknown");
        JSONObject state = (JSONObject) lastEvent("getDeviceBulkState");
        // The device's output shows true after the earlier switch-on.
        assertEquals(true, state.getJSONObject("statuses").getJSONObject("a1b2c3").get("output"));
        assertFalse(state.getJSONObject("statuses").has("unknown"));

        // Disabling s1 must not touch s2, which stays enabled.
        page("setAlarmState?id=s1&on=false");
        page("getSceneBulkState?ids=s1,s2");
        JSONObject scenes = (JSONObject) lastEvent("getSceneBulkState");
        assertEquals(false, scenes.getJSONObject("s1").get("_enabled"));
        assertEquals(true, scenes.getJSONObject("s2").get("_enabled"));

        // the widget's call: statuses keyed by the devices' compound ids
        JSONObject[] widget = new JSONObject[1];
        // The arguments are the app context, the ids, a result callback and an empty failure
        // callback. settle lets the asynchronous request finish. Unlike the page event, this
        // result has no "statuses" wrapper.
        ApiProxy.getDeviceBulkStatus(session.app, Set.of("a1b2c3"), result -> widget[0] = result, () -> { });
        session.settle();
        assertNotNull(widget[0]);
        assertEquals(true, widget[0].getJSONObject("a1b2c3").get("output"));
    }

    @Test
    public void otherCallsFromThePage() throws Exception {
        logIn();
        page("setDeviceOnOffState?id=a1b2c3&on=true");
        page("getAllDevicesStatus");
        assertEquals(true, ((JSONObject) lastEvent("getAllDevicesStatus")).getJSONObject("a1b2c3").get("output"));
        // Sets the meter to 1500, and both the room consumption and the device statistics then
        // report 1500 as their first history entry.
        session.line("home meter 1500");
        page("getRoomConsumptionForToday?roomId=3");
        // The room id comes back as the string "3".
        assertEquals("3", ((JSONObject) lastEvent("getRoomConsumptionForToday")).get("room_id"));
        assertEquals(1500, ((JSONObject) lastEvent("getRoomConsumptionForToday")).getJSONArray("history").getJSONObject(0).getInt("consumption"));
        page("getDeviceStatistics?id=a1b2c3&measure=relay&period=day");
        assertEquals("relay", ((JSONObject) lastEvent("getDeviceStatistics")).get("measure"));
        assertEquals(1500, ((JSONObject) lastEvent("getDeviceStatistics")).getJSONArray("history").getJSONObject(0).getInt("consumption"));
        page("setDeviceOperationMode?id=a1b2c3&mode=color");
        assertEquals("color", ((JSONObject) lastEvent("setDeviceOperationMode")).getJSONObject("settings").get("mode"));
        page("setDeviceOnOffStateLocally?id=loc1&on=true");
        assertEquals(true, ((JSONObject) lastEvent("setDeviceOnOffStateLocally")).get("ison"));
        // The local switch goes straight to loc1's address as /relay/0, exactly once.
        assertEquals(1, calls("/relay/0").size());
        page("registerForNotifications?deviceId=d1&fcmToken=t1&data=x");
        // Registrations are kept by device id with the token from fcmToken, and unregistering
        // removes the entry.
        assertEquals("t1", session.cloud.registrations.get("d1"));
        page("unregisterFromNotifications?deviceId=d1");
        assertEquals(true, lastEvent("unregisterFromNotifications"));
        assertFalse(session.cloud.registrations.containsKey("d1"));
    }

    @Test
    public void expiredTokenIsRenewedOnceAndTheCallRepeated() throws Exception {
        // A lifetime of 0 makes the logged-in token already expired. Raising it to 3600 makes the
        // renewed one last.
        session.cloud.tokenLifetime = 0;
        logIn();
        String expired = FilePreferencesHelper.getString("authToken");
        session.cloud.tokenLifetime = 3600;
        page("getDeviceBulkState?ids=a1b2c3");
        List<CloudStandIn.Call> bulk = calls("/v2/devices/get/");
        // Two bulk requests are expected, the first with the old token and the second with the
        // renewed one. /oauth/auth/ is called twice, once at log-in and once for the single
        // renewal.
        assertEquals(2, bulk.size());
        assertEquals("Bearer " + expired, bulk.get(0).authorization);
        String renewed = FilePreferencesHelper.getString("authToken");
        assertFalse(renewed.equals(expired));
        assertEquals("Bearer " + renewed, bulk.get(1).authorization);
        assertEquals(2, calls("/oauth/auth/").size());
        assertTrue(((JSONObject) lastEvent("getDeviceBulkState")).getJSONObject("statuses").has("a1b2c3"));
    }

    @Test
    public void scenesBulkStateAsksAgainWithTheRenewedToken() throws Exception {
        // The same expired-then-renewed setup as above, here for the scenes bulk request.
        session.cloud.tokenLifetime = 0;
        logIn();
        session.cloud.tokenLifetime = 3600;
        page("getSceneBulkState?ids=s1");
        List<CloudStandIn.Call> bulk = calls("/v2/scenes/get/");
        assertEquals(2, bulk.size());
        assertEquals("Bearer " + FilePreferencesHelper.getString("authToken"), bulk.get(1).authorization);
        assertTrue(((JSONObject) lastEvent("getSceneBulkState")).has("s1"));
    }

    @Test
    public void bulkStateRefusedWhileTheTokenLooksValidReachesThePageAsAnError() throws Exception {
        logIn();
        // the cloud no longer takes the token the phone still holds as valid
        Preferences.PerUserPreferences.put("authToken", "revoked");
        page("getDeviceBulkState?ids=a1b2c3");
        assertTrue(((JSONObject) lastEvent("getDeviceBulkState")).has("error"));
        page("getSceneBulkState?ids=s1");
        assertTrue(((JSONObject) lastEvent("getSceneBulkState")).has("error"));
    }

    @Test
    public void statisticsErrorReachesThePage() throws Exception {
        // The lifetime stays 0, so every token issued is already expired and the statistics call
        // must end in an error event.
        session.cloud.tokenLifetime = 0;
        logIn();
        page("getDeviceStatistics?id=a1b2c3&measure=relay&period=day");
        assertTrue(((JSONObject) lastEvent("getDeviceStatistics")).has("error"));
    }
}
