/*
 * Plays a home screen for the start command: each "home" line drives Robolectric's
 * AppWidgetManager shadow as the widget host, and the app's widget provider, configurator, monitor
 * service and notification react to it. run splits the line, performs one action and then calls
 * settle. settle runs the main looper and brings up the services and activities the app started,
 * keeping one monitor service controller and the last other activity for later lines. Afterwards
 * every widget's drawn views are printed through describe, which walks the visible view tree. The
 * "meter" line and unknown lines return before settling, and "notification" settles but prints no
 * widgets.
 */
package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.widgets.ShellyWidgetConfigurator;
import cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider;
import cloud.elrarex.smartcontrol.widgets.WidgetMonitorService;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen as the start command plays it (line kind "home"), with Robolectric's AppWidgetManager as the host:
 * <pre>
 * home add ROOM ITEM [WIDTHxHEIGHT]  add a widget: the configurator opens, ROOM then ITEM are tapped (names, '_' for a space)
 * home tap ID VIEW                   tap a view of widget ID (btnOnOff, btnUp, btnDown, btnOn, btnOff, ivRefresh)
 * home refresh                       the monitor's periodic alarm goes off
 * home delete ID                     remove widget ID from the home screen
 * home show [ID]                     print the widgets (or one)
 * home notification [ACTION]         print the monitor's notification, or tap its action (EXIT, WIDGET SETTINGS)
 * home settings KEY=VALUE...        on the open widget settings screen: interval=SECONDS energy|always|room=on|off, then Save
 * home meter WH                      the devices' meters report WH used this hour to the cloud stand-in
 * </pre>
 * Services the app starts (the widget monitor) are run as the system would. Printed: WIDGET id: the views shown.
 */
public class HomeScreen implements Session.LineKind {
    /**
     * The one running WidgetMonitorService. settle creates it on its first start intent and sets
     * it back to null once it is stopped or stops itself, so a later start intent builds a fresh
     * one.
     */
    private ServiceController<WidgetMonitorService> monitor;
    /**
     * Set by settle to each activity the app starts other than the session's main activity. The
     * "settings" line types into it, so the widget settings screen must have been started by an
     * earlier line.
     */
    public Activity lastActivity;

