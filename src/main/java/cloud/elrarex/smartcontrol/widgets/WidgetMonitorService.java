/*
 * Runs as a foreground service that keeps an ongoing notification with device counts and today's
 * energy use, and forwards widget commands and refresh requests as broadcasts to
 * ShellyWidgetProvider. It also holds static maps of the devices each home-screen widget shows.
 * onCreate schedules a repeating alarm whose PendingIntent sends the "updateConsumptionData"
 * action back to this service, builds the notification, and fills widgetDevices and
 * widgetDevicesById from saved widget preferences. onStartCommand puts the service in the
 * foreground and hands each incoming intent to processIntent, which acts on it by its action.
 * Other classes share the static maps through static helpers keyed by lowercase device id, and
 * these helpers write to both maps together.
 */
package cloud.elrarex.smartcontrol.widgets;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.volley.MyVolley;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service for the Shelly widgets.
 * <p>
 * It shows the widget notification, keeps the lists of devices shown by each widget
 * and schedules a repeating alarm (interval from the "widgetUpdateInterval" preference)
 * that refreshes the energy consumption data.
 */
public class WidgetMonitorService extends Service {
    /**
     * Roller status refresh runnables, by widget id
     */
    public static final Map<Integer, ShellyWidgetProvider.RefreshRollerStatusRunnable> rollerRunnableList = new HashMap<>();
    /**
     * Set to true at the start of onCreate and back to false in onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Set to true after the first onStartCommand and never reset in this class; processIntent
     * reads it to drop intents flagged ONLY_IF_NOT_RUNNING once the service has started.
     */
    public static boolean isStarted = false;

    /**
     * Holds a list of devices added for a widgetId.
     * Can be Single Device or a Group of Devices.
     * For SCENES we have no list of devices
     */
    public static final Map<Integer, Map<String, ShellyDevice>> widgetDevices = new HashMap<>();
    /**
     * Holds list of devices - without widget as a key for the map.
     */
    public static final Map<String, ShellyDevice> widgetDevicesById = new HashMap<>();

    /**
     * Returned from every onBind; LocalBinder declares no members, so a bound client gets no
     * handle to this service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Used to schedule the repeating alarm
     */
    private AlarmManager alarmManager;
    /**
     * We'll schedule the alarm via the alarmManager at onCreate()
     */
    private PendingIntent alarmPendingIntent;

    /**
     * A notification that is SHOWN for widgets needs
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The same id is used by startForeground and by every notify call, so each text update
     * replaces the one ongoing notification instead of adding another.
     */
    private int notificationID = 667;
    /**
     * Stops a second consumption request while one is in flight; both the success and the error
     * callback clear it.
     */
    private boolean isConsumptionRequesting = false;

    @Override
    public void onCreate() {
        isRunning = true;
        // Set the recurring timed action
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm intent targets this service itself, so each alarm arrives in onStartCommand
        // and is routed by processIntent to updateConsumptionData.
        final Intent updateConsumptionIntent = new Intent(getApplicationContext(), WidgetMonitorService.class);
        updateConsumptionIntent.setAction("updateConsumptionData");
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, which
        // is why cancel(alarmPendingIntent) in onDestroy and "rearmAlarm" removes the scheduled
        // alarm.
        alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 0, updateConsumptionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        DeviceDataTranslator.init(getApplicationContext());
        // Must come after the two assignments above, because setTheAlarm schedules through
        // alarmManager with alarmPendingIntent.
        setTheAlarm();
        Utils.logData("onCreate(), alarm set");

        final String CHANNEL_ID = "shelly_service";
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is made silent, without lights, vibration or badge, and hidden on the
            // lock screen, so the ongoing notification does not disturb the user.
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.widget_service_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationMgr.createNotificationChannel(channel);
        }
        // The subtext uses the plural unless the count is exactly 1, so 0 gives "0 devices". The
        // online count is taken from the user's stored device statuses.
        final int numDevices = Preferences.PerUserPreferences.getDevicesFromDeviceList().size();
        // The title uses the singular only for exactly one device: 1 gives "1 device online", 3
        // gives "3 devices online".
        final int availableDevices = onlineDeviceCount();

