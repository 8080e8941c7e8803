/*
 * Drives the app's home-screen widgets. For each widget it picks a layout from the device, type
 * and size stored under WIDGET_<id> preference keys, fills it from cached device status, and turns
 * widget taps into device, group, scene and roller commands. Refreshes start in onUpdate,
 * onAppWidgetOptionsChanged or a refresh broadcast; getBulkUpdateItems collects the device IDs,
 * updateDeviceAndWidgetStatuses fetches and stores bulk status, and an UpdateStatusListener then
 * redraws each widget through updateWidgetStatus. Taps come back as broadcasts built by the
 * PendingIntent helpers and are dispatched in onReceive. Shared state is the preference store, the
 * ShellyApplication updating flag and timestamp, and the groupButtons/groupActions pair that
 * getWidgetView sets before updateWidgetStatus reads it. An expired token triggers
 * requestNewToken, a two-step login whose callback replays the interrupted work.
 */
package cloud.elrarex.smartcontrol.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.CrashlyticsHelper;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;
import cloud.elrarex.smartcontrol.volley.ApiProxy;
import cloud.elrarex.applibrary.volley.MyVolley;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellyWidgetProvider extends AppWidgetProvider {
    /**
     * Handler bound to the looper of the thread that creates the provider. It delays the refresh
     * of member widgets after a group command by 1 s and replays a failed roller command after 1
     * s.
     */
    private final Handler mHandler = new Handler();
    /**
     * Parallel arrays: groupButtons[i] is a view ID and groupActions[i] the broadcast action for
     * it, optionally with a "-suffix" that widgetRelayButtonClickPendingIntent splits off into the
     * WIDGET_ACTION extra. getWidgetView fills both for scene widgets and for roller, relay and
     * light groups. Otherwise they keep whatever was last assigned on this instance, starting
     * empty.
     */
    private String[] groupActions = new String[]{};
    private int[] groupButtons = new int[]{};

    /**
     * Only logs. The preference cleanup for a deleted widget happens in onReceive's
     * ACTION_APPWIDGET_DELETED case, which runs after super.onReceive has called this method.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Utils.logData("onDeleted :(");
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Only logs the old-to-new ID mapping. Stored WIDGET_<id> keys are not moved to the new IDs
     * here.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Utils.logData("onRestored: " + Arrays.toString(oldWidgetIds) + ", " + Arrays.toString(newWidgetIds));
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Called when the last widget of this provider is removed. It only logs; the key cleanup is
     * done in onReceive.
     */
    @Override
    public void onDisabled(Context context) {
        Utils.logData("onDisabled()");
        super.onDisabled(context);
    }

    /**
     * Runs when the first widget of this provider is placed. It copies the stored username into
     * Utils before delegating.
     */
    @Override
    public void onEnabled(Context context) {
        Utils.logData("Enabled! Widget count: " + Utils.getWidgetCount(context));
        Utils.setUsername(Preferences.getString(context, "username"));
        super.onEnabled(context);
    }

    /**
     * System refresh of the given widgets. After the ghost check it makes sure the monitor service
     * runs, asks for a new token if the stored one is marked expired, and then starts a bulk
     * status fetch whose listener redraws the widgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // An empty per-user username means there is no user to fetch status for, so nothing is
        // drawn or requested.
        if (Preferences.PerUserPreferences.getString("username", "").isEmpty()) {
            // This is a 'ghost' widget. No username specified.
            // Somehow the widget has been added to a home screen, while
            // the app has no username/userdata
            Utils.logData("Widget but no username. What??!");
            return;
        }
        Utils.logData("! Widget(s) updated: " + Arrays.toString(appWidgetIds) + " !!!!!!!!!!!!!!!!!!!!!!");
        // Starts the monitor service in the foreground with the ONLY_IF_NOT_RUNNING extra set to
        // true. This happens on every call that gets past the username check.
        context.startForegroundService(new Intent(context, WidgetMonitorService.class)
                .putExtra("cloud.elrarex.extra.ONLY_IF_NOT_RUNNING", true));

        // Any tokenExpired value other than "no" counts as expired: switchGroupOnOff stores "true"
        // and moveRoller stores "yes". The renewal callback reruns this whole onUpdate with the
        // same IDs. Execution here still continues into the bulk refresh below.
        if (!Preferences.PerUserPreferences.getString("tokenExpired", "no").equals("no")) {
            Utils.logData("TOKEN EXPIRED. STOPPING UPDATE!!");
            // Try to get a new token
            requestNewToken(context, () -> onUpdate(context, appWidgetManager, appWidgetIds));
        }

        // Device IDs behind the widgets, with groups expanded and scenes skipped. An empty set, or
        // no network, leaves the widgets as they are.
        Set<String> deviceIDs = getBulkUpdateItems(context, appWidgetIds);

        if (!deviceIDs.isEmpty() && Utils.isConnectedToAnyNetwork(context)) {
            // Show the widget update animation
            for (int appWidgetId : appWidgetIds) {
                // Shows each widget's progress indicator. updateRefreshView hides it again after 4
                // s even if the fetch is still pending.
                updateRefreshView(context, appWidgetId, true);
            }

            // The listener flags are false, false: the global updating flag is left untouched, and
            // a failed fetch only stops the spinners without redrawing.
            updateDeviceAndWidgetStatuses(context, deviceIDs, appWidgetIds,
                    new UpdateStatusListener(context, appWidgetIds, false, false));
        }
    }

    // Return true if the widget is at least as wide as high
    private boolean widgetIsLandscape(Point size) {
        // Example: 250x110 gives true, 110x250 gives false, and a square 110x110 counts as
        // landscape.
        return size.x >= size.y;
    }

    /**
     * Fallback layout used when no device can be resolved.
     */
    private RemoteViews placeHolderView(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_placeholder);
    }

    /**
     * Chooses only the layout resource; no data is bound here. A null shellyDevice is resolved
     * from the widget's stored type: groups and scenes get a bare device carrying just that
     * category, other widgets the cached device with status. The choice keys on
     * "<category>_<isDummy>", so only real devices of the listed categories match directly. As a
     * side effect it sets groupButtons and groupActions, so it must run before updateWidgetStatus
     * wires those buttons.
     */
    private RemoteViews getWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ShellyDevice shellyDevice) {
        Point widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId, null);
        String deviceID = Preferences.getString(context, "WIDGET_" + appWidgetId);
        String widgetType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_TYPE");
        String groupType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_GROUP_TYPE");
        int viewID = R.layout.widget_placeholder;

        if (shellyDevice == null) {
            switch (widgetType) {
                case "group":
                    shellyDevice = new ShellyDevice(null).setCategory("group");
                    break;
                case "scene":
                    shellyDevice = new ShellyDevice(null).setCategory("scene");
                    break;
                default:
                    shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(deviceID);
                    break;
            }
        }

        // Still null only when a device-type widget has no cached device.
        if (shellyDevice == null) {
            return placeHolderView(context);
        }

        Utils.logData("+++++++ Device " + deviceID + "'s widget (" + appWidgetId + ") size is " + widgetSize.x + "x" + widgetSize.y + " +++++++");
        // Example: a real relay gives "relay_false" and takes widget_plug, while a dummy relay
        // gives "relay_true" and goes on to the widget-type switch.
        String firstSwitch = shellyDevice.getCategory() + "_" + shellyDevice.isDummy();
        Utils.logData("+++++++ First switch is " + firstSwitch + " +++++++");
        switch (firstSwitch) {
            case "sensor_false":
                viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_sensor_landscape : R.layout.widget_sensor_portrait;
                break;

            case "emeter_false":
                viewID = R.layout.widget_emeter;
                break;

            case "relay_false":
            case "light_false":
                viewID = R.layout.widget_plug;
                break;

            case "thermostat_false":
                viewID = (widgetIsLandscape(widgetSize) ? R.layout.widget_thermostat_landscape : R.layout.widget_thermostat_portrait);
                break;

            case "roller_false":
                viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_roller_landscape : R.layout.widget_roller_portrait;
                break;

            // Fallback on the stored widget type. This is also the only path for scene and group
            // widgets, whose categories are not listed above.
            default:
                Utils.logData("NO CATEGORY FOR DEVICE " + deviceID + " of type " + widgetType + " !!!!!!!!!!!!!!!!!!!!!");
                switch (widgetType) {
                    case "sensor":
                        viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_sensor_landscape : R.layout.widget_sensor_portrait;
                        break;
                    case "roller":
                        viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_roller_landscape : R.layout.widget_roller_portrait;
                        break;
                    case "emeter":
                        viewID = R.layout.widget_emeter;
                        break;
                    case "relay":
                    case "light":
                        viewID = R.layout.widget_plug;
                        break;
                    case "scene":
                        // A scene widget reuses the plug layout; its single button sends
                        // BTN_SCENE_CLICKED.
                        groupButtons = new int[]{R.id.btnOnOff};
                        groupActions = new String[]{"cloud.elrarex.action.BTN_SCENE_CLICKED"};
                        viewID = R.layout.widget_plug;
                        break;
                    case "group":
                        Utils.logData("+++++++ Widget " + appWidgetId + "'s group type is " + groupType + " +++++++");
                        // The group layout follows the group's device type. Roller groups always
                        // use the landscape roller layout, and relay and light groups get separate
                        // on and off buttons whose action suffix is the command sent.
                        switch (groupType) {
                            case "thermostat":
                                Utils.logData("+++++++ THERMOSTAT GROUP IN DA HOUSE !!!");
                                viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_thermostat_landscape : R.layout.widget_thermostat_portrait;
                                break;
                            case "roller":
                                viewID = R.layout.widget_roller_landscape;
                                groupButtons = new int[]{R.id.btnUp, R.id.btnDown};
                                groupActions = new String[]{"cloud.elrarex.action.BTN_GROUP_CLICKED-open", "cloud.elrarex.action.BTN_GROUP_CLICKED-close"};
                                break;
                            case "relay":
                            case "light":
                                viewID = widgetIsLandscape(widgetSize) ? R.layout.widget_group_on_off_landscape : R.layout.widget_group_on_off_portrait;
                                groupButtons = new int[]{R.id.btnOn, R.id.btnOff};
                                groupActions = new String[]{"cloud.elrarex.action.BTN_GROUP_CLICKED-on", "cloud.elrarex.action.BTN_GROUP_CLICKED-off"};
                                break;
                            default:
                                viewID = R.layout.widget_placeholder;
                                break;
                        }
                        break;
                    default:
                        viewID = R.layout.widget_placeholder;
                        break;
                }
                break;
        }

        return new RemoteViews(context.getPackageName(), viewID);
    }

    /**
     * Redraws one widget from the status cached in preferences and makes no network call of its
     * own. Order of steps: resolve the device, pick the layout, stop if the owning user is logged
     * out, check that a channel device still exists, wire the group buttons, then fill the
     * category views, set the title and refresh tap, and push the views. Each early return pushes
     * its partial view, except the null-device case, which leaves the widget as it was.
     */
    private void updateWidgetStatus(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Point widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId, null);

        Utils.logData("=========================== UPDATING WIDGET " + appWidgetId + " START ===========================");
        String deviceId = Preferences.getString(context, "WIDGET_" + appWidgetId);
        String widgetName = Preferences.getString(context, "WIDGET_" + appWidgetId + "_NAME");
        String widgetType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_TYPE");
        String widgetUser = Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER");
        String groupType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_GROUP_TYPE");

        if (deviceId.startsWith("xb")) {
            // XB device IDs are used in uppercase
            deviceId = deviceId.toUpperCase();
        }

        ShellyDevice shellyDevice;
        switch (widgetType) {
            case "group":
                shellyDevice = new ShellyDevice(null).setCategory("group");
                break;
            case "scene":
                shellyDevice = new ShellyDevice(null).setCategory("scene");
                break;
            default:
                shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(deviceId);
                break;
        }

        // Null here means a device widget whose cached device is gone, so the widget keeps its
        // previous look.
        if (shellyDevice == null) {
            Utils.logData("-- shellyDevice is null and widget is not a group nor scene...");
            return;
        } else {
            Utils.logData("updateWidgetStatus - Widget " + appWidgetId + "'s device is " + shellyDevice);
        }

        RemoteViews remoteViews = getWidgetView(context, appWidgetManager, appWidgetId, shellyDevice);

        // An empty widgetUser short-circuits, so the login check runs only for widgets that have
        // an owner. Either way the layout is pushed with nothing filled in, carrying the
        // logged-out overlay in the second case.
        if (widgetUser.isEmpty() || !checkIfWidgetUserIsLoggedIn(context, widgetUser, appWidgetId, remoteViews)) {
            // No widget user, or the user is not logged in any more
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            return;
        }

        // Only channel devices (channel above 0) are checked against the device list, using the
        // compound ID and the category. The code calls isDummy on the result directly, so a device
        // missing from the list is expected back as a dummy.
        if (shellyDevice.getChannelFromID() > 0) {
            // Device with channel: check that it is still in the user's device list
            String deviceCompoundID = shellyDevice.getCompoundId();
            ShellyDevice localShellyDevice = Preferences.PerUserPreferences.getDeviceFromDeviceListAnyUser(deviceCompoundID, shellyDevice.getCategory());
            if (localShellyDevice.isDummy()) {
                Utils.logData("-- Device" + deviceId + " not found in user's devices. Marking it as N/A!");
                remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                return;
            } else {
                // A locally discovered IP from the list entry is copied onto the status device; an
                // empty one never overwrites it.
                if (!localShellyDevice.getLocalIp().isEmpty()) {
                    // There is a local IP discovered for the device
                    shellyDevice.setLocalIp(localShellyDevice.getLocalIp());
                }
            }
        }

        // Hidden by default here. The thermostat and group branches and checkIfDeviceIsOnline may
        // show the overlay again below.
        remoteViews.setViewVisibility(R.id.rlNotAvailable, View.GONE); // Default N/A view visibility

        // Set button click events for groups and scenes
        if (groupButtons.length > 0) {
            // Pairs each group button with its action by index. The arrays were set by the
            // getWidgetView call just above on this same instance.
            for (int i = 0; i < groupButtons.length; i++) {
                remoteViews.setOnClickPendingIntent(groupButtons[i], widgetRelayButtonClickPendingIntent(context, appWidgetId, groupActions[i]));
            }
        }

        // Real devices show their current name. Dummies, groups and scenes keep the name saved
        // with the widget.
        widgetName = shellyDevice.isDummy() ? widgetName : shellyDevice.getName();

        // Hide the widget-is-being-refreshed-train
        remoteViews.setViewVisibility(R.id.pbRefresh, View.GONE);
        // Hides the spinner and shows the manual refresh icon. The scene and group branches hide
        // the icon again, since they have no status of their own to refresh.
        remoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);

        Utils.logData("+++++++ Widget " + appWidgetId + "'s device category is " + shellyDevice.getCategory() + ", name " + widgetName + " +++++++");

        JSONArray activePowers;
        JSONArray voltages;
        JSONArray powerFactors;
        boolean split;
        boolean noSwitch;
        double power;
        double voltage;
        double powerFactor;
        String unit;

        // Each category fills only the views its layout contains. A category with no case gets
        // only the title and the refresh wiring set after the switch.
        String widgetDeviceCategory = shellyDevice.getCategory();
        switch (widgetDeviceCategory) {
            case "thermostat":
                // Thermostats are shown with the not-supported text over the widget and no
                // buttons.
                remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.buttonsHolder, View.GONE);
                remoteViews.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.label_Thermostats_not_supported));
                break;

            case "roller":
                // Both buttons are first set to idle icons with open and close.
                // fixViewForRollerState then overrides them for a moving roller, so the button in
                // the direction of travel sends stop.
                ShellyDevice.RollerState rollerState = shellyDevice.getRollerState();

                remoteViews.setImageViewResource(R.id.btnUp, R.drawable.uxp_roller_up);
                remoteViews.setImageViewResource(R.id.btnDown, R.drawable.uxp_roller_down);
                remoteViews.setOnClickPendingIntent(R.id.btnDown, widgetRollerMovePendingIntent(context, appWidgetId, "close"));
                remoteViews.setOnClickPendingIntent(R.id.btnUp, widgetRollerMovePendingIntent(context, appWidgetId, "open"));
                fixViewForRollerState(context, appWidgetId, remoteViews, rollerState);
                checkIfDeviceIsOnline(context, shellyDevice, appWidgetId, remoteViews);

                remoteViews.setViewVisibility(R.id.pbRollerWaiting, View.GONE);
                break;

            case "scene":
                Utils.logData("ShellyWidgetProvider - updateWidgetStatus - scene");
                // Scenes and groups have no status of their own. They are marked online and never
                // reach the offline check.
                shellyDevice.setOnline(true);
                remoteViews.setImageViewResource(R.id.btnOnOff, R.drawable.uxp_scene_run);
                remoteViews.setViewVisibility(R.id.ivRefresh, View.GONE);
                break;

            case "group":
                Utils.logData("ShellyWidgetProvider - updateWidgetStatus - group");
                shellyDevice.setOnline(true);
                remoteViews.setViewVisibility(R.id.ivRefresh, View.GONE);
                if (groupType.equals("thermostat")) {
                    remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.buttonsHolder, View.GONE);
                    remoteViews.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.label_Thermostats_not_supported));
                }
                break;

            case "sensor":
                // Up to three icon and text slots are filled in priority order: low battery, gas
                // alarm, gas concentration, motion, then temperature, illuminance, door, tilt,
                // humidity, smoke and moisture. viewPosition is the next free slot. Readings from
                // temperature onward are added only while viewPosition < 3.
                int[] iconViewIDs = new int[]{R.id.ivSensor1, R.id.ivSensor2, R.id.ivSensor3};
                int[] textViewIDs = new int[]{R.id.tvSensor1, R.id.tvSensor2, R.id.tvSensor3};
                int viewPosition = 0;

                // Remove the background of sensor views
                for (int i = 0; i < 3; i++) {
                    // Clears the backgrounds of all three slots; resource ID 0 means no
                    // background.
                    remoteViews.setInt(iconViewIDs[i], "setBackgroundResource", 0);
                    remoteViews.setInt(textViewIDs[i], "setBackgroundResource", 0);
                }

                String mainSensor = shellyDevice.getMainSensor();
                Utils.logData("-- " + shellyDevice.getId() + " main sensor is " + mainSensor + " (" + DeviceDataTranslator.getTranslatedField(shellyDevice, mainSensor) + ")");

                if (shellyDevice.hasBattery()) {
                    int batteryLevel = shellyDevice.getBatteryLevel();
                    Utils.logData("-- Device " + shellyDevice.getId() + " has battery! Level: " + batteryLevel + "%" + ", powered: " + shellyDevice.isPoweredExternally());
                    // The battery slot appears only for a device that is not externally powered
                    // and is at 20% or below. Under 15% it uses the empty icon. Example: 18% shows
                    // battery_025_warn with "18%", and 12% shows battery_000_warn.
                    if (batteryLevel <= 20 && !shellyDevice.isPoweredExternally()) {
                        int resID = batteryLevel < 15 ? R.drawable.battery_000_warn : R.drawable.battery_025_warn;

                        remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                        remoteViews.setImageViewResource(iconViewIDs[viewPosition], resID);
                        remoteViews.setTextViewText(textViewIDs[viewPosition], new StringBuilder(String.format(Locale.ENGLISH, "%d%%", batteryLevel)));
                        viewPosition++;
                    }
                }

                if (shellyDevice.reportsGasAlarm()) {
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);

                    String gasAlarmType = shellyDevice.getGasAlarmStateFromStatus();
                    // Any state other than mild or heavy shows the neutral icon and "---".
                    switch (gasAlarmType) {
                        case "mild":
                            remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.alarm_middle);
                            remoteViews.setTextViewText(textViewIDs[viewPosition], context.getString(R.string.widget_alarm_type_Mild));
                            break;
                        case "heavy":
                            remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.alarm_high);
                            remoteViews.setTextViewText(textViewIDs[viewPosition], context.getString(R.string.widget_alarm_type_Heavy));
                            break;
                        default:
                            remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.alarm_none);
                            remoteViews.setTextViewText(textViewIDs[viewPosition], "---");
                            break;
                    }
                    viewPosition++;
                }

                if (shellyDevice.reportsGasConcentration()) {
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.concentration);
                    // The concentration is formatted with %d, so getGasConcentrationFromStatus has
                    // to yield an integral type; a floating value would make String.format throw.
                    remoteViews.setTextViewText(textViewIDs[viewPosition], String.format(Locale.ENGLISH, "%d ppm", shellyDevice.getGasConcentrationFromStatus()));
                    viewPosition++;
                }

                if (shellyDevice.reportsMotion()) {
                    boolean motionDetected = shellyDevice.isMotionDetected();
                    Utils.logData("-- Device " + shellyDevice.getId() + " reports motion. Detected: " + motionDetected);
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], motionDetected ? R.drawable.motion_yes : R.drawable.motion_no);
                    remoteViews.setTextViewText(textViewIDs[viewPosition],
                            context.getString(motionDetected ? R.string.button_Yes : R.string.button_No));
                    viewPosition++;
                }

                if (shellyDevice.reportsTemperature() && viewPosition < 3) {
                    double temp = shellyDevice.getTemperatureFromStatus();
                    Utils.logData("-- Device " + shellyDevice.getId() + " reports temperature. Value: " + temp);
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.uxp_thermometer);
                    // One decimal in the English locale: 21.46 becomes "21.5°".
                    remoteViews.setTextViewText(textViewIDs[viewPosition], new StringBuilder(String.format(Locale.ENGLISH, "%.01f°", temp)));
                    viewPosition++;
                }

                if (shellyDevice.reportsIlluminance() && viewPosition < 3) {
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.lux);
                    double illuminanceValue = shellyDevice.getIlluminanceValue();
                    Utils.logData("-- Device " + shellyDevice.getId() + " reports LUX. Value: " + illuminanceValue);
                    // Illuminance, tilt and humidity use the device's default locale, unlike
                    // temperature. Illuminance is rounded to whole lux, so 123.6 becomes "124lux".
                    remoteViews.setTextViewText(textViewIDs[viewPosition], new StringBuilder(String.format(Locale.getDefault(), "%.0flux", illuminanceValue)));
                    viewPosition++;
                }

                if (shellyDevice.reportsDoorOpenState() && viewPosition < 3) {
                    Utils.logData("Sensor that looks like a DW: " + shellyDevice.toJsonString());
                    boolean isOpen = shellyDevice.isDoorInOpenState();
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], isOpen ? R.drawable.door_open : R.drawable.door_closed);
                    remoteViews.setTextViewText(textViewIDs[viewPosition], context.getString(isOpen ? R.string.door_Open : R.string.door_Closed));
                    viewPosition++;
                }

                if (shellyDevice.reportsTiltAngle() && viewPosition < 3) {
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.angle);
                    remoteViews.setTextViewText(textViewIDs[viewPosition], new StringBuilder(String.format(Locale.getDefault(), "%.1f%%", shellyDevice.getTiltAngleFromStatus())));
                    viewPosition++;
                }

                if (shellyDevice.reportsHumidity() && viewPosition < 3) {
                    int humidity = shellyDevice.getHumidityFromStatus();
                    Utils.logData("-- Device " + shellyDevice.getId() + " reports humidity. Value: " + humidity);
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.fa_pro_humidity);
                    remoteViews.setTextViewText(textViewIDs[viewPosition], new StringBuilder(String.format(Locale.getDefault(), "%d%%", shellyDevice.getHumidityFromStatus())));
                    viewPosition++;
                }

                if (shellyDevice.reportsSmokeDetection() && viewPosition < 3) {
                    boolean smokeDetected = shellyDevice.isSmokeDetected();
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.smoke);
                    remoteViews.setTextViewText(textViewIDs[viewPosition], context.getString(smokeDetected ? R.string.button_Yes : R.string.button_No));
                    // Smoke here, and moisture below, turn the text red when detected and white
                    // otherwise. The color is resolved with the current theme.
                    remoteViews.setTextColor(textViewIDs[viewPosition], context.getResources().getColor(smokeDetected ? android.R.color.holo_red_dark : R.color.white, context.getTheme()));
                    viewPosition++;
                }

                if (shellyDevice.reportsMoisture() && viewPosition < 3) {
                    boolean moistureDetected = shellyDevice.isMoistureDetected();
                    remoteViews.setViewVisibility(iconViewIDs[viewPosition], View.VISIBLE);
                    remoteViews.setImageViewResource(iconViewIDs[viewPosition], R.drawable.flood);
                    remoteViews.setTextViewText(textViewIDs[viewPosition], context.getString(moistureDetected ? R.string.button_Yes : R.string.button_No));
                    remoteViews.setTextColor(textViewIDs[viewPosition], context.getResources().getColor(moistureDetected ? android.R.color.holo_red_dark : R.color.white, context.getTheme()));
                    viewPosition++;
                }

                Utils.logData("+++++++ viewID for device " + shellyDevice.getId() + " exited at " + viewPosition + " ++++++++");

                // Gotta hide any unused views!
                if (viewPosition < 3) {
                    // Separators sit between slots. With fewer than 3 readings the second
                    // separator is hidden, and with fewer than 2 the first one as well. Example:
                    // viewPosition 2 hides ivSep2 only, and 1 hides both.
                    remoteViews.setViewVisibility(R.id.ivSep2, View.GONE);
                }
                if (viewPosition < 2) {
                    remoteViews.setViewVisibility(R.id.ivSep1, View.GONE);
                }
                // Empties and hides the slots from viewPosition up to index 2, so only filled
                // slots take space.
                for (int i = viewPosition; i < 3; i++) {
                    Utils.logData("+++++++ Hiding sensor views at position " + i + " +++++++");
                    remoteViews.setImageViewResource(iconViewIDs[i], 0);
                    remoteViews.setTextViewText(textViewIDs[i], "");
                    remoteViews.setViewVisibility(iconViewIDs[i], View.GONE);
                    remoteViews.setViewVisibility(textViewIDs[i], View.GONE);
                }

                break;

            case "emeter":
                // Per-phase arrays. A split device shows only the phase at its channel; other
                // devices total all phases.
                activePowers = shellyDevice.getAllPhasesActivePower();
                voltages = shellyDevice.getAllPhasesVoltage();
                powerFactors = shellyDevice.getAllPhasesPowerFactor();
                split = shellyDevice.isSplit();
                noSwitch = shellyDevice.hasNoSwitch();
                Utils.logData("EMETER activePowers: " + activePowers);
                Utils.logData("EMETER powerFactors: " + powerFactors);
                Utils.logData("EMETER voltage: " + voltages);
                Utils.logData("EMETER split: " + split);
                Utils.logData("EMETER type: " + shellyDevice.getType() + " - " + shellyDevice.getId() + ":" + shellyDevice.getChannel());

                if (split) {
                    // Missing entries read as 0 through optDouble.
                    power = activePowers.optDouble(shellyDevice.getChannel(), 0);
                    voltage = voltages.optDouble(shellyDevice.getChannel(), 0);
                    powerFactor = powerFactors.optDouble(shellyDevice.getChannel(), 0);
                } else {
                    power = 0;
                    voltage = 0;
                    powerFactor = 0;
                    // Power and power factor are summed over the phases; voltage is summed and
                    // then averaged by the phase count below. Example: voltages 230, 231 and 229
                    // give 230 V, and powers 100, 200 and 300 give 600 W.
                    for (int i = 0; i < activePowers.length(); i++) {
                        power += activePowers.optDouble(i, 0);
                        voltage += voltages.optDouble(i, 0);
                        powerFactor += powerFactors.optDouble(i, 0);
                    }
                    // The phase count comes from activePowers, and an empty array yields 0 V
                    // instead of dividing by zero.
                    voltage = activePowers.length() > 0 ? voltage / activePowers.length() : 0;
                }
                Utils.logData("EMETER Power: " + power + ", Voltage: " + voltage + ", PowerFactor: " + powerFactor);
                unit = "W";
                // Scaled at most twice. 2500 W shows "2.50 kW", and 2,500,000 W becomes 2500 kW
                // and then "2.50 MW". Values of 1000 or less stay in W.
                if (power > 1000) {
                    unit = "kW";
                    power = power / 1000;
                }
                if (power > 1000) {
                    unit = "MW";
                    power = power / 1000;
                }

                remoteViews.setTextViewText(R.id.tvPower, String.format(Locale.ENGLISH, "%1$.02f %2$s", power, unit));
                remoteViews.setTextViewText(R.id.tvVolt, String.format(Locale.ENGLISH, "%.0f V", voltage));
                remoteViews.setTextViewText(R.id.tvPowerFactor, String.format(Locale.ENGLISH, "%.02f", powerFactor));

                // Show/hide views
                remoteViews.setViewVisibility(R.id.ivPower, widgetSize.x >= 100 ? View.VISIBLE : View.GONE);
                // Meters without a switch hide the on/off holder. Because this case falls through,
                // the relay code below still sets that button's icon and intent.
                remoteViews.setViewVisibility(R.id.rlButtonHolder, noSwitch ? View.GONE : View.VISIBLE);

                // The voltage and power-factor texts and separators show for split devices or for
                // a nonzero value. Their icons need either a width of 100 or more together with
                // split, or a nonzero value. Example: a non-split meter reading 0 V hides the
                // voltage text, its icon and ivSep1.
                remoteViews.setViewVisibility(R.id.tvVolt, (split || voltage != 0) ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.ivVolt, (widgetSize.x >= 100 && split) || voltage != 0 ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.ivSep1, (split || voltage != 0) ? View.VISIBLE : View.GONE);

                remoteViews.setViewVisibility(R.id.tvPowerFactor, (split || powerFactor != 0) ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.ivPowerFactor, (widgetSize.x >= 100 && split) || powerFactor != 0 ? View.VISIBLE : View.GONE);
                remoteViews.setViewVisibility(R.id.ivSep2, (split || powerFactor != 0) ? View.VISIBLE : View.GONE);

                // Falls through to the on/off button handling
            case "relay":
            case "light":
                // On/off icon comes from the cached isOn. Tapping sends BTN_ON_OFF_CLICKED for
                // this widget, which onReceive hands to switchDeviceOnOff.
                remoteViews.setImageViewResource(R.id.btnOnOff, shellyDevice.isOn() ? R.drawable.uxp_power_on : R.drawable.uxp_power_off);
                remoteViews.setViewVisibility(R.id.pvButtonLoading, View.GONE);
                remoteViews.setOnClickPendingIntent(R.id.btnOnOff, widgetRelayButtonClickPendingIntent(context, appWidgetId));
                checkIfDeviceIsOnline(context, shellyDevice, appWidgetId, remoteViews);
                break;
        }

        // Set device/widget label.
        // For devices in rooms, widgetShowRoomName extends the title

        remoteViews.setTextViewText(
                R.id.tvDeviceName,
                shellyDevice.getRoomID() > 0 && Preferences.PerUserPreferences.getBoolean("widgetShowRoomName", false) ?
                        context.getString(R.string.widget_device_in_room, widgetName, getDeviceRoomName(context, shellyDevice, "")) :
                        widgetName
        );

        // The refresh tap broadcasts REFRESH_WIDGET_DATA for this widget alone, and onReceive
        // passes it to refreshAllWidgets.
        remoteViews.setOnClickPendingIntent(R.id.ivRefresh, widgetRefreshPendingIntent(context, appWidgetId));
        Utils.logData("REFRESH WIDGET PENDING INTENT SET!!");

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * An offline device with a name gets an "OFFLINE" overlay that opens MainActivity when tapped,
     * and an online device has the overlay hidden. An offline device with an empty name matches
     * neither branch, so the overlay keeps its current visibility.
     */
    private void checkIfDeviceIsOnline(Context context, ShellyDevice shellyDevice, int appWidgetId, RemoteViews remoteViews) {
        if (!shellyDevice.getName().isEmpty() && !shellyDevice.isOnline()) {
            remoteViews.setTextViewText(R.id.rlNotAvailable, "OFFLINE");
            remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.rlNotAvailable, mainActivityPendingIntent(context, appWidgetId));
        } else if (shellyDevice.isOnline()) {
            remoteViews.setViewVisibility(R.id.rlNotAvailable, View.GONE);
        }
    }

    /**
     * When widgetUser is not among the logged-in users, it sets the logged-out overlay, whose tap
     * opens MainActivity, and returns false. The caller then pushes the views as they stand.
     */
    private boolean checkIfWidgetUserIsLoggedIn(Context context, String widgetUser, int appWidgetId, RemoteViews remoteViews) {
        if (!Preferences.PerUserPreferences.getAllLoggedUsers().contains(widgetUser)) {
            remoteViews.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.widget_shelly_is_logged_out).toUpperCase());
            remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.rlNotAvailable, mainActivityPendingIntent(context, appWidgetId));
            return false;
        }
        return true;
    }

    /**
     * Maps the roller state onto the two buttons. While the roller moves, the button for the
     * current direction gets the active icon and sends stop, and the other button still reverses.
     * Example: OPENING makes up send stop and down send close. Any state other than the three
     * listed leaves the views untouched. It returns the same RemoteViews it changed.
     */
    private RemoteViews fixViewForRollerState(Context context, int appWidgetId, RemoteViews remoteViews, ShellyDevice.RollerState newRollerState) {
        Utils.logData("Roller state is " + newRollerState, Log.DEBUG);

        switch (newRollerState) {
            case STOPPED:
                remoteViews.setImageViewResource(R.id.btnUp, R.drawable.uxp_roller_up);
                remoteViews.setImageViewResource(R.id.btnDown, R.drawable.uxp_roller_down);
                remoteViews.setInt(R.id.buttonsHolder, "setBackgroundResource", R.drawable.uxp_double_button_background);
                remoteViews.setOnClickPendingIntent(R.id.btnUp, widgetRollerMovePendingIntent(context, appWidgetId, "open"));
                remoteViews.setOnClickPendingIntent(R.id.btnDown, widgetRollerMovePendingIntent(context, appWidgetId, "close"));
                break;

            case OPENING:
                remoteViews.setImageViewResource(R.id.btnUp, R.drawable.uxp_roller_up_active);
                remoteViews.setImageViewResource(R.id.btnDown, R.drawable.uxp_roller_down);
                remoteViews.setInt(R.id.buttonsHolder, "setBackgroundResource", R.drawable.uxp_double_button_background_active);
                remoteViews.setOnClickPendingIntent(R.id.btnUp, widgetRollerMovePendingIntent(context, appWidgetId, "stop"));
                remoteViews.setOnClickPendingIntent(R.id.btnDown, widgetRollerMovePendingIntent(context, appWidgetId, "close"));
                break;

            case CLOSING:
                remoteViews.setImageViewResource(R.id.btnUp, R.drawable.uxp_roller_up);
                remoteViews.setImageViewResource(R.id.btnDown, R.drawable.uxp_roller_down_active);
                remoteViews.setInt(R.id.buttonsHolder, "setBackgroundResource", R.drawable.uxp_double_button_background_active);
                remoteViews.setOnClickPendingIntent(R.id.btnUp, widgetRollerMovePendingIntent(context, appWidgetId, "open"));
                remoteViews.setOnClickPendingIntent(R.id.btnDown, widgetRollerMovePendingIntent(context, appWidgetId, "stop"));
                break;
        }
        return remoteViews;
    }

    /**
     * Looks the room up by ID in the saved rooms. An unknown ID yields "" without the suffix; a
     * known one yields the room name with the suffix appended.
     */
    private String getDeviceRoomName(Context context,
                                     ShellyDevice shellyDevice,
                                     String suffix) {

        ShellyRoom shellyRoom = Preferences.PerUserPreferences.getSavedRooms().get(shellyDevice.getRoomID());
        return shellyRoom != null ? shellyRoom.getName() + suffix : "";
    }

    /**
     * Obtains a new access token in two requests. A login with the stored email and password
     * returns a code, and the auth call exchanges that code for access_token, token_type and
     * expires_in. The global tokenRequesting flag stops a second call from starting while one is
     * in flight. callback runs only after a token is stored, so an early return or any failure
     * means it never runs.
     */
    private void requestNewToken(Context context, Runnable callback) {

        // Any value other than "no" means a request is already in flight. This flag lives in the
        // global preferences, not per user.
        if (!Preferences.getString(context, "tokenRequesting", "no").equals("no")) {
            Utils.logData("Already requesting a new token...");
            return;
        }

        if (Preferences.getString(context, "username").isEmpty() ||
                Preferences.PerUserPreferences.getString("password").isEmpty()) {
            Utils.logData("No username or password. " +
                    "Token could not be requested. Please log in first!");
            return;
        }

        // Single-element array, so the response lambda can replace the token while the variable
        // stays effectively final.
        final String[] authToken = {Preferences.PerUserPreferences.getString("authToken")};
        String tokenUser = Preferences.PerUserPreferences.getString("tokenUser");
        long tokenExpires = Preferences.PerUserPreferences.getLong("tokenExpires", 0);
        // A non-empty token issued for the current username that has not reached tokenExpires is
        // kept. In that case the callback is not run.
        if (!authToken[0].isEmpty() && tokenUser.equals(Preferences.PerUserPreferences.getString("username")) && tokenExpires > System.currentTimeMillis()) {
            Utils.logData("ALREADY EXISTING TOKEN SEEMS TO BE STILL VALID. NOT REQUESTING A NEW ONE!1!!");
            return;
        }

        // Set before the first request and removed on every success and failure branch below.
        Preferences.put(context, "tokenRequesting", "yes");

        Map<String, String> login = new HashMap<>();
        login.put("email", Preferences.PerUserPreferences.getString("username"));
        login.put("password", Preferences.PerUserPreferences.getString("password"));
        login.put("client_id", "shelly-widgets");

        Utils.logData("Requesting new token from " + Utils.baseUrl + "/oauth/login/");

        // Both requests use a 10000 ms timeout. The login response must have isok true and a data
        // object containing code.
        MyVolley.requestJSONObject(context, Utils.baseUrl + "/oauth/login/", login, jsonObject -> {
                    Utils.logData("tokenRequestResponse isok: " + jsonObject.optBoolean("isok"));
                    if (jsonObject.optBoolean("isok")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null && data.has("code")) {
                            // Second step: the code and the same client_id go into the auth URL's
                            // query string.
                            String newURL = Utils.baseUrl + "/oauth/auth/?code=" + data.optString("code") + "&client_id=shelly-widgets";
                            Utils.logData("OAUTH successful.");

                            MyVolley.requestJSONObject(context,
                                    newURL,
                                    authResponse -> {
                                        Utils.logData("tokenAuthResponse received");
                                        authToken[0] = authResponse.optString("access_token");
                                        String tokenType = authResponse.optString("token_type");
                                        // expires_in defaults to 0. Then tokenExpires equals the
                                        // save time, and the validity check above treats the token
                                        // as expired on the next call.
                                        int expiresIn = authResponse.optInt("expires_in", 0);
                                        if (!authToken[0].isEmpty() && !tokenType.isEmpty()) {
                                            Utils.logData("Saving OAUTH token");

                                            // Parse the JWT payload and check for a 'user_api_url' field
                                            // Note: JWT is base64url encoded, which is not always compatible with standard Base64
                                            String[] parts = authToken[0].split("\\.");
                                            // A JWT has the form header.payload.signature, so
                                            // index 1 is the payload, decoded with the URL-safe
                                            // Base64 alphabet. A payload that fails to decode or
                                            // parse is caught below and only logged, and the token
                                            // is still saved.
                                            String payload = parts[1];
                                            try {
                                                JSONObject userData = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE)));

                                                Utils.logData("User data from token: " + userData.toString(2));

                                                // Get the user_api_url if available
                                                String userApiUrl = userData.optString("user_api_url");
                                                // A user_api_url claim, when present, is stored per
                                                // user as userApiUrl.
                                                if (!userApiUrl.isEmpty()) {
                                                    Utils.logData("Updating API_URL to " + userApiUrl);
                                                    // Update the API_URL preference
                                                    Preferences.PerUserPreferences.put("userApiUrl", userApiUrl);
                                                }
                                            } catch (Exception e) {
                                                Utils.logData("Failed to parse user data from token: " + e.getMessage());
                                            }

                                            Preferences.PerUserPreferences.put("authToken", authToken[0]);
                                            Preferences.PerUserPreferences.put("tokenType", tokenType);
                                            Preferences.PerUserPreferences.put("tokenUser", Preferences.getString(context, "username"));
                                            // expires_in is in seconds, so 3600 stores now +
                                            // 3,600,000 ms.
                                            Preferences.PerUserPreferences.put("tokenExpires", System.currentTimeMillis() + expiresIn * 1000L);

                                            // Clearing tokenExpired lets onUpdate proceed
                                            // normally. The callback then replays the interrupted
                                            // work.
                                            Preferences.PerUserPreferences.remove(new String[]{"tokenExpired"});
                                            Preferences.remove(context, "tokenRequesting");
                                            if (callback != null)
                                                callback.run();
                                        } else {
                                            // A response missing the token or its type clears the
                                            // in-flight flag without saving anything or running
                                            // the callback.
                                            Preferences.remove(context, "tokenRequesting");
                                        }
                                    },
                                    error -> {
                                        Utils.logData("OAUTH Failed 3: " + error);
                                        Preferences.remove(context, "tokenRequesting");
                                    }, 10000);
                        } else {
                            Utils.logData("OAUTH Failed 2: " + jsonObject);
                            Preferences.remove(context, "tokenRequesting");
                        }
                    } else {
                        Utils.logData("OAUTH Failed 1: " + jsonObject);
                        Preferences.remove(context, "tokenRequesting");
                    }
                },
                error -> {
                    Utils.logData("Error requesting new token: " + error);
                    Preferences.remove(context, "tokenRequesting");
                }, 10000);
    }

    /**
     * Opens MainActivity from a widget overlay. The request code is the widget ID, and the
     * intent's own URI is set as its data, so each widget gets its own PendingIntent.
     */
    private PendingIntent mainActivityPendingIntent(Context context, int appWidgetId) {
        Intent intent2 = new Intent(context, MainActivity.class);
        intent2.setAction(Intent.ACTION_MAIN);
        intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(context,
                appWidgetId,
                intent2,
                flags);
    }

    /**
     * Broadcast back to this provider that refreshes just this widget. PendingIntent matching
     * compares the intent's data but not its extras, so setting the data from the intent URI makes
     * the PendingIntent distinct per widget. FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing match.
     */
    private PendingIntent widgetRefreshPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ShellyWidgetProvider.class);
        intent.setAction("cloud.elrarex.action.REFRESH_WIDGET_DATA");
        intent.putExtra("cloud.elrarex.extra.WIDGET_ID", appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(context,
                appWidgetId,     // unique code
                intent,
                flags);
    }

    /**
     * Default relay button action with no suffix, so no WIDGET_ACTION extra is added.
     */
    private PendingIntent widgetRelayButtonClickPendingIntent(Context context, int appWidgetId) {
        return widgetRelayButtonClickPendingIntent(context, appWidgetId, "cloud.elrarex.action.BTN_ON_OFF_CLICKED");
    }

    /**
     * Splits action at "-": "cloud.elrarex.action.BTN_GROUP_CLICKED-on" becomes action
     * BTN_GROUP_CLICKED with WIDGET_ACTION "on", and an action without "-" is used whole. The data
     * URI from toUri encodes the extras, so a widget's on and off buttons resolve to different
     * PendingIntents despite sharing a request code. Without FLAG_UPDATE_CURRENT, an existing
     * match is reused with its contents, which the data already fixes.
     */
    private PendingIntent widgetRelayButtonClickPendingIntent(Context context, int appWidgetId, String action) {
        String[] actionParts = action.split("-");
        Intent intent = new Intent(context, ShellyWidgetProvider.class);
        intent.setAction(actionParts[0]);
        Utils.logData("ShellyWidgetProvider - widgetRelayButtonClickPendingIntent() - action: " + actionParts[0]);
        if (actionParts.length > 1) {
            intent.putExtra("cloud.elrarex.extra.WIDGET_ACTION", actionParts[1]);
        }
        intent.putExtra("cloud.elrarex.extra.WIDGET_ID", appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        Utils.logData("Intent set to action " + intent.getAction());
        Utils.logData("Intent set to URI " + intent.getData());

        int flags = PendingIntent.FLAG_IMMUTABLE;

        // The request code is the widget ID minus 100, so widget 42 uses -58, offset from the
        // refresh intent's code of 42.
        return PendingIntent.getBroadcast(context,
                appWidgetId - 100,     // unique code
                intent,
                flags);
    }

    /**
     * Broadcast for ROLLER_MOVE carrying open, close or stop in WIDGET_ACTION, handled by
     * moveRoller. It shares the minus-100 request code with the relay intent; the distinct action
     * and data keep the two apart.
     */
    private PendingIntent widgetRollerMovePendingIntent(Context context, int appWidgetId, String action) {
        Utils.logData("ShellyWidgetProvider - widgetRollerMovePendingIntent ");
        Intent intent = new Intent(context, ShellyWidgetProvider.class);
        intent.setAction("cloud.elrarex.action.ROLLER_MOVE");
        intent.putExtra("cloud.elrarex.extra.WIDGET_ACTION", action);
        intent.putExtra("cloud.elrarex.extra.WIDGET_ID", appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        Utils.logData("Intent set to action " + intent.getAction());
        Utils.logData("Intent set to URI " + intent.getData());

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(context,
                appWidgetId - 100,     // unique code
                intent,
                flags);
    }


    /**
     * Returns the widget size in dp from the launcher's options bundle, using newOptions if given
     * and the current options otherwise. The isPortrait resource picks the bounds: portrait uses
     * min width and max height, landscape uses max width and min height. Missing entries read as
     * 0, so an unsized widget is 0x0 and counts as landscape in widgetIsLandscape.
     */
    public Point getWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Point size = new Point();

        boolean isPortrait = context.getResources().getBoolean(R.bool.isPortrait);

        if (newOptions == null)
            newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

        size.x = newOptions.getInt(isPortrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        size.y = newOptions.getInt(isPortrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);

        return size;
    }

    /**
     * A resize can change the chosen layout, so the widget is refreshed with fresh status and
     * redrawn. The translator is initialised first, as in the other entry points that lead to a
     * redraw.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        Utils.logData("ShellyWidgetProvider - onAppWidgetOptionsChanged");

        DeviceDataTranslator.init(context);

        Set<String> devicesToUpdate = getBulkUpdateItems(context, new int[]{appWidgetId});

        if (!devicesToUpdate.isEmpty() && Utils.isConnectedToAnyNetwork(context)) {
            updateRefreshView(context, appWidgetId, true);

            updateDeviceAndWidgetStatuses(context, devicesToUpdate, new int[]{appWidgetId},
                    new UpdateStatusListener(context, new int[]{appWidgetId}, false, false));
        }
    }

    /**
     * Refresh path for explicit broadcasts. ShellyApplication.widgetsAreUpdating and
     * lastWidgetsUpdateMillis act as a lock that expires after 10 s. A call 4 s after a refresh
     * started bails out, while one 12 s after proceeds even if the flag was never cleared. The
     * listener passes true, true, so the flag is cleared after the fetch and the widgets are
     * redrawn even on failure.
     */
    private void refreshAllWidgets(Context context, int[] appWidgetIds) {
        if (ShellyApplication.widgetsAreUpdating && (System.currentTimeMillis() - ShellyApplication.lastWidgetsUpdateMillis < 10 * 1000)) {
            Utils.logData("|---> Widgets are already updating. Bailing out.. <---|");
            return;
        } else {
            DeviceDataTranslator.init(context);
            Set<String> devicesToUpdate = getBulkUpdateItems(context, appWidgetIds);

            Utils.logData("DEVICES FOR BULK STATUS: " + devicesToUpdate);
            if (!devicesToUpdate.isEmpty() && Utils.isConnectedToAnyNetwork(context)) {
                ShellyApplication.widgetsAreUpdating = true;
                ShellyApplication.lastWidgetsUpdateMillis = System.currentTimeMillis();

                // Spinners start only for device widgets. Scene and group widgets, and IDs with no
                // stored type, are skipped.
                for (int appWidgetId : appWidgetIds) {
                    String deviceType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_TYPE");
                    if (deviceType != null && !deviceType.isEmpty() && !deviceType.equals("scene") && !deviceType.equals("group"))
                        updateRefreshView(context, appWidgetId, true);
                }

                updateDeviceAndWidgetStatuses(context, devicesToUpdate, appWidgetIds,
                        new UpdateStatusListener(context, appWidgetIds, true, true));
            }
        }
    }

    /**
     * Entry point for every broadcast. super.onReceive runs first and dispatches the standard
     * widget actions to onUpdate, onDeleted, onEnabled, onAppWidgetOptionsChanged and the rest,
     * which is why the ENABLED and OPTIONS_CHANGED cases below are empty. The custom actions carry
     * the target widget in WIDGET_ID; when that extra is absent, appWidgetId is
     * INVALID_APPWIDGET_ID.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The translator is set up before super.onReceive, so the redraws reached from the
        // dispatched callbacks can translate sensor fields.
        DeviceDataTranslator.init(context);

        super.onReceive(context, intent);
        Utils.logData("onReceive - Widget bCast received, action: " + intent.getAction() + ", " + intent);
        Utils.logIntentExtras(intent, "widgetBroadcast");

        Utils.setUsername(Preferences.getString(context, "username"));

        // Boot broadcasts only log a marker; widgets are not refreshed here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Device rebooted
            Utils.logData("BOOT COMPLETED!!");

            CrashlyticsHelper.logMessage("BOOT_COMPLETED");

            return;
        }

        // All widget IDs of this app, used only by the logout case.
        int[] appWidgetIds = Utils.getWidgetIDs(context);
        int appWidgetId = intent.getIntExtra("cloud.elrarex.extra.WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "cloud.elrarex.action.FORCE_UPDATE_WIDGETS":
                    // The IDs to refresh come from the broadcast extra, not from the full list.
                    int[] widgetIdsToUpdate = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    Utils.logData("WidgetIDs to update: " + Arrays.toString(widgetIdsToUpdate));
                    refreshAllWidgets(context, widgetIdsToUpdate);
                    break;

                case "cloud.elrarex.action.BTN_SCENE_CLICKED":
                    // Scene widgets store the scene ID as their device ID. The run request goes to
                    // the widget's saved API URL with the widget's own saved token, and a toast
                    // confirms the run when isok is true.
                    String sceneIdentity = Preferences.getString(context, "WIDGET_" + appWidgetId);
                    String manualControlURL = Preferences.getString(context, "WIDGET_" + appWidgetId + "_API_URL") + "/scene/manual_run";
                    Utils.logData(manualControlURL + " for scene " + sceneIdentity);

                    Map<String, String> manualParams = new HashMap<>();
                    manualParams.put("id", sceneIdentity);

                    MyVolley.sendRequest(context, Request.Method.POST, manualControlURL, manualParams,
                            response -> {
                                Utils.logData("ManualTriggerResponse: " + response);
                                if (response.optBoolean("isok"))
                                    Toast.makeText(context, R.string.scene_was_triggered, Toast.LENGTH_SHORT).show();
                            },
                            error -> Utils.logData("ManualTriggerError: " + error.getMessage()),
                            "Bearer " + Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER_TOKEN"));
                    break;
                case "cloud.elrarex.action.BTN_ON_OFF_CLICKED":
                    // Stops for a widget whose cached device has disappeared. switchDeviceOnOff
                    // looks the device up again itself.
                    ShellyDevice shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(Preferences.getString(context, "WIDGET_" + appWidgetId));

                    if (shellyDevice == null) {
                        Utils.logData("WIDGET DEVICE NULL?!??!");
                        return;
                    }
                    switchDeviceOnOff(context, appWidgetManager, appWidgetId);
                    break;

                case "cloud.elrarex.action.BTN_GROUP_CLICKED":
                    switchGroupOnOff(context, appWidgetId, intent);
                    break;

                case "cloud.elrarex.action.ROLLER_MOVE":
                    moveRoller(context, appWidgetManager, appWidgetId, intent);
                    break;

                case "cloud.elrarex.action.REFRESH_WIDGET_DATA":
                    Utils.logData("Will refresh widget " + appWidgetId);
                    // Uses the IDs in EXTRA_APPWIDGET_IDS. The 10-s guard in refreshAllWidgets can
                    // drop a tap made while another refresh is running.
                    refreshAllWidgets(context, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

                    break;

                case "EXIT_APP_NOW":
                    // Stops the monitor service.
                    context.stopService(new Intent(context, WidgetMonitorService.class));
                    break;

                case "appLoggedOut":
                    Utils.logData("WIDGET LOGGING OUT!!");
                    // A null loggedOutUser disables every widget; otherwise only the widgets owned
                    // by that user are disabled.
                    disableWidgets(context, appWidgetIds, intent.getStringExtra("loggedOutUser"));
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
                    break;

                case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                    // Deleted broadcasts carry EXTRA_APPWIDGET_ID rather than WIDGET_ID. The
                    // widget's keys are removed both as the exact key and by the prefix
                    // "WIDGET_<id>_", so removing widget 4 leaves widget 42's keys alone.
                    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    Preferences.remove(context, "WIDGET_" + appWidgetId);
                    Preferences.removeWithPrefix(context, "WIDGET_" + appWidgetId + "_");

                    // Unless alwaysShowNotification is on, deleting the last widget also removes
                    // every remaining key starting with WIDGET_.
                    if (!Preferences.getBoolean(context, "alwaysShowNotification", false)) {
                        appWidgetIds = Utils.getWidgetIDs(context);
                        Utils.logData("Widget #" + appWidgetId + " deleted. " + appWidgetIds.length + " remaining...");
                        if (appWidgetIds.length == 0) { // That was the last widget
                            Preferences.removeWithPrefix(context, "WIDGET_");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows or hides the pbRefresh spinner by pushing a fresh layout from getWidgetView. Showing
     * it also schedules the hide on the main looper 4 s later, so the spinner stops even when no
     * status arrives. Because getWidgetView is called with null, this also resets groupButtons and
     * groupActions for the widget.
     */
    private void updateRefreshView(Context context, int appWidgetId, boolean startAnimation) {
        RemoteViews remoteViews = getWidgetView(context, AppWidgetManager.getInstance(context), appWidgetId, null);

        if (startAnimation) {
            remoteViews.setViewVisibility(R.id.pbRefresh, View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> updateRefreshView(context, appWidgetId, false),
                    4000
            );
        } else {
            remoteViews.setViewVisibility(R.id.pbRefresh, View.GONE);
        }

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Collects the device IDs to fetch for the given widgets. Widgets without a device ID or type,
     * and scene widgets, are skipped, and a group expands to its stored device list. Each entry is
     * cut at the first "_", so "abc123_1" gives "abc123", and IDs starting with "xb" are
     * uppercased. The set removes duplicates when widgets share a device.
     */
    private Set<String> getBulkUpdateItems(Context context,
                                           int[] appWidgetIds) {
        Set<String> deviceIDs = new HashSet<>();

        for (int appWidgetId : appWidgetIds) {
            String deviceId = Preferences.getString(context, "WIDGET_" + appWidgetId);
            String widgetType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_TYPE");

            if (deviceId.isEmpty() || widgetType.isEmpty() || widgetType.equals("scene"))
                continue;

            // A group's status is its devices' statuses
            JSONArray groupDevices = widgetType.equals("group") ? Preferences.getJSONArray(context, "WIDGET_" + appWidgetId + "_GROUP_DEVICES") : new JSONArray().put(deviceId);
            for (int i = 0; i < groupDevices.length(); i++) {
                String deviceRealId = groupDevices.optString(i).split("_")[0];
                if (deviceRealId.startsWith("xb")) {
                    // XB device IDs are used in uppercase
                    deviceRealId = deviceRealId.toUpperCase();
                }
                deviceIDs.add(deviceRealId);
            }
        }
        return deviceIDs;
    }

    /**
     * Marks widgets as logged out by pushing their layout with the logged-out overlay, whose tap
     * opens MainActivity. With a null username all given widgets are marked; otherwise only those
     * whose stored owner equals it. An empty ID array does nothing.
     */
    private void disableWidgets(Context context, int[] appWidgetIds, String username) {
        if (appWidgetIds.length > 0) {
            Utils.logData("Disabling " + appWidgetIds.length + " widget" + (appWidgetIds.length == 1 ? "" : "s"));
            List<Integer> widgetsToDisable = new ArrayList<>();
            for (int i = 0; i < appWidgetIds.length; i++) {
                if (username != null) {
                    String widgetUser = Preferences.getString(context.getApplicationContext(), "WIDGET_" + appWidgetIds[i] + "_USER");
                    if (widgetUser.equals(username)) { // The widget is owned by logging out user
                        widgetsToDisable.add(appWidgetIds[i]);
                    }
                } else {
                    widgetsToDisable.add(appWidgetIds[i]);
                }
            }

            for (int appWidgetId : widgetsToDisable) {
                // The layout comes from determineWidgetLayout, which uses only the stored type and
                // size, since the overlay needs no device status.
                RemoteViews views = new RemoteViews(context.getPackageName(), determineWidgetLayout(context, appWidgetId));
                views.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.widget_shelly_is_logged_out).toUpperCase());
                views.setOnClickPendingIntent(R.id.rlNotAvailable, mainActivityPendingIntent(context, appWidgetId));
                views.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
                Utils.logData("Disabling widget " + appWidgetId + "...");
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Fetches the status of all deviceIDs in one request. For each widget it then writes the
     * matching statuses into the stored devices, and finally calls the listener, which redraws.
     * Results are keyed by compound ID, and a device absent from the result is still saved again
     * unchanged. A null listener is allowed.
     */
    private void updateDeviceAndWidgetStatuses(Context context, Set<String> deviceIDs,
                                               int[] appWidgetIds,
                                               UpdateStatusListener listener) {
        if (listener != null)
            Utils.logData("widgetIDs:" + appWidgetIds.length + ", listener.changeUpdateFlag:" + listener.changeUpdateFlag);
        ApiProxy.getDeviceBulkStatus(context,
                deviceIDs,
                result -> {
                    Utils.logData("updateDevicesStatuses - full statuses:" + result);
                    for (int appWidgetId : appWidgetIds) {
                        String groupDevicesJson = Preferences.getString(context,
                                "WIDGET_" + appWidgetId + "_GROUP_DEVICES", null);

                        String deviceID = Preferences.getString(context, "WIDGET_" + appWidgetId);
                        String widgetUser = Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER");

                        ShellyDevice[] groupedDevices;

                        // No GROUP_DEVICES key means a single-device widget, which is looked up by
                        // its own ID.
                        if (groupDevicesJson == null) {
                            groupedDevices = new ShellyDevice[]{Preferences.PerUserPreferences.getDeviceFromDeviceListAnyUser(deviceID)};
                        } else {
                            try {
                                JSONArray groupDevices = new JSONArray(groupDevicesJson);
                                groupedDevices = new ShellyDevice[groupDevices.length()];
                                for (int i = 0; i < groupDevices.length(); i++) {
                                    deviceID = groupDevices.getString(i);
                                    if (deviceID != null) {
                                        groupedDevices[i] = Preferences.PerUserPreferences.getDeviceFromDeviceListAnyUser(deviceID);
                                    } else {
                                        groupedDevices[i] = null;
                                    }
                                }
                            } catch (JSONException e) {
                                // An unparseable group list gives one null slot, which the loop
                                // below skips.
                                groupedDevices = new ShellyDevice[1];
                            }
                        }

                        for (ShellyDevice shellyDevice : groupedDevices) {
                            if (shellyDevice != null) {
                                JSONObject singleDeviceStatus = result.optJSONObject(shellyDevice.getCompoundId());
                                if (singleDeviceStatus != null) {
                                    // setOnIfNecessary runs after setStatus, so it works on the
                                    // new status.
                                    shellyDevice.setStatus(singleDeviceStatus);
                                    shellyDevice.setOnIfNecessary();
                                }
                                // Saved under the widget's owner, so the redraw, which reads the
                                // cached status, shows the new values.
                                Preferences.PerUserPreferences.updateDeviceWithStatus(shellyDevice, widgetUser, true, true);
                                Utils.logData("DEVICE " + shellyDevice.getCompoundId() + " STATUS UPDATED !!!!!!!!!!!!!!!!!!!!!!!!!!");
                            }
                        }
                    }
                    if (listener != null)
                        listener.onStatusUpdated();
                },
                () -> {
                    Utils.logData("updateDevicesStatuses - Failed to fetch widget devices statuses, widgetIDs:" + appWidgetIds.length);
                    if (listener != null)
                        listener.onFailed();
                });
    }

    /**
     * Callback for a bulk fetch. changeUpdateFlag clears ShellyApplication.widgetsAreUpdating when
     * the spinners stop, and only refreshAllWidgets sets it. updateWidgetsOnFailure redraws from
     * the cached status even when the fetch failed. The ID array is copied on construction, so
     * later changes to the caller's array do not affect it.
     */
    private class UpdateStatusListener {
        Context context;
        int[] widgetIds;
        boolean changeUpdateFlag;
        boolean updateWidgetsOnFailure;

        UpdateStatusListener(Context context, int[] appWidgetIds, boolean changeUpdateFlag, boolean updateWidgetsOnFailure) {
            this.context = context;
            this.widgetIds = new int[appWidgetIds.length];
            System.arraycopy(appWidgetIds, 0, this.widgetIds, 0, appWidgetIds.length);
            this.changeUpdateFlag = changeUpdateFlag;
            this.updateWidgetsOnFailure = updateWidgetsOnFailure;
        }

        public void onStatusUpdated() {
            // The spinner stop is posted 100 ms later. The redraws below push layouts with the
            // spinner hidden in the meantime.
            stopRefreshAnimation(context, widgetIds, changeUpdateFlag);
            for (int appWidgetId : widgetIds) {
                updateWidgetStatus(context, AppWidgetManager.getInstance(context), appWidgetId);
            }
            // the monitor's notification shows the new online count
            context.startService(new Intent(context, WidgetMonitorService.class).setAction("updateNotificationCounts")
                    .putExtra("on", WidgetMonitorService.onlineDeviceCount())
                    .putExtra("all", Preferences.PerUserPreferences.getDevicesFromDeviceList().size()));
        }

        public void onFailed() {
            // On failure the spinners always stop. Widgets are redrawn from the old cached status
            // only when updateWidgetsOnFailure is set.
            stopRefreshAnimation(context, widgetIds, changeUpdateFlag);
            if (updateWidgetsOnFailure) {
                for (int appWidgetId : widgetIds) {
                    updateWidgetStatus(context, AppWidgetManager.getInstance(context), appWidgetId);
                }
            }
        }
    }

    /**
     * After a bulk group command it waits 1 s, then refreshes the widgets that show the group's
     * member devices. Utils.widgetIdForDevice maps each member to a widget, with values of 0 or
     * below meaning none, and only those widgets are fetched and redrawn.
     */
    private void updateGroupDevices(Context context, JSONArray groupDevices) {
        // Refresh the widgets of the group's devices after a short delay

        mHandler.postDelayed(
                () -> {
                    DeviceDataTranslator.init(context);
                    final List<Integer> groupedWidgetsList = new ArrayList<>();

                    // Prepare a list of widget statuses to refresh
                    for (int i = 0; i < groupDevices.length(); i++) {
                        Utils.logData("Group device " + groupDevices.optString(i));

                        int gdWidgetId = Utils.widgetIdForDevice(context, groupDevices.optString(i));
                        if (gdWidgetId > 0)
                            groupedWidgetsList.add(gdWidgetId);
                    }

                    int[] groupWidgetIds = new int[groupedWidgetsList.size()];
                    for (int i = 0; i < groupedWidgetsList.size(); i++)
                        groupWidgetIds[i] = groupedWidgetsList.get(i);

                    Set<String> devicesToUpdate = getBulkUpdateItems(context, groupWidgetIds);

                    if (!devicesToUpdate.isEmpty() && Utils.isConnectedToAnyNetwork(context)) {
                        for (int i = 0; i < groupWidgetIds.length; i++) {
                            updateRefreshView(context, groupWidgetIds[i], true);
                        }

                        updateDeviceAndWidgetStatuses(context, devicesToUpdate, groupWidgetIds,
                                new UpdateStatusListener(context, groupWidgetIds, false, false));
                    }
                }
                , 1000);
    }

    /**
     * Picks a layout from the stored widget type, plus size where the choice needs it, for views
     * that need no status. Unlike getWidgetView, sensors always get the landscape layout and
     * non-roller groups the landscape on/off layout. The default label sits in the middle of the
     * switch, but Java matches cases by value, so roller and group still reach their own branches.
     */
    private int determineWidgetLayout(Context context, int appWidgetId) {
        String dType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_TYPE");
        Utils.logData("deviceType for widget " + appWidgetId + " [" + Preferences.getString(context, "WIDGET_" + appWidgetId) + "] is " + dType);
        switch (dType) {
            case "sensor":
                return R.layout.widget_sensor_landscape;
            case "relay":
            case "light":
                return R.layout.widget_plug;
            case "emeter":
                return R.layout.widget_emeter;
            default:
                return R.layout.widget_placeholder;
            case "roller":
                Point widgetSize = getWidgetSize(context, AppWidgetManager.getInstance(context), appWidgetId, null);
                return widgetIsLandscape(widgetSize) ? R.layout.widget_roller_landscape : R.layout.widget_roller_portrait;
            case "group":
                String groupType = Preferences.getString(context, "WIDGET_" + appWidgetId + "_GROUP_TYPE");
                Utils.logData("and group type is " + groupType);
                return groupType.equals("roller") ?
                        widgetIsLandscape(getWidgetSize(context, AppWidgetManager.getInstance(context), appWidgetId, null)) ?
                                R.layout.widget_roller_landscape : R.layout.widget_roller_portrait :
                        R.layout.widget_group_on_off_landscape;
        }
    }

    /**
     * Sends open, close or stop for the widget's roller. The view is prepared at once with the
     * state the action implies, but it is pushed only when the request returns. On invalid_token
     * the token is marked expired and the broadcast is replayed once a new token is saved. A
     * device with a local IP has it cleared and saved, and unless the error was invalid_token or
     * wrong_mode the broadcast is replayed after 1 s. On any error the view then falls back to the
     * roller's last known state.
     */
    private void moveRoller(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Intent intent) {

        String rollerAction = intent.getStringExtra("cloud.elrarex.extra.WIDGET_ACTION");
        Point widgetSize = getWidgetSize(context, AppWidgetManager.getInstance(context), appWidgetId, null);

        ShellyDevice shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(Preferences.getString(context, "WIDGET_" + appWidgetId));

        if (shellyDevice == null) {
            Utils.logData("WIDGET DEVICE NULL?!?!?!");
            return;
        }

        Utils.logData((shellyDevice.isLocal() ? "Local roller " : "Roller ") + "[" + shellyDevice.getId() + "] " + shellyDevice.getName() + " is about to " + rollerAction + "...");

        Map<String, String> controlParams = new HashMap<>();
        // The compound ID, the channel as the roller index and the direction word form the control
        // parameters.
        controlParams.put("id", shellyDevice.getCompoundId());
        controlParams.put("roller", String.valueOf(shellyDevice.getChannel()));
        controlParams.put("direction", rollerAction);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetIsLandscape(widgetSize) ? R.layout.widget_roller_landscape : R.layout.widget_roller_portrait);
        fixViewForRollerState(context, appWidgetId, remoteViews, shellyDevice.rollerStateFromAction(rollerAction, true));

        ApiProxy.setDeviceControl(context, shellyDevice, "relay/roller", controlParams,
                response -> {
                    // A stop reapplies the implied state before the push; other actions push the
                    // state prepared above.
                    if ("stop".equals(rollerAction))
                        fixViewForRollerState(context, appWidgetId, remoteViews, shellyDevice.rollerStateFromAction(rollerAction, true));
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                },
                error -> {
                    boolean updateWidgetRequired = true;

                    // Only a response body is inspected. An error without a network response keeps
                    // updateWidgetRequired true.
                    if (error != null && error.networkResponse != null) {
                        String err = new String(error.networkResponse.data);
                        Utils.logData("Error controlling device: " + err);
                        if (err.contains("invalid_token")) {
                            Preferences.PerUserPreferences.put("tokenExpired", "yes");
                            requestNewToken(context, () -> onReceive(context, intent));
                            updateWidgetRequired = false;
                        } else if (err.contains("wrong_mode")) {
                            updateWidgetRequired = false;
                        }
                    }
                    if (!shellyDevice.getLocalIp().isEmpty()) {
                        // We got an error and this device has a local IP.
                        // Reset the local IP and try again
                        shellyDevice.setLocalIp("");
                        Preferences.updateShellyDevice(context, shellyDevice, true);
                        if (updateWidgetRequired)
                            mHandler.postDelayed(
                                    () -> onReceive(context, intent),
                                    1000);
                    }

                    fixViewForRollerState(context, appWidgetId, remoteViews, shellyDevice.getRollerState());
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
        );
    }

    /**
     * Toggles a relay, light or meter switch based on its cached state. It first pushes a bare
     * layout with the title and the loading indicator, then sends the inverse of isOn. On success
     * it flips the cached state, shows the new icon and saves the device for the widget's owner;
     * on failure it only removes the indicator.
     */
    private void switchDeviceOnOff(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ShellyDevice shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(Preferences.getString(context, "WIDGET_" + appWidgetId));

        if (shellyDevice == null) return;

        String widgetUser = Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER");

        Utils.logData("WIDGET DEVICE CLICKED: [" + shellyDevice.getId() + ":" + shellyDevice.getCategory() + ":" + shellyDevice.getChannel() + "] !!!!!!!");

        int viewID;
        String deviceType = shellyDevice.getCategory();
        switch (deviceType) {
            case "emeter":
                viewID = R.layout.widget_emeter;
                break;

            case "light":
            case "relay":
            default:
                viewID = R.layout.widget_plug;
                break;
        }

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), viewID);
        remoteViews.setTextViewText(R.id.tvDeviceName, shellyDevice.getName());
        remoteViews.setViewVisibility(R.id.pvButtonLoading, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        Utils.logData("shellyDevice.isOn():" + shellyDevice.isOn());

        boolean activate = !shellyDevice.isOn();

        ApiProxy.setDeviceOnOffState(context, shellyDevice, activate,
                response -> {
                    // Flipped from the cached value rather than read from the response, so the
                    // icon shows the requested state.
                    shellyDevice.setOn(!shellyDevice.isOn());
                    remoteViews.setViewVisibility(R.id.pvButtonLoading, View.GONE);
                    remoteViews.setImageViewResource(R.id.btnOnOff, shellyDevice.isOn() ? R.drawable.uxp_power_on : R.drawable.uxp_power_off);
                    Utils.logData("Command response: " + response);
                    Preferences.PerUserPreferences.updateDeviceWithStatus(shellyDevice, widgetUser, false, false);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                },
                error -> {
                    Utils.logData("Error controlling device: " + error);

                    remoteViews.setViewVisibility(R.id.pvButtonLoading, View.GONE);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
        );
    }

    /**
     * Sends one bulk command for all devices of a group widget; thermostat groups and a missing
     * action do nothing. The URL is the widget's API URL plus /device/, a path for the group type,
     * and bulk_control. Relay and light groups send the action as turn, roller and any other type
     * as direction. Example: a relay group tapped off posts devices=[…] and turn=off to
     * <api>/device/relay/bulk_control. On success or failure the member widgets are refreshed one
     * second later.
     */
    private void switchGroupOnOff(Context context, int appWidgetId, Intent intent) {

        String action = intent.getStringExtra("cloud.elrarex.extra.WIDGET_ACTION");
        String deviceCategory = Preferences.getString(context, "WIDGET_" + appWidgetId + "_GROUP_TYPE");
        JSONArray groupDevices = Preferences.getJSONArray(context, "WIDGET_" + appWidgetId + "_GROUP_DEVICES");

        if (deviceCategory == null || deviceCategory.equals("thermostat")) return;
        if (action == null) return;

        JSONArray jsonRequests = new JSONArray();
        Utils.logData("WILL " + action.toUpperCase() + " " + groupDevices.length() + " " + deviceCategory.toUpperCase() + "S");

        for (int i = 0; i < groupDevices.length(); i++) {
            // Each member is looked up by its stored ID and the group's category, then serialised
            // for the bulk request.
            ShellyDevice shellyDevice = Preferences.PerUserPreferences.getDeviceWithStatusAnyUser(groupDevices.optString(i), deviceCategory);
            jsonRequests.put(shellyDevice.toBulkControlJson());
        }

        String apiUrl = Preferences.getString(context, "WIDGET_" + appWidgetId + "_API_URL") + "/device/";
        Map<String, String> postValue = new HashMap<>();
        postValue.put("devices", jsonRequests.toString());
        String op;
        switch (deviceCategory) {
            case "relay":
                apiUrl += "relay/";
                op = "turn";
                break;
            case "light":
                apiUrl += "light/";
                op = "turn";
                break;
            case "roller":
            default:
                apiUrl += "relay/roller/";
                op = "direction";
                break;
        }

        postValue.put(op, action);

        apiUrl += "bulk_control";

        Utils.logData("URL: " + apiUrl);
        Utils.logData("POST VALUE: " + postValue);

        // Authorised with the widget's stored user token, not the current per-user token, and uses
        // the shared widget request timeout.
        MyVolley.requestJSONObjectPOSTAuth(context,
                apiUrl,
                postValue,
                response -> {
                    Utils.logData(response.toString());
                    updateGroupDevices(context, groupDevices);
                },
                error -> {
                    updateGroupDevices(context, groupDevices);

                    String err = "";
                    if (error != null && error.networkResponse != null) {
                        try {
                            err = new String(error.networkResponse.data);
                            // Renewal path. If the app already holds a different token, the
                            // widget's copy is refreshed and the tap replayed at once. Otherwise a
                            // new token is requested with the replay as callback, which runs only
                            // if requestNewToken actually fetches one.
                            if (err.contains("invalid_token")) {
                                // the group's request sends the widget's own copy of the token: renew that copy too
                                Runnable sendAgain = () -> {
                                    Preferences.put(context, "WIDGET_" + appWidgetId + "_USER_TOKEN", Preferences.PerUserPreferences.getString("authToken"));
                                    onReceive(context, intent);
                                };
                                if (!Preferences.PerUserPreferences.getString("authToken").equals(Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER_TOKEN"))) {
                                    sendAgain.run(); // the app renewed its token since: the copy takes that one
                                } else {
                                    // Any value other than "no" marks the token as expired for
                                    // onUpdate; this path stores "true".
                                    Preferences.PerUserPreferences.put("tokenExpired", "true");
                                    requestNewToken(context, sendAgain);
                                }
                            } else {
                                StringBuilder errorMessage = new StringBuilder();
                                Utils.logData("Error controlling device: " + err);
                                // For other errors, the values of the response's errors object are
                                // joined one per line into a toast. A body that is not JSON is
                                // caught and logged.
                                JSONObject errorResponse = new JSONObject(err).optJSONObject("errors");
                                if (errorResponse != null) {
                                    Iterator<String> errors = errorResponse.keys();
                                    while (errors.hasNext()) {
                                        String key = errors.next();
                                        errorMessage.append(errorResponse.optString(key)).append("\n");
                                    }
                                    Toast.makeText(context, errorMessage.toString().trim(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Utils.logData("Error parsing error response: " + e.getMessage());
                        }
                    } else {
                        Utils.logData("No error returned from server...");
                    }
                },
                Constants.WIDGETS_REQUEST_TIMEOUT,
                "Bearer " + Preferences.getString(context, "WIDGET_" + appWidgetId + "_USER_TOKEN"));
    }

    /**
     * Runnable that broadcasts REFRESH_WIDGET_DATA to this provider for one widget; onReceive
     * passes it to refreshAllWidgets, subject to the 10-s guard. It sets no WIDGET_ID extra, which
     * onReceive reads only for logging in that case.
     */
    public static class RefreshRollerStatusRunnable implements Runnable {
        private final Context context;
        private final int appWidgetId;

        public RefreshRollerStatusRunnable(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void run() {
            Intent intent = new Intent(context, ShellyWidgetProvider.class);
            intent.setAction("cloud.elrarex.action.REFRESH_WIDGET_DATA");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            context.sendBroadcast(intent);
        }
    }

    /**
     * Posts, 100 ms later on the main looper, the hiding of each widget's spinner. When
     * stopTheGlobalFlag is set it also clears ShellyApplication.widgetsAreUpdating at that point.
     * Until then refreshAllWidgets keeps bailing out, unless 10 s have passed since the refresh
     * started.
     */
    public void stopRefreshAnimation(Context context, int[] appWidgetIds, boolean stopTheGlobalFlag) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    for (int appWidgetId : appWidgetIds) {
                        updateRefreshView(context, appWidgetId, false);
                    }
                    if (stopTheGlobalFlag)
                        ShellyApplication.widgetsAreUpdating = false;
                },
                100
        );
    }
}
