package cloud.elrarex.smartcontrol.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** The start's jobs, run as the start command runs them: the page's requests go through MainActivity's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest {

    private static final String USER = "user@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cloudDir;
    private Session session;

    @Before
    public void setUp() throws Exception {
        cloudDir = tmp.newFolder("cloud");
        // The server's index points at index-b2.js, while the bundled page uses index-a1.js, which
        // the first start is expected to remove.
        write("web/index.html", "<html><script src=\"assets/index-b2.js\"></script>server</html>");
        write("web/assets/index-b2.js", "let page = 2;");
        write("web/assets/index-b2.css", "body {}");
        // startCloud is used instead of start, so the app is not launched yet and tests can seed
        // preferences or files first.
        session = new Session(cloudDir, System.out).startCloud();
    }

    @After
    public void tearDown() {
        session.stop();
    }

    private File write(String path, String content) throws Exception {
        File f = new File(cloudDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File files(String path) {
        return new File(session.app.getFilesDir(), path);
    }

    /** A user who logged in earlier: name, token and user API address kept, and a device list. */
    private void loggedIn(String devicesJson) throws Exception {
        DefaultPreferences.put(session.app, "username", USER);
        DefaultPreferences.put(session.app, "preferencesVersion", 1);
        Utils.setUsername(USER);
        FilePreferencesHelper.put("userApiUrl", session.cloud.url());
        // The token comes from the cloud's issueToken for USER, so the cloud knows it when the app
        // sends it.
        FilePreferencesHelper.put("authToken", session.cloud.issueToken(USER));
        PerUserPreferences.setDevicesToDeviceList(new JSONObject(devicesJson));
    }

    private CloudStandIn.Call lastCall(String path) {
        CloudStandIn.Call last = null;
        // last is overwritten on each match, so the newest call to the path wins; the result is
        // null when there is none.
        for (CloudStandIn.Call c : session.cloud.calls()) if (c.path.equals(path)) last = c;
        return last;
    }

    @Test
    public void firstStartSyncsTheWebFilesAndLoadsIndex() throws Exception {
        session.launch();

        assertEquals("<html><script src=\"assets/index-b2.js\"></script>server</html>",
            new String(Files.readAllBytes(files("shelly_files/index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(files("shelly_files/assets/index-b2.css").isFile());
        // index-a1.js comes from the app's bundle and not from the server; its absence shows that
        // files the manifest no longer lists are deleted.
        assertFalse("the bundled file the manifest no longer lists", files("shelly_files/assets/index-a1.js").exists());
        assertTrue(session.out.contains("LOAD file://" + files("shelly_files/index.html").getPath()));
    }

    /** A start after an earlier one: that start's page files in place, with this page script. */
    private void earlierStart(String js) throws Exception {
        // These flags mark the page files as already copied and the first load as done, so launch
        // treats this as a later start.
        DefaultPreferences.put(session.app, "shelly_files_copied", true);
        DefaultPreferences.put(session.app, "firstLoading", false);
        DefaultPreferences.put(session.app, "preferencesVersion", 1);
        for (String f : new String[]{"index.html", "assets/index-b2.css"}) {
            files("shelly_files/" + f).getParentFile().mkdirs();
            Files.copy(new File(cloudDir, "web/" + f).toPath(), files("shelly_files/" + f).toPath());
        }
        // Only the script differs from the server's copy, which makes it the one file this start
        // has to update.
        Files.write(files("shelly_files/assets/index-b2.js").toPath(), js.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aChangedPageFileKeepsItsOldCopyUntilTheNewOneIsInPlace() throws Exception {
        earlierStart("let page = 1;");
        // The download of the changed script fails with 500, so the old copy must stay in place.
        session.cloud.route("GET", "/assets/index-b2\\.js", (c, m) -> new CloudStandIn.Answer(500, "text/plain", new byte[0]));
        session.launch();

        assertEquals("let page = 1;", new String(Files.readAllBytes(files("shelly_files/assets/index-b2.js").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPageFileDownloadedByAnEarlierStartIsPutInPlace() throws Exception {
        earlierStart("let page = 1;");
        // shelly_files_temp holds a download finished by an earlier start, and launch is expected
        // to move it into shelly_files.
        files("shelly_files_temp/assets").mkdirs();
        Files.write(files("shelly_files_temp/assets/index-b2.js").toPath(), "let page = 2;".getBytes(StandardCharsets.UTF_8));
        session.launch();

        assertEquals("let page = 2;", new String(Files.readAllBytes(files("shelly_files/assets/index-b2.js").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutTheServerTheBundledPageLoads() throws Exception {
        // With the server down the sync cannot run, so the bundled page, index-a1.js included, is
        // what loads.
        session.cloud.stop();
        session.launch();

        assertTrue(files("shelly_files/assets/index-a1.js").isFile());
        assertTrue(session.out.contains("LOAD file://" + files("shelly_files/index.html").getPath()));
    }

    @Test
    public void anAssetIsDownloadedOnceThenAnsweredFromTheMd5CheckedCache() throws Exception {
        String json = "{\"hello\":\"Hallo\"}";
        write("web/lang/de-1a.json", json);
        session.launch();
        // The asset URL carries the real file address and the md5 of its content, which the app
        // checks before it answers.
        String asset = "https://" + MainActivity.NATIVE_HOST + "/load_asset?file=" + Uri.encode(session.cloud.url() + "/lang/de-1a.json")
            + "&md5=" + CloudStandIn.md5(json.getBytes(StandardCharsets.UTF_8));

        int before = session.cloud.calls().size();

        assertEquals(json, session.page(asset).text());
        assertEquals(json, session.page(asset).text());
        // Only calls made after the launch are counted, and of the two page loads only one reaches
        // the server; the second is answered from the cache.
        assertEquals(1, session.cloud.calls().subList(before, session.cloud.calls().size()).stream().filter(c -> c.path.equals("/lang/de-1a.json")).count());
    }

    @Test
    public void anAssetWhoseMd5DoesNotMatchIsNotFound() throws Exception {
        write("web/lang/de-1a.json", "{}");
        session.launch();

        // The md5 is well-formed but is not the content's, so the check fails and nothing is
        // served.
        Session.Answer a = session.page("https://" + MainActivity.NATIVE_HOST + "/load_asset?file="
            + Uri.encode(session.cloud.url() + "/lang/de-1a.json") + "&md5=0123456789abcdef0123456789abcdef");

        assertEquals(404, a.status);
    }

    @Test
    public void aKnownNativeCallIsAnsweredAndAnUnknownOneIs501() throws Exception {
        session.launch();

        // "{}" is an empty device list; the known call answers 200 with isok true, and the unknown
        // one answers 501 with isok false.
        Session.Answer known = session.page("https://" + MainActivity.NATIVE_HOST + "/deviceList?devices=" + Uri.encode("{}"));
        Session.Answer unknown = session.page("https://" + MainActivity.NATIVE_HOST + "/noSuchCall");

        assertEquals(200, known.status);
        assertEquals(true, new JSONObject(known.text()).getBoolean("isok"));
        assertEquals(501, unknown.status);
        assertEquals(false, new JSONObject(unknown.text()).getBoolean("isok"));
    }

    @Test
    public void notificationButtonsTurnTheDeviceOnAndDisarmTheCamera() throws Exception {
        loggedIn("{\"shelly1-ab\":{\"id\":\"shelly1-ab\",\"category\":\"relay\",\"channel\":0},"
            + "\"cam-9\":{\"id\":\"cam-9\",\"category\":\"camera\"}}");
        session.launch();

        // Intent fields are written as name=value, with a :int suffix for integer extras.
        session.intent("type=notificationTypeTurnDeviceOnOrOff deviceID=shelly1-ab channel:int=0 turn=on notificationID:int=7");
        session.intent("type=notificationTypeDisarmCamera deviceID=cam-9 channel:int=0 notificationID:int=8");

        CloudStandIn.Call control = lastCall("/device/relay/control");
        assertEquals("shelly1-ab", control.params.get("id"));
        assertEquals("0", control.params.get("channel"));
        assertEquals("on", control.params.get("turn"));
        // The relay control sets channel 0 of the cloud's record of shelly1-ab to ison true.
        assertEquals(true, session.cloud.devices.get("shelly1-ab").getJSONObject("0").getBoolean("ison"));
        assertEquals(false, session.cloud.devices.get("cam-9").getJSONObject("config").getBoolean("arm"));
    }

    @Test
    public void logoutRemovesTheUserImagesUnregistersAndTellsTheWidgetsAndTheCar() throws Exception {
        loggedIn("{}");
        DefaultPreferences.put(session.app, "notificationUUID", "uuid-1");
        // userCodes maps USER to u1, the folder under assets/user_images whose image logout is
        // expected to delete.
        DefaultPreferences.put(session.app, "userCodes", new org.json.JSONArray().put(new JSONObject().put(USER, "u1")));
        File image = files("assets/user_images/u1/lamp.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        session.launch();

        session.page("https://" + MainActivity.NATIVE_HOST + "/logout");

        assertFalse(image.exists());
        assertEquals("uuid-1_" + USER, lastCall("/app/user/unregister/").params.get("device_id"));
        // There must be exactly one appLoggedOut broadcast, and it names the user.
        assertEquals(1, session.out.stream().filter(l -> l.startsWith("BROADCAST appLoggedOut") && l.contains("loggedOutUser=" + USER)).count());
        assertTrue(session.out.contains("LOCAL cloud.elrarex.action.USER_LOGGED_OUT_AUTO loggedOutUser=" + USER));
        assertFalse(FilePreferencesHelper.getAllLoggedUsers().contains(USER));
    }

    @Test
    public void theImagesOfTheListedDevicesAreDownloaded() throws Exception {
        write("user_files/assets/user_images/u1/lamp.png", "png-bytes");
        loggedIn("{}");
        session.launch();

        session.page("https://" + MainActivity.NATIVE_HOST + "/deviceList?devices=" + Uri.encode(
            "{\"d1\":{\"id\":\"d1\",\"category\":\"relay\",\"image\":\"assets/user_images/u1/lamp.png\"}}"));

        assertEquals("png-bytes", new String(Files.readAllBytes(files("assets/user_images/u1/lamp.png").toPath()), StandardCharsets.UTF_8));
        // loggedIn stores no userCodes, so the entry mapping USER to u1 is written during this
        // run.
        assertEquals("u1", DefaultPreferences.getJSONArray(session.app, "userCodes").getJSONObject(0).getString(USER));
    }
}
