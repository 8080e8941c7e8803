/*
 * Helper methods for the app's home-screen widgets, all static and stateless except for the
 * update-in-progress flags and timestamps kept on ShellyApplication. Widget IDs are gathered from
 * six provider classes. Each widget's settings are read from DefaultPreferences keys built as
 * "WIDGET_<id>", "WIDGET_<id>_TYPE", "_GROUP_TYPE", "_GROUP_DEVICES", "_USER" and "_LAST_UPDATE".
 * From those settings the code picks a layout, builds click and refresh PendingIntents, and
 * collects device, scene and alarm IDs for bulk refreshes handed to VendorSpecificUtils. Other
 * helpers overlay logged-out or offline notices, last-update times and refresh spinners onto
 * RemoteViews before pushing them to AppWidgetManager.
 */
package cloud.elrarex.smartcontrol.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import cloud.elrarex.applibrary.helpers.Utils;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.helpers.VendorSpecificUtils;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public class WidgetUtils {

    public static final boolean debugWidgetLayouts = false;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    public static boolean shouldDebugWidgetLayouts() {
        if (ShellyApplication.isDebuggable) return false;
        return false;
    }

    private static AppWidgetManager getAppWidgetManager(Context context) {
        return AppWidgetManager.getInstance(context);
    }

    /**
     * Concatenates the widget IDs of all six providers in a fixed order, each block starting where
     * the previous one ends. With 2 light/relay widgets, 1 from WidgetProviderSensorsEMeters and 3
     * scene widgets, the scene IDs land at indexes 3 to 5. Returns an empty array when no
     * AppWidgetManager is available.
     */
    public static int[] getAllWidgetIDs(Context context) {

        if (getAppWidgetManager(context) == null) return new int[0];

        int[] lightWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderLightsRelays.class));
        int[] rollerWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSensorsEMeters.class));
        int[] sceneWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderScenes.class));
        int[] groupWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderGroups.class));
        int[] sensorWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderRollers.class));
        int[] alarmWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAlarms.class));

        int[] allWidgetIds = new int[lightWidgetIds.length + rollerWidgetIds.length + sceneWidgetIds.length + groupWidgetIds.length + sensorWidgetIds.length + alarmWidgetIds.length];
        System.arraycopy(lightWidgetIds, 0, allWidgetIds, 0, lightWidgetIds.length);
        System.arraycopy(rollerWidgetIds, 0, allWidgetIds, lightWidgetIds.length, rollerWidgetIds.length);
        System.arraycopy(sceneWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length, sceneWidgetIds.length);
        System.arraycopy(groupWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length + sceneWidgetIds.length, groupWidgetIds.length);
        System.arraycopy(sensorWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length + sceneWidgetIds.length + groupWidgetIds.length, sensorWidgetIds.length);
        System.arraycopy(alarmWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length + sceneWidgetIds.length + groupWidgetIds.length + sensorWidgetIds.length, alarmWidgetIds.length);

        return allWidgetIds;
    }

    /**
     * Like getAllWidgetIDs but only over the four providers outside scenes and alarms,
     * concatenated in the same way; the result feeds updateDeviceAndGroupWidgets.
     */
    public static int[] getDeviceAndGroupWidgetIDs(Context context) {
        if (getAppWidgetManager(context) == null) return new int[0];

        int[] lightWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderLightsRelays.class));
        int[] rollerWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSensorsEMeters.class));
        int[] groupWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderGroups.class));
        int[] sensorWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderRollers.class));

        int[] allWidgetIds = new int[lightWidgetIds.length + rollerWidgetIds.length + groupWidgetIds.length + sensorWidgetIds.length];
        System.arraycopy(lightWidgetIds, 0, allWidgetIds, 0, lightWidgetIds.length);
        System.arraycopy(rollerWidgetIds, 0, allWidgetIds, lightWidgetIds.length, rollerWidgetIds.length);
        System.arraycopy(groupWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length, groupWidgetIds.length);
        System.arraycopy(sensorWidgetIds, 0, allWidgetIds, lightWidgetIds.length + rollerWidgetIds.length + groupWidgetIds.length, sensorWidgetIds.length);

        return allWidgetIds;
    }

    /**
     * Scene IDs come first, followed by alarm IDs; the result feeds updateSceneWidgets.
     */
    public static int[] getSceneAndAlarmWidgetIDs(Context context) {
        if (getAppWidgetManager(context) == null) return new int[0];

        int[] sceneWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderScenes.class));
        int[] alarmWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAlarms.class));

        int[] allWidgetIds = new int[sceneWidgetIds.length + alarmWidgetIds.length];
        System.arraycopy(sceneWidgetIds, 0, allWidgetIds, 0, sceneWidgetIds.length);
        System.arraycopy(alarmWidgetIds, 0, allWidgetIds, sceneWidgetIds.length, alarmWidgetIds.length);
        return allWidgetIds;
    }

    /**
     * Sums the widget counts of all six providers without building a combined array; the update
     * methods use a zero result to skip broadcasting.
     */
    public static int getWidgetCount(Context context) {
        if (getAppWidgetManager(context) == null) return 0;
        int lightWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderLightsRelays.class)).length;
        int rollerWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderSensorsEMeters.class)).length;
        int sceneWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderScenes.class)).length;
        int groupWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderGroups.class)).length;
        int sensorWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderRollers.class)).length;
        int alarmWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProviderAlarms.class)).length;

        return lightWidgetIds + rollerWidgetIds + sceneWidgetIds + groupWidgetIds + sensorWidgetIds + alarmWidgetIds;
    }

    /**
     * Sends at most two broadcasts, one for device and group widgets and one for scene and alarm
     * widgets, and skips any group that has no widgets.
     */
    public static void updateAllWidgets(Context context) {

        int[] deviceWidgetIds = getDeviceAndGroupWidgetIDs(context);
        if (deviceWidgetIds.length > 0) {
            updateDeviceAndGroupWidgets(context, deviceWidgetIds);
        }

        int[] sceneAndAlarmWidgetIds = getSceneAndAlarmWidgetIDs(context);
        if (sceneAndAlarmWidgetIds.length > 0) {
            updateSceneWidgets(context, sceneAndAlarmWidgetIds);
        }
    }

    /**
     * Broadcasts an explicit FORCE_UPDATE_DEVICE_WIDGETS intent to WidgetProviderLightsRelays
     * carrying the given IDs. Nothing is sent when no widget of any provider exists.
     */
    public static void updateDeviceAndGroupWidgets(Context context, int[] widgetIds) {
        if (getWidgetCount(context) == 0) return;
        Intent intent = new Intent(context, WidgetProviderLightsRelays.class);
        intent.setAction("cloud.elrarex.action.FORCE_UPDATE_DEVICE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Same pattern as updateDeviceAndGroupWidgets, but the action and the target provider are the
     * scene ones.
     */
    public static void updateSceneWidgets(Context context, int[] widgetIds) {
        if (getWidgetCount(context) == 0) return;
        Intent intent = new Intent(context, WidgetProviderScenes.class);
        intent.setAction("cloud.elrarex.action.FORCE_UPDATE_SCENE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the first widget bound to deviceId, searching in getAllWidgetIDs order, or 0 when
     * none matches. Group widgets match only when includeGroupDevices is true and deviceId appears
     * in their stored device array. Any other widget matches when its stored ID is exactly equal.
     */
    public static int widgetIdForDevice(Context context, String deviceId, boolean includeGroupDevices) {
        int[] allWidgetIds = WidgetUtils.getAllWidgetIDs(context);
        for (int widgetId : allWidgetIds) {
            if (DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_TYPE").equalsIgnoreCase("group")) {
                if (includeGroupDevices) {
                    JSONArray groupDevices = DefaultPreferences.getJSONArray(context, "WIDGET_" + widgetId + "_GROUP_DEVICES");
                    for (int i = 0; i < groupDevices.length(); i++) {
                        // A group array entry that cannot be read as a string is skipped, so the
                        // search goes on with the next entry.
                        try {
                            String deviceIdInWidgetId = groupDevices.getString(i);
                            if (deviceIdInWidgetId != null && deviceIdInWidgetId.equals(deviceId)) {
                                return widgetId;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                if (DefaultPreferences.getString(context, "WIDGET_" + widgetId).equals(deviceId)) {
                    return widgetId;
                }
            }
        }
        return 0;
    }

    /**
     * Starts a bulk status refresh for the device and group widgets in widgetIds. A second call is
     * rejected while the updating flag is set and less than 10 seconds have passed since the last
     * start. Once 10 seconds have passed, a new refresh may start even if the flag is still set.
     */
    public static void refreshDeviceWidgets(Context context, int[] widgetIds, AppWidgetManager manager) {

        if (ShellyApplication.deviceWidgetsAreUpdating && ((System.currentTimeMillis() - ShellyApplication.lastDeviceWidgetsUpdateMillis) < 10000)) {
            Utils.logData("|---> Widgets are already updating. Bailing out.. <---|");
            return;
        }

        DeviceDataTranslator.init(context);
        // The set holds bulk-request strings for plain devices and group members. When it is
        // empty, nothing is refreshed and no text changes.
        Set<String> devicesIDs = getBulkUpdateItems(context, widgetIds);

        Utils.logData("WidgetUtils.refreshAllWidgets()");

        if (!devicesIDs.isEmpty()) {
            if (Utils.isConnectedToAnyNetworkNew(context)) {

                // The flag and timestamp are set before the refresh starts, so a call that arrives
                // during the refresh hits the 10-second guard above.
                ShellyApplication.deviceWidgetsAreUpdating = true;
                ShellyApplication.lastDeviceWidgetsUpdateMillis = System.currentTimeMillis();
                WidgetProviderLightsRelays.startRefreshAnimation(context, widgetIds);
                VendorSpecificUtils.updateDeviceAndWidgetStatuses(context);

            } else {
                // Without a network, each widget only gets its last-update text rewritten, with
                // the flag passed as true; no request is made.
                for (int widgetId : widgetIds) {
                    WidgetProviderLightsRelays.setLastUpdateText(context, widgetId, manager, true);
                }
            }
        }
    }

    /**
     * Same guard-then-refresh flow as refreshDeviceWidgets, but it uses the scene flag and
     * timestamp and the supplied provider interface for the animation and the offline text.
     */
    public static void refreshSceneAndAlarmWidgets(Context context, int[] widgetIds, AppWidgetManager manager, WidgetProvidersInterface widgetProviderInterface) {

        if (ShellyApplication.sceneWidgetsAreUpdating && ((System.currentTimeMillis() - ShellyApplication.lastSceneWidgetsUpdateMillis) < 10000)) {
            Utils.logData("|---> Widgets are already updating. Bailing out.. <---|");
            return;
        }

        DeviceDataTranslator.init(context);
        Set<String> scenesIDs = getBulkUpdateScenesAndAlarms(context, widgetIds);

        Utils.logData("WidgetUtils.refreshSceneAndAlarmWidgets()");

        if (!scenesIDs.isEmpty()) {

            if (Utils.isConnectedToAnyNetworkNew(context)) {

                ShellyApplication.sceneWidgetsAreUpdating = true;
                ShellyApplication.lastSceneWidgetsUpdateMillis = System.currentTimeMillis();
                widgetProviderInterface.startRefreshAnimation(context, widgetIds);
                VendorSpecificUtils.updateSceneAndAlarmWidgetStatuses(context);

            } else {

                for (int widgetId : widgetIds) {
                    widgetProviderInterface.setLastUpdateText(context, widgetId, manager, true);
                }
            }
        }
    }

    /**
     * Returns the set built by getScenesIDs with the alarm IDs added to it. The set removes
     * duplicates, so an ID stored on both a scene and an alarm widget appears once.
     */
    public static Set<String> getBulkUpdateScenesAndAlarms(Context context, int[] widgetIds) {
        Set<String> ids = getScenesIDs(context, widgetIds);
        ids.addAll(getAlarmsIDs(context, widgetIds));
        return ids;
    }

    /**
     * Collects the raw stored IDs of widgets whose type is exactly "scene"; widgets with an empty
     * ID are skipped. Unlike getBulkUpdateItems, the IDs are not passed through ApiProxy.
     */
    public static Set<String> getScenesIDs(Context context, int[] widgetIds) {

        Set<String> scenesIDs = new HashSet<>();
        for (int widgetId : widgetIds) {
            String deviceId = DefaultPreferences.getString(context, "WIDGET_" + widgetId);
            String type = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_TYPE");
            if (!deviceId.isEmpty() && type.equals("scene")) {
                scenesIDs.add(deviceId);
            }
        }
        return scenesIDs;
    }

    /**
     * Same as getScenesIDs, for widgets whose type is exactly "alarm".
     */
    public static Set<String> getAlarmsIDs(Context context, int[] widgetIds) {

        Set<String> alarmsIDs = new HashSet<>();
        for (int widgetId : widgetIds) {
            String deviceId = DefaultPreferences.getString(context, "WIDGET_" + widgetId);
            String type = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_TYPE");
            if (!deviceId.isEmpty() && type.equals("alarm")) {
                alarmsIDs.add(deviceId);
            }
        }
        return alarmsIDs;
    }

    /**
     * Builds the set of device strings for a bulk status request. Widgets missing an ID or a type
     * are skipped. Scene and alarm widgets add nothing. Any other type adds its own ID, and a
     * group adds each of its member IDs, all converted by
     * ApiProxy.prepareDeviceStringForBulkRequest. Two widgets that convert to the same string add
     * one entry.
     */
    public static Set<String> getBulkUpdateItems(Context context, int[] widgetIds) {

        Set<String> devicesIDs = new HashSet<>();
        for (int widgetId : widgetIds) {
            String deviceId = DefaultPreferences.getString(context, "WIDGET_" + widgetId);
            String type = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_TYPE");
            if (deviceId.isEmpty() || type.isEmpty()) continue;
            if (!type.equals("scene") && !type.equals("group") && !type.equals("alarm")) {
                devicesIDs.add(ApiProxy.prepareDeviceStringForBulkRequest(deviceId));
            } else if (type.equals("group")) {
                String groupType = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_GROUP_TYPE");
                // Groups with no group type, or of type "thermostat", add no members to the
                // request.
                if (groupType.isEmpty() || groupType.equals("thermostat")) continue;
                JSONArray groupDevices = DefaultPreferences.getJSONArray(context, "WIDGET_" + widgetId + "_GROUP_DEVICES");
                for (int i = 0; i < groupDevices.length(); i++) {
                    try {
                        // The loop variable is reused here, but it was already consumed above for
                        // this widget, so no later step needs its value.
                        deviceId = groupDevices.getString(i);
                        if (deviceId != null && !deviceId.isEmpty()) {
                            devicesIDs.add(ApiProxy.prepareDeviceStringForBulkRequest(deviceId));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return devicesIDs;
    }

    /**
     * Replaces each selected widget with a logged-out overlay that opens MainActivity when tapped.
     * With userName null, every ID in widgetIds is disabled. Otherwise only widgets whose "_USER"
     * preference equals userName are disabled.
     */
    public static void disableWidgets(Context context, int[] widgetIds, String userName) {
        if (widgetIds.length > 0) {
            cloud.elrarex.smartcontrol.Utils.logData("Disabling " + widgetIds.length + " widget" + ((widgetIds.length != 1) ? "s" : ""));
            ArrayList<Integer> widgetIdList = new ArrayList<>();
            for (int id : widgetIds) {
                if (userName != null) {
                    if (DefaultPreferences.getString(context.getApplicationContext(), "WIDGET_" + id + "_USER").equals(userName)) {
                        widgetIdList.add(id);
                    }
                } else {
                    widgetIdList.add(id);
                }
            }
            for (int id : widgetIdList) {
                // The layout is picked per widget by determineWidgetLayout, so each disabled
                // widget keeps its normal layout under the overlay.
                RemoteViews disabledRemoteViews = new RemoteViews(context.getPackageName(), WidgetUtils.determineWidgetLayout(context, id));
                disabledRemoteViews.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.widget_shelly_is_logged_out).toUpperCase());
                disabledRemoteViews.setOnClickPendingIntent(R.id.rlNotAvailable, WidgetUtils.mainActivityPendingIntent(context, id));
                disabledRemoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
                disabledRemoteViews.setViewVisibility(R.id.tvNotAvailableTitle, View.VISIBLE);
                cloud.elrarex.smartcontrol.Utils.logData("Disabling widget " + id + "...");
                AppWidgetManager.getInstance(context).updateAppWidget(id, disabledRemoteViews);
            }
        }
    }

    /**
     * Maps the stored widget type to a layout resource. Roller, sensor, scene and group widgets
     * pick a landscape or portrait variant from the current widget size. Unknown types fall back
     * to the placeholder layout. For example, a roller widget measured at 250 by 110 gets
     * widget_roller_landscape.
     */
    public static int determineWidgetLayout(Context context, int widgetId) {
        String deviceType = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_TYPE");
        cloud.elrarex.smartcontrol.Utils.logData("deviceType for widget " + widgetId + " [" + DefaultPreferences.getString(context, "WIDGET_" + widgetId) + "] is " + deviceType);
        switch (deviceType) {
            case "light":
            case "relay":
                return R.layout.widget_plug;
            case "roller":
                if (WidgetUtils.widgetIsLandscape(WidgetUtils.getWidgetSize(context, AppWidgetManager.getInstance(context), widgetId, null))) {
                    return R.layout.widget_roller_landscape;
                }
                return R.layout.widget_roller_portrait;
            case "sensor":
                if (WidgetUtils.widgetIsLandscape(WidgetUtils.getWidgetSize(context, AppWidgetManager.getInstance(context), widgetId, null))) {
                    return R.layout.widget_sensor_landscape;
                }
                return R.layout.widget_sensor_portrait;
            case "scene":
                if (WidgetUtils.widgetIsLandscape(WidgetUtils.getWidgetSize(context, AppWidgetManager.getInstance(context), widgetId, null))) {
                    return R.layout.widget_scene_landscape;
                }
                return R.layout.widget_scene_portrait;
            case "emeter":
                return R.layout.widget_emeter;
            case "alarm":
                return R.layout.widget_alarm;
            case "group":
                String groupType = DefaultPreferences.getString(context, "WIDGET_" + widgetId + "_GROUP_TYPE");
                cloud.elrarex.smartcontrol.Utils.logData("and group type is " + groupType);
                // Roller groups reuse the single-roller layouts; every other group type gets an
                // on/off group layout.
                if (groupType.equals("roller")) {
                    if (WidgetUtils.widgetIsLandscape(WidgetUtils.getWidgetSize(context, AppWidgetManager.getInstance(context), widgetId, null))) {
                        return R.layout.widget_roller_landscape;
                    } else {
                        return R.layout.widget_roller_portrait;
                    }
                }
                if (WidgetUtils.widgetIsLandscape(WidgetUtils.getWidgetSize(context, AppWidgetManager.getInstance(context), widgetId, null))) {
                    return R.layout.widget_group_on_off_landscape;
                } else {
                    return R.layout.widget_group_on_off_portrait;
                }
            default:
                return R.layout.widget_placeholder;
        }
    }

    /**
     * Returns whether userName is among the logged-in users. When it is not, the logged-out
     * overlay is set on the caller's RemoteViews, and the caller still has to push those views.
     */
    public static boolean checkIfWidgetUserIsLoggedIn(Context context, String userName, int widgetId, RemoteViews remoteViews) {
        if (!PerUserPreferences.getAllLoggedUsers().contains(userName)) {
            remoteViews.setViewVisibility(R.id.tvNotAvailableTitle, View.VISIBLE);
            remoteViews.setTextViewText(R.id.rlNotAvailable, context.getString(R.string.widget_shelly_is_logged_out).toUpperCase());
            remoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.rlNotAvailable, mainActivityPendingIntent(context, widgetId));
            return false;
        }
        return true;
    }

    /**
     * The intent carries no extras, so its data URI is the same for every widget. The widget ID as
     * request code keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT refreshes an
     * existing one.
     */
    public static PendingIntent mainActivityPendingIntent(Context context, int widgetId) {
        Intent openAppPendingIntent = new Intent(context, MainActivity.class);
        openAppPendingIntent.setAction(Intent.ACTION_MAIN);
        openAppPendingIntent.setData(Uri.parse(openAppPendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getActivity(context, widgetId, openAppPendingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the broadcast a refresh button fires. Because setData encodes the whole intent,
     * extras included, the intent for each widget differs under Intent.filterEquals. Together with
     * the widget ID as request code, each widget gets its own PendingIntent.
     */
    public static PendingIntent widgetRefreshPendingIntent(Context context, int widgetIdToRefresh, Class<?> widgetProviderClass) {
        Intent intent = new Intent(context, widgetProviderClass);
        intent.setAction("cloud.elrarex.action.REFRESH_WIDGET_DATA");
        intent.putExtra("cloud.elrarex.extra.WIDGET_ID", widgetIdToRefresh);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetIdToRefresh});
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getBroadcast(context, widgetIdToRefresh, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Handles three cases. A named device that is offline gets the OFFLINE overlay, which opens
     * the app when tapped. An online device has the overlay hidden. An offline device with an
     * empty name leaves the views untouched.
     */
    public static void checkIfDeviceIsOnline(Context context, ShellyDevice shellyDevice, int widgetId, RemoteViews outDisabledRemoteViews) {
        if (!shellyDevice.getName().isEmpty() && !shellyDevice.isOnline()) {
            outDisabledRemoteViews.setViewVisibility(R.id.tvNotAvailableTitle, View.VISIBLE);
            outDisabledRemoteViews.setTextViewText(R.id.rlNotAvailable, "OFFLINE");
            outDisabledRemoteViews.setViewVisibility(R.id.rlNotAvailable, View.VISIBLE);
            outDisabledRemoteViews.setOnClickPendingIntent(R.id.rlNotAvailable, mainActivityPendingIntent(context, widgetId));
        } else if (shellyDevice.isOnline()) {
            outDisabledRemoteViews.setViewVisibility(R.id.tvNotAvailableTitle, View.GONE);
            outDisabledRemoteViews.setViewVisibility(R.id.rlNotAvailable, View.GONE);
        }
    }

    /**
     * Uses the default on/off action, which contains no dash and so adds no sub-action extra.
     */
    public static PendingIntent widgetButtonClickPendingIntent(Context context, int widgetId, Class<?> widgetProviderClass) {
        return widgetButtonClickPendingIntent(context, widgetId, "cloud.elrarex.action.BTN_ON_OFF_CLICKED", widgetProviderClass);
    }

    public static PendingIntent widgetButtonClickPendingIntent(Context context, int widgetId, String widgetAction, Class<?> widgetProviderClass) {
        // The action may carry a sub-action after a dash, passed on as an extra
        String[] actionParts = widgetAction.split("-");

        Intent intent = new Intent(context, widgetProviderClass);
        intent.setAction(actionParts[0]);
        if (actionParts.length > 1) {
            intent.putExtra("cloud.elrarex.extra.WIDGET_ACTION", actionParts[1]);
        }
        intent.putExtra("cloud.elrarex.extra.WIDGET_ID", widgetId);
        // Encoding the intent, sub-action included, into its data URI makes each button action on
        // a widget a distinct PendingIntent.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        Utils.logData("Intent set to action " + intent.getAction());
        Utils.logData("Intent set to URI " + intent.getData());
        // The request code is offset by 100 from the widget ID used by the other PendingIntents.
        // The intents also differ in data, since the whole intent is encoded into its URI.
        return PendingIntent.getBroadcast(context, widgetId - 100, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Refreshes the given widgets after the system asks for an update. It first loads the stored
     * username into Utils and stops if the per-user username is empty. It then collects device and
     * scene/alarm IDs and stops if both sets are empty. Unlike the refresh methods above, it
     * neither checks nor sets the updating flags.
     */
    public static void updateAppWidgets(Context context, AppWidgetManager appWidgetManager, WidgetProvidersInterface widgetProvidersInterface, int[] appWidgetIds) {

        Utils.setUsername(DefaultPreferences.getString(context, "username"));
        if (PerUserPreferences.getString("username", "").isEmpty()) {
            Utils.logData("Widget but no username. What??!");
            return;
        }

        Utils.logData("! Widget(s) updated: " + Arrays.toString(appWidgetIds) + " !!!!!!!!!!!!!!!!!!!!!!");


        Set<String> deviceIds = getBulkUpdateItems(context, appWidgetIds);
        Set<String> sceneIds = getBulkUpdateScenesAndAlarms(context, appWidgetIds);

        if (deviceIds.isEmpty() && sceneIds.isEmpty()) {
            return;
        }

        if (Utils.isConnectedToAnyNetwork(context)) {

            // One refresh animation covers all given widgets; each status update is then started
            // only for the kinds that actually have IDs.
            widgetProvidersInterface.startRefreshAnimation(context, appWidgetIds);

            if (!deviceIds.isEmpty()) {
                VendorSpecificUtils.updateDeviceAndWidgetStatuses(context);
            }

            if (!sceneIds.isEmpty()) {
                VendorSpecificUtils.updateSceneAndAlarmWidgetStatuses(context);
            }

        } else {

            // Offline case: only the last-update text is rewritten, with the flag passed as true.
            for (int widgetId : appWidgetIds) {
                widgetProvidersInterface.setLastUpdateText(context, widgetId, appWidgetManager, true);
            }
        }
    }

    /**
     * Shows the stored last-update time. Times from today show only the time, such as "14:05", and
     * earlier ones put day and month before the time. A stored value of 0 leaves the text view
     * unchanged.
     */
    public static void setLastUpdateText(Context context, int widgetId, RemoteViews outInactiveRemoteViews) {
        Date now = new Date();
        long millis = DefaultPreferences.getLong(context, "WIDGET_" + widgetId + "_LAST_UPDATE", 0);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        if (millis != 0) {
            Date updateDate = new Date(millis);
            if (Utils.areDatesOnSameDay(now, updateDate)) {
                outInactiveRemoteViews.setTextViewText(R.id.tvLastUpdate, simpleTimeFormat.format(updateDate));
            } else {
                outInactiveRemoteViews.setTextViewText(R.id.tvLastUpdate, simpleDateTimeFormat.format(updateDate));
            }
        }
    }

    // widgetInfo can be null, in that case the method reads the widget options from the AppWidgetManager
    public static Point getWidgetSize(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle widgetInfo) {
        // The boolean comes from a resource, so its value follows the device's current
        // configuration.
        boolean inPortrait = context.getResources().getBoolean(R.bool.isPortrait);
        if (widgetInfo == null) widgetInfo = appWidgetManager.getAppWidgetOptions(widgetId);
        Point point = new Point();
        // In portrait, the width is the minimum reported width and the height the maximum reported
        // height; in landscape it is the other way round. A missing option reads as 0.
        point.x = widgetInfo.getInt(inPortrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        point.y = widgetInfo.getInt(inPortrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return point;
    }

    public static boolean widgetIsLandscape(Point widgetSize) {
        // A square widget counts as landscape, and so does a widget with no size options, since it
        // reads as 0 by 0.
        return widgetSize.x >= widgetSize.y;
    }

    public static RemoteViews placeHolderView(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_placeholder);
    }

    /**
     * Swaps the refresh icon for a progress bar, or back again, and pushes the given views right
     * away. Starting also schedules the later stop through VendorSpecificUtils.
     */
    public static void updateRefreshView(Context context, int widgetId, RemoteViews widgetRemoteViews, boolean startRefreshing) {
        Utils.logData("WidgetUtils.updateRefreshView()");
        if (startRefreshing) {
            widgetRemoteViews.setViewVisibility(R.id.ivRefresh, View.GONE);
            widgetRemoteViews.setViewVisibility(R.id.pbRefresh, View.VISIBLE);
            VendorSpecificUtils.scheduleWidgetUpdateRefreshStop(context);
        } else {
            widgetRemoteViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
            widgetRemoteViews.setViewVisibility(R.id.pbRefresh, View.GONE);
        }
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, widgetRemoteViews);
    }

    /**
     * After a failed control request, only the loading indicators are hidden: the two scene
     * spinners, or the button spinner for device widgets. The views are then pushed without
     * changing any state text.
     */
    public static void controllingDeviceOrSceneFailed(VolleyError error, AppWidgetManager appWidgetManager, RemoteViews remoteViews, int widgetId, boolean isScene) {
        Utils.logData("Error controlling device: " + error);
        if (isScene) {
            remoteViews.setViewVisibility(R.id.pvEnableSceneLoading, View.GONE);
            remoteViews.setViewVisibility(R.id.pvSceneRunLoading, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.pvButtonLoading, View.GONE);
        }
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * The button arrays default to empty rather than null.
     */
    public static class WidgetViewInfo {
        RemoteViews remoteViews;
        int[] buttonIds = {};
        String[] buttonActions = {};
    }

    /**
     * Groups a widget ID, its RemoteViews and an orientation value, all set only by the
     * constructor.
     */
    public static class CashedWidgetRemoteViews {
        int widgetId;
        RemoteViews remoteViews;
        int widgetOrientation;

        public CashedWidgetRemoteViews(int widgetId, RemoteViews remoteViews, int widgetOrientation) {
            this.widgetId = widgetId;
            this.remoteViews = remoteViews;
            this.widgetOrientation = widgetOrientation;
        }
    }
}