    @Override
    public void run(Session s, String rest) throws Exception {
        // Splits on whitespace, which is why names given to "add" use '_' for a space: a real
        // space would split the name into two words.
        String[] w = rest.trim().split("\\s+");
        AppWidgetManager manager = AppWidgetManager.getInstance(s.app);
        ShadowAppWidgetManager host = shadowOf(manager);
        switch (w[0]) {
            case "add": {
                // The host makes a new widget id. An optional size such as "250x110" sets both min
                // and max width to 250 and both min and max height to 110.
                int id = host.createWidget(ShellyWidgetProvider.class, R.layout.widget_placeholder);
                if (w.length > 3) {
                    String[] size = w[3].split("x");
                    Bundle options = new Bundle();
                    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(size[0]));
                    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Integer.parseInt(size[0]));
                    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, Integer.parseInt(size[1]));
                    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Integer.parseInt(size[1]));
                    manager.updateAppWidgetOptions(id, options);
                }
                s.emit("HOME widget " + id + " added, configuring");
                // The configurator is built with the configure intent carrying the new id, as a
                // launcher would open it.
                ActivityController<ShellyWidgetConfigurator> configurator = Robolectric.buildActivity(ShellyWidgetConfigurator.class,
                        new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
                settle(s);
                // The device list is tapped only when the room was found, and only after the room
                // tap has settled.
                if (tapItem(s, configurator.get().findViewById(R.id.roomList), w[1])) {
                    settle(s);
                    tapItem(s, configurator.get().findViewById(R.id.deviceList), w[2]);
                }
                settle(s);
                // Printed before the configurator is torn down, so its result code is the one it
                // set while running.
                s.emit("HOME configurator result " + shadowOf(configurator.get()).getResultCode());
                configurator.pause().stop().destroy();
                break;
            }
            case "tap": {
                int id = Integer.parseInt(w[1]);
                // The view id is looked up by its resource name in the app's package, so
                // "btnOnOff" finds R.id.btnOnOff inside the widget's drawn view.
                View v = host.getViewFor(id).findViewById(s.app.getResources().getIdentifier(w[2], "id", s.app.getPackageName()));
                s.emit("HOME tap " + w[2] + " of widget " + id);
                v.performClick();
                break;
            }
            case "refresh": {
                ShadowAlarmManager alarms = shadowOf(s.app.getSystemService(android.app.AlarmManager.class));
                // Only the earliest scheduled alarm goes off, once per line.
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                if (alarm == null) s.emit("HOME no alarm set");
                else alarms.fireAlarm(alarm);
                break;
            }
            case "delete": {
                int id = Integer.parseInt(w[1]);
                // the widget's pending redraws (refresh animation) run while it is still on the home screen:
                // Robolectric's manager fails on an update of a removed id, where the system ignores it
                s.clock(5);
                // The id is removed from the shadow's private widgetInfos map by reflection so
                // getAppWidgetIds no longer lists it. The deleted broadcast then tells the
                // provider, as the launcher would.
                ReflectionHelpers.<Map<Integer, ?>>getField(host, "widgetInfos").remove(id);
                s.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(s.app, ShellyWidgetProvider.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
                s.emit("HOME widget " + id + " deleted");
                break;
            }
            // Does nothing itself: the widget printing after the switch filters on w[1] for this
            // line.
            case "show":
                break;
            case "settings": {
                Activity a = lastActivity;
                for (int i = 1; i < w.length; i++) {
                    // Each word is split at its first '=': "interval=30" gives key "interval" and
                    // value "30". Any key other than interval, energy or always sets the room-name
                    // checkbox.
                    String k = w[i].substring(0, w[i].indexOf('=')), v = w[i].substring(w[i].indexOf('=') + 1);
                    if (k.equals("interval")) ((TextView) a.findViewById(R.id.etUpdateInterval)).setText(v);
                    else ((android.widget.CheckBox) a.findViewById(k.equals("energy") ? R.id.cbShowEnergyConsumption
                            : k.equals("always") ? R.id.cbAlwaysShowNotification : R.id.cbShowRoomName)).setChecked(v.equals("on"));
                }
                s.emit("HOME settings saved");
                a.findViewById(R.id.btnSave).performClick();
                break;
            }
            case "meter":
                // The key is the current hour in the root locale with minutes and seconds zeroed,
                // so 14:37 gives a key ending in "14:00:00". The line returns without settling or
                // printing widgets.
                s.cloud.consumption.put(new java.text.SimpleDateFormat("yyyy-MM-dd HH:00:00", java.util.Locale.ROOT).format(new java.util.Date()), Double.parseDouble(w[1]));
                return;
            case "notification": {
                NotificationManager nm = s.app.getSystemService(NotificationManager.class);
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    // With no action named, each notification prints its title, text and subtext.
                    if (w.length == 1) {
                        s.emit("NOTIFICATION " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                                + " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
                        continue;
                    }
                    for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                        if (a.title.toString().equalsIgnoreCase(rest.trim().substring(w[0].length()).trim())) {
                            s.emit("HOME notification action " + a.title);
                            a.actionIntent.send();
                        }
                }
                break;
            }
            default:
                s.emit("ERROR home: add, tap, refresh, delete, show, notification, settings, meter");
                return;
        }
        settle(s);
        if (w[0].equals("notification")) return;
        // A "show ID" line prints only that widget. Every other line prints all widgets of the
        // provider.
        for (int id : manager.getAppWidgetIds(new android.content.ComponentName(s.app, ShellyWidgetProvider.class)))
            if (w.length < 2 || !w[0].equals("show") || w[1].equals(String.valueOf(id))) s.emit("WIDGET " + id + ": " + describe(host.getViewFor(id)));
    }

    /** Runs the main looper and the services and activities the app started, until all is quiet. */
    private void settle(Session s) throws Exception {
        s.settle();
        // Repeats while a pass found any started or stopped service or started activity, because
        // handling one can start another, and each round settles the looper again.
        for (boolean again = true; again; ) {
            again = false;
            Intent started;
            while ((started = shadowOf(s.app).getNextStartedService()) != null) {
                again = true;
                // Start intents for other services are drained from the queue and ignored.
                if (!WidgetMonitorService.class.getName().equals(started.getComponent().getClassName())) continue;
                s.emit("SERVICE started " + Session.describe(started));
                // The controller is created once. Each start intent is delivered through
                // startCommand with flags 0 and start id 1.
                if (monitor == null) monitor = Robolectric.buildService(WidgetMonitorService.class, started).create();
                monitor.withIntent(started).startCommand(0, 1);
            }
            Intent stopped;
            while ((stopped = shadowOf(s.app).getNextStoppedService()) != null) {
                again = true;
                if (monitor != null && WidgetMonitorService.class.getName().equals(stopped.getComponent().getClassName())) {
                    s.emit("SERVICE stopped " + stopped.getComponent().getShortClassName());
                    monitor.destroy();
                    monitor = null;
                }
            }
            Intent activity;
            while ((activity = shadowOf(s.app).getNextStartedActivity()) != null) {
                again = true;
                s.emit("ACTIVITY started " + Session.describe(activity));
                Class<?> cls = Class.forName(activity.getComponent().getClassName());
                // An intent for the session's own main activity class builds nothing, so
                // lastActivity keeps the previous screen.
                if (cls != s.controller.get().getClass()) lastActivity = Robolectric.buildActivity(cls.asSubclass(Activity.class), activity).setup().get();
            }
            // Catches a monitor that called stopSelf, which leaves no intent in the
            // stopped-service queue.
            if (monitor != null && shadowOf(monitor.get()).isStoppedBySelf()) {
                monitor.destroy();
                monitor = null;
            }
            if (again) s.settle();
        }
    }

    /** Taps the list item of that name ('_' for a space). */
    private static boolean tapItem(Session s, RecyclerView list, String nameOrId) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            list.scrollToPosition(i);
            // Exact 1080x1920 measure and layout after scrolling give the row at position i a view
            // holder. Without the layout pass, findViewHolderForAdapterPosition returns null and
            // the row is skipped.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            TextView name = holder.itemView.findViewById(R.id.tName);
            // Compared ignoring case after '_' becomes a space, so "living_room" matches "Living
            // Room". Only the first match is tapped.
            if (name.getText().toString().equalsIgnoreCase(nameOrId.replace('_', ' '))) {
                s.emit("HOME tap " + name.getText());
                holder.itemView.performClick();
                return true;
            }
        }
        s.emit("ERROR home: no " + nameOrId + " in the list");
        return false;
    }

    /** The views a person sees: texts, and the drawable shown by each image with an id. */
    static String describe(View v) {
        // A widget the host has not drawn yet prints as "(not drawn)".
        if (v == null) return "(not drawn)";
        StringBuilder sb = new StringBuilder();
        describe(v, sb);
        return sb.toString().trim();
    }

    private static void describe(View v, StringBuilder sb) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView && !((TextView) v).getText().toString().isEmpty())
            sb.append(name).append("=\"").append(((TextView) v).getText()).append("\" ");
        else if (v instanceof ImageView && name != null && ((ImageView) v).getDrawable() != null) {
            Drawable d = ((ImageView) v).getDrawable();
            // The shadow reports the resource the drawable was made from. A value of 0 prints
            // "image" instead of an entry name.
            int res = shadowOf(d).getCreatedFromResId();
            sb.append(name).append('=').append(res > 0 ? v.getResources().getResourceEntryName(res) : "image").append(' ');
        } else if (v instanceof android.widget.ProgressBar && name != null) sb.append(name).append("=busy ");
        // Children are visited in order, so the text reads the way the layout nests its views.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
    }
}