        // The builder is kept in a field because onStartCommand and setNotificationText rebuild
        // the notification from it, so later text changes persist across rebuilds.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.small_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_new))
                .setSubText(numDevices + " device" + (numDevices != 1 ? "s" : ""))
                .setContentTitle(availableDevices + " device" + (availableDevices == 1 ? "" : "s") + " online")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setDefaults(0)
                .setSound(null)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setAutoCancel(false);
        // Adds the Exit and Widget settings buttons; that method clears old actions first, so it
        // can run again without duplicating them.
        setNotificationActions();
        notificationBuilder.setCategory("service");

        final Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        // show the notification only if there are widgets or it should always be shown
        if (Utils.getWidgetCount(getApplicationContext()) > 0 || Preferences.getBoolean(getApplicationContext(), "alwaysShowNotification", false)) {
            // The notification is posted here only under this condition, and the first consumption
            // fetch happens only here; otherwise the first fetch waits for the alarm or an
            // explicit intent, though onStartCommand still calls startForeground with this
            // builder.
            doShowNotification(notificationID, notificationBuilder.build());
            updateConsumptionData();
        }

        // let's fill in the widget devices
        for (final int widgetId : Utils.getWidgetIDs(getApplicationContext())) {
            // The static maps outlive a single service instance within the process, so an existing
            // map for the widget is reused and extended rather than replaced.
            Map<String, ShellyDevice> devices = widgetDevices.get(widgetId);
            if (devices == null) {
                devices = new HashMap<>();
            }
            // Each widget's kind, group kind and single device id are read from preferences keyed
            // by "WIDGET_" plus the widget id.
            final String type = Preferences.getString(getApplicationContext(), "WIDGET_" + widgetId + "_TYPE");
            final String groupType = Preferences.getString(getApplicationContext(), "WIDGET_" + widgetId + "_GROUP_TYPE");
            final String deviceId = Preferences.getString(getApplicationContext(), "WIDGET_" + widgetId);
            switch (type) {
                case "group":
                    final JSONArray groupDevices = Preferences.getJSONArray(getApplicationContext(), "WIDGET_" + widgetId + "_GROUP_DEVICES");
                    for (int i = 0; i < groupDevices.length(); i++) {
                        // Every id in the stored group array is loaded with the group's type and
                        // added to the widget's map and to the global map under its lowercase id.
                        final ShellyDevice device = Preferences.getSavedShellyDevice(getApplicationContext(), groupDevices.optString(i), groupType);
                        devices.put(device.getId().toLowerCase(), device);
                        widgetDevicesById.put(device.getId().toLowerCase(), device);
                        Utils.logData("Device " + device.getId() + " added to a " + groupType + " group ");
                    }
                    break;
                // The continue skips the widgetDevices.put below, so a scene widget gets no entry
                // and hasWidgetDevices returns false for it.
                case "scene":
                    // no devices for scenes!
                    continue;
                default:
                    // A single device carries its widget id; a dummy device is left out of both
                    // maps, but the widget still receives its (possibly empty) map below.
                    final ShellyDevice device = Preferences.getSavedShellyDevice(getApplicationContext(), deviceId, type).setWidgetID(widgetId);
                    if (!device.isDummy()) {
                        devices.put(device.getId().toLowerCase(), device);
                        widgetDevicesById.put(device.getId().toLowerCase(), device);
                        Utils.logData("Device " + device.getId() + " added to widget device list");
                    } else {
                        Utils.logData("Widget " + widgetId + " has no device (yet)");
                    }
                    break;
            }
            widgetDevices.put(widgetId, devices);
        }

