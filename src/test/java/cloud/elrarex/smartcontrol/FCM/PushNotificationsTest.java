/*
 * Plays push messages through a Session and checks the notifications it prints, the cloud calls
 * they cause and what taps on them do. Each test clears the static FCMUtils.REGISTRATIONS and
 * starts a fresh session on run/cloud. Results come from two places: session.out, whose printed
 * lines include "NOTIFICATION ..." and "TAPPED ...", and session.cloud's recorded calls, filtered
 * by path. logIn runs first wherever a test needs a registered user or device names, because
 * periodic titles take the name from the device list it sends.
 */
package cloud.elrarex.smartcontrol.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** Push notifications as the start command plays them: the push stand-in's token and messages, the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PushNotificationsTest {
    private Session session;

    @Before
    public void start() throws Exception {
        // REGISTRATIONS is static, so it is emptied before the new session starts and registers
        // again.
        FCMUtils.REGISTRATIONS.clear();
        session = new Session(new File("../run/cloud"), new PrintStream(OutputStream.nullOutputStream())).start();
    }

    @After
    public void stop() {
        session.stop();
    }

    private void line(String line) throws Exception {
        session.line(line);
    }

    private List<CloudStandIn.Call> calls(String path) {
        // Keeps only the cloud calls to exactly this path, in the order the cloud recorded them.
        return session.cloud.calls().stream().filter(c -> c.path.equals(path)).collect(Collectors.toList());
    }

    private List<String> out(String prefix) {
        return session.out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private void logIn() throws Exception {
        line("page https://app.native/requestNewToken?username=user%40example.com&password=secret");
        JSONObject devices = new JSONObject()
            .put("a1b2c3", new JSONObject().put("id", "a1b2c3").put("category", "relay").put("name", "Lamp"))
            .put("r2", new JSONObject().put("id", "r2").put("category", "relay").put("name", "Blinds"))
            .put("cam1", new JSONObject().put("id", "cam1").put("category", "camera").put("name", "Door camera"));
        // Three devices are listed: the relays a1b2c3 named Lamp and r2 named Blinds, and the
        // camera cam1; the periodic and camera pushes below refer to these ids.
        line("page https://app.native/deviceList?devices=" + Uri.encode(devices.toString()));
    }

    @Test
    public void tokenRegisteredWhenTheDeviceListArrivesAndUnregisteredOnLogout() throws Exception {
        // The session has already started, so the push token is stored under fbToken before any
        // login.
        String token = DefaultPreferences.getString(session.app, "fbToken");
        assertEquals(session.push.token, token);
        logIn();
        List<CloudStandIn.Call> register = calls("/app/user/register/");
        // There is exactly one register call, and it comes only after the device list has arrived.
        assertEquals(1, register.size());
        assertEquals(token, register.get(0).params.get("register_id"));
        String deviceId = DefaultPreferences.getString(session.app, "notificationUUID") + "_user@example.com";
        assertEquals(deviceId, register.get(0).params.get("device_id"));
        assertEquals("user@example.com", new JSONObject(register.get(0).params.get("user_data")).get("username"));
        assertEquals(token, session.cloud.registrations.get(deviceId));

        line("page https://app.native/logout");
        assertEquals(deviceId, calls("/app/user/unregister/").get(0).params.get("device_id"));
        // After logout the cloud must no longer hold a registration for that device id.
        assertFalse(session.cloud.registrations.containsKey(deviceId));
    }

    /** The id of the notification the last push line posted. */
    private String posted() {
        List<String> shown = out("NOTIFICATION ");
        assertFalse("no notification", shown.isEmpty());
        // The id is the second space-separated word: the line "NOTIFICATION 12 channel=..." gives
        // "12".
        return shown.get(shown.size() - 1).split(" ")[1];
    }

    @Test
    public void periodicStatusButtonTurnsTheDevice() throws Exception {
        logIn();
        line("push {\"notifType\":\"periodic\",\"deviceId\":\"a1b2c3\",\"currentState\":\"on\",\"suggestedAction\":\"off\"}");
        String shown = out("NOTIFICATION ").get(0);
        // The title joins the listed device name with the current state, and the line must also
        // carry custom-view.
        assertTrue(shown, shown.contains("channel=shelly_periodic_notifications") && shown.contains("title=Lamp (DUMMY) is on") && shown.contains("custom-view"));
        // Only one notification exists here, so the plain tap reaches it, and the suggested action
        // off goes out as turn.
        line("tap button");
        CloudStandIn.Call control = calls("/device/relay/control").get(0);
        assertEquals("a1b2c3", control.params.get("id"));
        assertEquals("off", control.params.get("turn"));
    }

    @Test
    public void eachPeriodicButtonKeepsItsOwnDeviceAndRollerActionsGoAsDirection() throws Exception {
        logIn();
        line("push {\"notifType\":\"periodic\",\"deviceId\":\"r2\",\"currentState\":\"open\",\"suggestedAction\":\"close\"}");
        String blinds = posted();
        // A second periodic notification is posted after the blinds one, so the taps below name
        // the blinds id to reach the right notification.
        line("push {\"notifType\":\"periodic\",\"deviceId\":\"a1b2c3\",\"currentState\":\"off\",\"suggestedAction\":\"on\"}");
        line("tap content " + blinds);
        assertTrue(out("TAPPED content").get(0), out("TAPPED content").get(0).contains("notificationID=" + blinds));
        line("tap button " + blinds);
        CloudStandIn.Call control = calls("/device/relay/control").get(0);
        assertEquals("r2", control.params.get("id"));
        // For r2 the suggested close is sent as direction rather than as turn.
        assertEquals("close", control.params.get("direction"));
    }

    /** The line the last push line printed for its notification. */
    private String shown() {
        List<String> shown = out("NOTIFICATION ");
        // Returns "" when nothing was shown, so a failed contains check reports that empty line as
        // its message instead of throwing on an empty list.
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    @Test
    public void sceneAlarmSmokeAndGeneralMessagesOnTheirChannels() throws Exception {
        // There is no device list here, so the scene push is resolved only through the scene list
        // below, where s1 is named Evening.
        line("page https://app.native/requestNewToken?username=user%40example.com&password=secret");
        line("page https://app.native/sceneList?scenes=" + Uri.encode(new JSONObject().put("s1", new JSONObject().put("_id", "s1")
            .put("_meta", new JSONObject().put("name", "Evening"))).toString()));
        line("push {\"scnid\":\"s1\",\"description\":\"Scene: Evening: lights on\"}");
        // "Scene: Evening: lights on" becomes the title Evening and the text "Evening: lights on":
        // the scene name is the title and the leading "Scene: " is dropped.
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_scene") && shown().contains("title=Evening text=Evening: lights on"));

        String resources = "android.resource://" + session.app.getPackageName() + "/";
        line("push {\"sound\":\"alarm.wav\",\"body\":\"Alarm!\",\"description\":\"Motion in the hall\"}");
        // alarm.wav maps to the app's raw alarm resource, given as an android.resource URI built
        // from the package name and the resource id.
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_alarm sound=" + resources + R.raw.alarm + " title=Alarm! text=Motion in the hall"));
        line("push {\"sound\":\"smoke.wav\",\"body\":\"Smoke!\"}");
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_smoke sound=" + resources + R.raw.smoke + " title=Smoke!"));
        // an unknown sound and a plain message: the general channel; escaped quotes shown plain
        line("push {\"sound\":\"bell.wav\",\"body\":\"Bell\"}");
        // bell.wav matches no resource, so the message goes to the general channel with the
        // system's default notification sound.
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_0 sound=content://settings/system/notification_sound title=Bell"));
        // The Java literal yields the JSON "It\\'s", which parses to It\'s; the notification is
        // expected to show It's with the backslash gone.
        line("push {\"body\":\"It\\\\'s open\",\"description\":\"Door\\\\'s state\"}");
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_0") && shown().contains("title=It's open text=Door's state"));
    }

    @Test
    public void cameraSnapshotShownAndDisarmReachesTheCloud() throws Exception {
        logIn();
        line("push {\"device_id\":\"cam1\",\"notification_id\":\"n1\",\"rec_id\":\"rec42\",\"body\":\"Motion at the door\","
            + "\"preview_url\":\"${cloud}/shelly_files/camera/snapshot.jpg\"}");
        // One fetch of the snapshot path reached the cloud, so ${cloud} in preview_url was
        // replaced by the cloud's address.
        assertEquals(1, calls("/shelly_files/camera/snapshot.jpg").size());
        assertTrue(shown(), shown().contains("channel=shelly_default_channel_camera") && shown().contains("title=Motion at the door"));
        NotificationManager manager = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = manager.getActiveNotifications()[0].getNotification();
        // The expanded view is inflated into a throwaway FrameLayout so the test can check that
        // the preview image was set.
        View big = n.bigContentView.apply(session.app, new FrameLayout(session.app));
        assertNotNull(((ImageView) big.findViewById(R.id.ivPreview)).getDrawable());
        // the snapshot was cached under its recording's name and removed once shown
        assertFalse(new File(session.app.getCacheDir(), "camera_files/rec42.jpg").exists());

        // Tapping the button must disarm cam1 in the cloud's record and remove the notification.
        line("tap button");
        assertEquals(false, session.cloud.devices.get("cam1").getJSONObject("config").get("arm"));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void widgetUpdateMarkerUpdatesTheWidgetsAndShowsNothing() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(session.app)).createWidget(ShellyWidgetProvider.class, R.layout.widget_plug);
        // This marker body is expected to trigger a widget update instead of a notification.
        line("push {\"body\":\"x*w*ud*\"}");
        assertTrue(out("NOTIFICATION ").isEmpty());
        Intent update = shadowOf(session.app).getBroadcastIntents().stream()
            .filter(i -> "cloud.elrarex.action.FORCE_UPDATE_WIDGETS".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(update);
        assertEquals(ShellyWidgetProvider.class.getName(), update.getComponent().getClassName());
        // The broadcast targets ShellyWidgetProvider and carries the id of the widget created
        // above.
        assertEquals(widget, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }
}
