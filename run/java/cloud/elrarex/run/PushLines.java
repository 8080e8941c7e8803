/*
 * Adds the push and tap line kinds, and at session start creates a PushStandIn and prints the
 * token it issues. push flattens a JSON object into a string map, notes the ids of active
 * notifications, delivers the map and settles the session. It then prints only notifications whose
 * ids were not active before. tap picks a notification, fires its button or body, takes the
 * activity start Robolectric recorded and hands it to MainActivity as a new intent. started must
 * run before any push line, since push delivers through s.push.
 */
package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import stubs.push.PushStandIn;

/**
 * The push lines of the start command. The push stand-in issues the app its token when the session starts.
 * <pre>
 * push {"key": "value", ...}   delivers a data message (${cloud} in a value: the cloud stand-in's address);
 *                              each notification it posts is printed: NOTIFICATION id channel sound title text
 * tap button|content [id]      taps the button (its custom view's) or the body of the notification (the newest
 *                              when no id is given): the intent it holds reaches MainActivity
 * </pre>
 */
public final class PushLines {

    private PushLines() {
    }

    static void add(Session session) {
        session.kinds.put("push", (s, rest) -> push(s, new JSONObject(rest.trim().replace("${cloud}", s.cloud.url()))));
        // args[0] chooses the part, and args[1] is an optional notification id. Any first word
        // other than "button", even an empty one, taps the body.
        session.kinds.put("tap", (s, rest) -> tap(s, rest.trim().split("\\s+")));
    }

    static void started(Session session) {
        session.push = new PushStandIn(session.app);
        session.emit("PUSH token " + session.push.issueToken());
    }

    private static void push(Session s, JSONObject message) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> k = message.keys(); k.hasNext(); ) {
            String key = k.next();
            data.put(key, message.getString(key));
        }
        s.emit("PUSH " + message);
        // Only ids are compared, so a notification the app reposts or updates under an id already
        // showing is not printed again.
        Set<Integer> before = new HashSet<>();
        for (StatusBarNotification n : manager(s).getActiveNotifications()) before.add(n.getId());
        s.push.deliver(data);
        // Lets the app's main looper and threads post their notifications before the second
        // listing.
        s.settle();
        for (StatusBarNotification n : manager(s).getActiveNotifications())
            if (!before.contains(n.getId())) s.emit(describe(s, n));
    }

    private static void tap(Session s, String[] args) throws Exception {
        StatusBarNotification target = null;
        for (StatusBarNotification n : manager(s).getActiveNotifications())
            if (args.length > 1 ? n.getId() == Integer.parseInt(args[1]) : target == null || n.getPostTime() >= target.getPostTime()) target = n;
        if (target == null) {
            s.emit("ERROR no notification to tap");
            return;
        }
        Notification n = target.getNotification();
        if ("button".equals(args[0])) {
            // The big custom view is preferred over the normal one. The notification must have one
            // of them, and its layout must contain a view with id "button".
            RemoteViews views = n.bigContentView != null ? n.bigContentView : n.contentView;
            // Applying the RemoteViews inflates them into real views under a throwaway parent, so
            // performClick fires the PendingIntent set on the button.
            View shown = views.apply(s.app, new FrameLayout(s.app));
            View button = shown.findViewById(s.app.getResources().getIdentifier("button", "id", s.app.getPackageName()));
            button.performClick();
        } else {
            n.contentIntent.send();
        }
        // This takes the activity start the shadow recorded. A PendingIntent that starts a service
        // or sends a broadcast leaves nothing here, and the ERROR is printed.
        Intent started = shadowOf(s.app).getNextStartedActivity();
        if (started == null) {
            s.emit("ERROR the tap started nothing");
            return;
        }
        s.emit("TAPPED " + args[0] + " of " + target.getId() + ": " + Session.describe(started));
        // The intent goes to MainActivity's controller whatever component it names.
        s.controller.newIntent(started);
    }

    private static NotificationManager manager(Session s) {
        return (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String describe(Session s, StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // The channel's sound is printed when the channel exists, otherwise the notification's own
        // sound.
        NotificationChannel channel = manager(s).getNotificationChannel(n.getChannelId());
        return "NOTIFICATION " + sbn.getId() + " channel=" + n.getChannelId()
                + " sound=" + (channel != null ? channel.getSound() : n.sound)
                + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.contentView != null ? " custom-view" : "");
    }
}