        Utils.logData("onCreate()'d");
        super.onCreate();
    }

    /** The devices online in the user's stored device statuses. */
    static int onlineDeviceCount() {
        // Keys of this stored object are device ids and values are status objects; each is wrapped
        // in a ShellyDevice only to ask isOnline, and an empty object gives 0.
        final JSONObject devicesWithStatus = Preferences.PerUserPreferences.getJSONObject("devicesWithStatus");
        int onlineDevices = 0;
        for (Iterator<String> ids = devicesWithStatus.keys(); ids.hasNext(); ) {
            if (new ShellyDevice(devicesWithStatus.optJSONObject(ids.next())).isOnline()) onlineDevices++;
        }
        return onlineDevices;
    }

    private void setNotificationActions() {
        // Clears existing actions so repeated calls leave exactly the two buttons added below.
        notificationBuilder.clearActions();

        // add exit button
        final Intent exitAppIntent = new Intent(getApplicationContext(), ShellyWidgetProvider.class);
        exitAppIntent.setAction("EXIT_APP_NOW");
        // The Exit button sends an "EXIT_APP_NOW" broadcast to ShellyWidgetProvider rather than to
        // this service.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, exitAppIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(0, getString(R.string.exit).toUpperCase(), pendingIntent);

        // add settings button
        final Intent showSettingsIntent = new Intent(getApplicationContext(), WidgetSettingsActivity.class);
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, showSettingsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(0, getString(R.string.widget_settings).toUpperCase(), pendingIntent);
    }

    public static boolean containsDeviceAsWidget(final String deviceId) {
        // Lowercasing matches the way every key is stored, so "AbC1" and "abc1" are the same
        // device.
        return widgetDevicesById.containsKey(deviceId.toLowerCase());
    }

    /**
     * Updates the global list of widget devices for a widget
     *
     * @param widgetId id
     * @param device   device
     */
    public static void updateWidgetDevice(int widgetId, ShellyDevice device) {
        // Creates the widget's map when it has none yet; a device already present under the same
        // lowercase id is replaced.
        Map<String, ShellyDevice> devices = widgetDevices.get(widgetId);
        if (devices == null) {
            devices = new HashMap<>();
        }
        devices.put(device.getId().toLowerCase(), device);
        widgetDevicesById.put(device.getId().toLowerCase(), device);
        widgetDevices.put(widgetId, devices);
    }

    /**
     * Update all of the widget devices with the new device status
     *
     * @param device device with the new status
     */
    public static void updateWidgetDevice(ShellyDevice device) {
        // The global map is updated unconditionally, but a widget's map only when it already lists
        // the device, so this overload never adds a device to a widget: a device shown by widgets
        // 5 and 9 is replaced in both and nowhere else.
        widgetDevicesById.put(device.getId().toLowerCase(), device);
        for (int widgetId : widgetDevices.keySet()) {
            if (widgetDevices.get(widgetId).containsKey(device.getId().toLowerCase())) {
                widgetDevices.get(widgetId).put(device.getId().toLowerCase(), device);
                Utils.logData("DEVICE " + device.getId().toLowerCase() + " updated for widget " + widgetId + "!!");
            }
        }
    }

    public static Map<String, ShellyDevice> getWidgetDevices(int widgetId) {
        // Returns the stored map itself, so changes by callers affect the shared state; gives null
        // for scene widgets and unknown ids.
        return widgetDevices.get(widgetId);
    }

    /**
     * Checks if there are ShellyDevice objects, set as devices of the widget device list.
     *
     * @param widgetId id
     * @return true / false
     */
    public static boolean hasWidgetDevices(int widgetId) {
        // False both when the widget has no entry, as for scenes, and when its map is empty, as
        // for a single-device widget whose device was a dummy.
        return widgetDevices.get(widgetId) != null && widgetDevices.get(widgetId).size() > 0;
    }

    /**
     * Return the first element in the widgets device list
     *
     * @param widgetId id
     * @return ShellyDevice object
     */
    public static ShellyDevice getFirstWidgetDevice(int widgetId) {
        // Returns whichever device HashMap iteration yields first, an unspecified order; for a
        // single-device widget that is its only device.
        if (widgetDevices.get(widgetId) != null) {
            Iterator<ShellyDevice> iterator = widgetDevices.get(widgetId).values().iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    /**
     * Set the repeating alarm that updates the consumption data.
     * The interval (in seconds) comes from the "widgetUpdateInterval" preference, at least 15 minutes.
     */
    private void setTheAlarm() {
        // The preference holds seconds: the default "21600" gives 21,600,000 ms (6 hours), while
        // "60" gives 60,000 ms and is raised to the 15-minute floor of 900,000 ms.
        long interval = Long.parseLong(Preferences.getString(getApplicationContext(), "widgetUpdateInterval", "21600")) * 1000L;
        if (interval < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
            interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        }

        // The first alarm fires one interval from now and then repeats; with RTC the alarm does
        // not wake a sleeping device and is delivered when it next wakes.
        Utils.logData("Setting the alarm for " + interval + "ms...");

        // Set the alarm here.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, alarmPendingIntent);
    }

    @Override
    public void onDestroy() {
        Utils.logData("onDestroy()");

        // properly cancel the recurring alarms/(s)
        if (alarmManager != null && alarmPendingIntent != null) {
            // Without this cancel the repeating PendingIntent would keep starting this service
            // after it was destroyed.
            alarmManager.cancel(alarmPendingIntent);
        }
        isRunning = false;

        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Posts the current builder state as the foreground notification on each start request,
        // including restarts after a sticky kill with a null intent.
        startForeground(notificationID, notificationBuilder.build());

        // (re-)apply the intent if it was given
        if (intent != null) {
            Utils.logData("WidgetMonitorService::onStartCommand intent[action] = " + intent.getAction());
            Utils.logIntentExtras(intent, "WidgetMonitorService::onStartCommand");
            // Runs before isStarted is set, so the first intent flagged ONLY_IF_NOT_RUNNING is
            // processed and any later flagged intent is dropped.
            processIntent(intent);
        }

        isStarted = true;

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Utils.logData("Binding on intent " + intent);
        Utils.logIntentExtras(intent, "WidgetMonitorService::onBind");
        return mBinder;
    }

    /**
     * Updates the consumption data
     */
    private void updateConsumptionData() {
        // With the preference off (default false here) the notification text is cleared with ""
        // and the widgets are refreshed without any network request.
        if (!Preferences.getBoolean(getApplicationContext(), "showEnergyConsumption", false)) {
            // hide consumption text!!! (the widgets are still refreshed)
            setNotificationText(null, "", null);
            askToUpdateWidgets(Utils.getWidgetIDs(getApplicationContext()));
            return;
        }
        if (isConsumptionRequesting) {
            Utils.logData("Not sending a second consumption request!");
            return;
        }
        isConsumptionRequesting = true;
        // Asks the per-user API for today's overall relay consumption; the response is handled
        // asynchronously in the two callbacks below.
        final String overallConsumptionURL = Preferences.PerUserPreferences.getString("userApiUrl") + "/statistics/relay/overall_consumption?date_range=day";

        Utils.logData(overallConsumptionURL); // no params

        // UPDATE WIDGET VIEWS
        MyVolley.sendRequest(getApplicationContext(), Request.Method.GET, overallConsumptionURL, new HashMap<>(),
                response -> {
                    // the request hands over the answer's "data" object itself
                    final JSONObject data = response.has("history") ? response : null;
                    // A response without "history" leaves the notification unchanged, but the
                    // request flag is still cleared and the widgets are still refreshed.
                    if (data != null) {
                        float consumption = 0.0f;
                        final JSONArray history = data.optJSONArray("history");
                        if (history != null && history.length() > 0) {
                            // Today's date in pattern "yyyy-MM-dd" is split into year, month and
                            // day and compared part by part with the date portion of each entry's
                            // "datetime", taken before the first space; only today's entries are
                            // summed.
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            final String[] currentDay = sdf.format(new Date()).split("-");
                            for (int i = 0; i < history.length(); i++) {
                                final JSONObject hour = history.optJSONObject(i);
                                final String[] histDate = hour.optString("datetime").split(" ")[0].split("-");

                                // skip old dates
                                if (!currentDay[0].equals(histDate[0]) || !currentDay[1].equals(histDate[1]) || !currentDay[2].equals(histDate[2]))
                                    continue;

                                // calculate values
                                consumption += hour.optDouble("consumption");
                            }
                        }

                        // Each step divides by 1000 only while the value is strictly above 1000:
                        // 2,500,000 Wh becomes 2500 k and then 2.5 M, while exactly 1000 stays
                        // 1000 Wh.
                        String unitText = "";
                        if (consumption > 1000.0f) {
                            consumption /= 1000.0f;
                            unitText = "k";
                        }
                        if (consumption > 1000.0f) {
                            consumption /= 1000.0f;
                            unitText = "M";
                        }
                        if (consumption > 1000.0f) {
                            consumption /= 1000.0f;
                            unitText = "G";
                        }

                        Utils.logData("Overall consumption: " + consumption + " " + unitText + "Wh");

                        Preferences.put(getApplicationContext(), "lastPowerUsage", consumption);
                        Preferences.put(getApplicationContext(), "lastPowerUsageUnits", "Wh");

                        // Rounds up to two decimals: 2.501 becomes 251 after scaling and ceil,
                        // then 2.51.
                        final double roundedConsumption = Math.ceil(consumption * 100.0f) / 100.0d;
                        final String energyConsumption = getApplicationContext().getString(R.string.widget_energy_consumption__today_val, roundedConsumption, unitText + "Wh");
                        setNotificationText(null, energyConsumption, null);
                    }
                    // The flag is cleared before the widget refresh so a later alarm or intent can
                    // start a new request.
                    isConsumptionRequesting = false;
                    askToUpdateWidgets(Utils.getWidgetIDs(getApplicationContext()));
                },
                error -> {
                    Utils.logData("Error getting consumption: " + error);
                    isConsumptionRequesting = false;
                    askToUpdateWidgets(Utils.getWidgetIDs(getApplicationContext()));
                }
            , true);
    }

    /**
     * Update the notification text
     *
     * @param title   title, or null to keep it
     * @param text    text, or null to keep it
     * @param subText sub text, or null to keep it
     */
    private void setNotificationText(String title, String text, String subText) {
        // Null keeps a field while "" clears it; when all three are null nothing is rebuilt or
        // posted.
        if (text != null || title != null || subText != null) {
            if (subText != null) {
                notificationBuilder.setSubText(subText);
            }
            if (title != null) {
                notificationBuilder.setContentTitle(title);
            }
            if (text != null) {
                notificationBuilder.setContentText(text);
            }
            // Stamps the notification with the update time so it shows when the text last changed.
            notificationBuilder.setWhen(System.currentTimeMillis());
            final Notification notification = notificationBuilder.build();
            // Keeps the rebuilt notification from sounding or vibrating again on each update.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            doShowNotification(notificationID, notification);
        }
    }

    private void askToUpdateWidgets(final int[] appWidgetIds) {
        // An empty id array sends no broadcast at all.
        if (appWidgetIds.length > 0) {
            final Intent updateIntent = new Intent(this, ShellyWidgetProvider.class);
            updateIntent.setAction("cloud.elrarex.action.FORCE_UPDATE_WIDGETS");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(updateIntent);
        }
    }

    /**
     * Process the given Intent
     *
     * @param intent intent
     */
    private void processIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        // Lets callers start the service only when it has not been started yet, without repeating
        // the action on an already running instance.
        if (intent.getBooleanExtra("cloud.elrarex.extra.ONLY_IF_NOT_RUNNING", false)) {
            // go on only if not started yet
            if (isStarted) {
                return;
            }
        }

        if (intent.getAction() != null) {
            // Forwards the widget ids from the standard update intent to ShellyWidgetProvider as a
            // forced update.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                // update data for appWidgetIds from Intent Extras
                final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                Utils.logData("processIntent - updating " + appWidgetIds.length + " widget" + (appWidgetIds.length != 1 ? "s" : ""));
                askToUpdateWidgets(appWidgetIds);
            } else if (intent.getAction().equals("cloud.elrarex.action.REFRESH_WIDGET_DATA")) {
                // refresh data for one widget appWidgetId from the Intent Extras
                final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                // INVALID_APPWIDGET_ID is 0, so only positive ids are forwarded, and a missing
                // extra sends nothing.
                if (appWidgetId > AppWidgetManager.INVALID_APPWIDGET_ID) {
                    final Intent refreshWidgetIntent = new Intent(this, ShellyWidgetProvider.class);
                    refreshWidgetIntent.setAction("cloud.elrarex.action.REFRESH_WIDGET_DATA");
                    refreshWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                    sendBroadcast(refreshWidgetIntent);
                }
            } else if (intent.getAction().startsWith("cloud.elrarex.action.BTN_ON_OFF_CLICKED")
                    || intent.getAction().startsWith("cloud.elrarex.action.ROLLER_MOVE")
                    || intent.getAction().startsWith("cloud.elrarex.action.BTN_GROUP_CLICKED")
                    || intent.getAction().startsWith("cloud.elrarex.action.BTN_SCENE_CLICKED")
                    || intent.getAction().equals("appLoggedOut")) {
                // Incoming commands! So, redirect them to ShellyWidgetProvider
                final Intent commandDeviceAction = new Intent(this, ShellyWidgetProvider.class);
                // Prefix matching lets actions with suffixes through; copying the action and all
                // extras gives ShellyWidgetProvider the same command unchanged.
                commandDeviceAction.setAction(intent.getAction());
                commandDeviceAction.putExtras(intent);
                sendBroadcast(commandDeviceAction);
            } else if ("updateNotificationCounts".equals(intent.getAction())) {
                // A count of zero keeps the existing title or subtext: on=1 and all=5 give the
                // singular online text and the plural device text, while on=0 leaves the title as
                // it was.
                final int on = intent.getIntExtra("on", 0);
                final int all = intent.getIntExtra("all", 0);
                final String onText = getApplicationContext().getString(on == 1 ? R.string.widget_device_online : R.string.widget_devices_online, on);
                final String allText = getApplicationContext().getString(all == 1 ? R.string.widget_device : R.string.widget_devices, all);
                setNotificationText(on > 0 ? onText : null, null, all > 0 ? allText : null);
            } else if ("updateConsumptionData".equals(intent.getAction())) {
                Utils.logData("Woohoo! We got the ALARM!!! :D Updating power usage data!");
                updateConsumptionData();
            } else if ("stopWidgetMonitor".equals(intent.getAction())) {
                // stopSelf leads to onDestroy, which cancels the repeating alarm.
                Utils.logData("Committing suicide :X");
                stopSelf();
            } else if ("EXIT_APP_NOW".equals(intent.getAction())) {
                // nothing to do here besides logging
                Utils.logData("Ouch! That hurt! :(");
            } else if ("rearmAlarm".equals(intent.getAction())) {
                // cancel and rearm alarm
                alarmManager.cancel(alarmPendingIntent);
                // Cancelling first removes the old schedule so the new interval from the
                // preference takes effect.
                setTheAlarm();
            } else if ("showEnergyConsumption".equals(intent.getAction())) {
                // Here a missing preference counts as true, so the consumption data is fetched
                // when the preference is unset.
                if (!Preferences.getBoolean(getApplicationContext(), "showEnergyConsumption", true)) {
                    // hide consumption text!!!
                    setNotificationText(null, "", null);
                } else {
                    updateConsumptionData();
                }
            } else {
                // ok, we are told to update data for all widgets
                askToUpdateWidgets(Utils.getWidgetIDs(getApplicationContext()));
            }
        }
    }

    /**
     * Show notification taking into account permissions
     *
     * @param id           notification id
     * @param notification notification to show
     */
    private void doShowNotification(final int id, final Notification notification) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 13 the notification is posted only while notifications are enabled for the
        // app; older versions post it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (manager.areNotificationsEnabled()) {
                manager.notify(id, notification);
            }
        } else {
            manager.notify(id, notification);
        }
    }

    /**
     * Has no members; it exists only so onBind can return a non-null binder.
     */
    private static class LocalBinder extends Binder {
    }
}
