/*
 * Schedules background WorkManager jobs that refresh the device and scene widgets, asks the user
 * to turn on location through the Play services settings dialog, and gathers stored scenes,
 * devices and groups for wearables. Every job uses a fixed unique name with the REPLACE policy, so
 * a new call cancels the pending job of that name instead of queueing a second copy. Every refresh
 * job waits for a connected network. Lookups for wearables go through PerUserPreferences, trying a
 * scene first, then a device, then a group.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyScene;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorSpecificUtils {

    /**
     * Delay in seconds before the refresh-stop job runs; scheduleWidgetUpdateRefreshStop pairs it
     * with TimeUnit.SECONDS.
     */
    public static final int WIDGET_UPDATE_REFRESH_STOP_DELAY = 4;

    /**
     * Unique work names for the one-time jobs below; with REPLACE, enqueueing under a name that
     * already has a pending job cancels that job.
     */
    public static final String WORK_NAME_DEVICES_WIDGET_UPDATE_NETWORK_REQUEST = "WidgetUpdateDevicesListenableWork";
    public static final String WORK_NAME_SCENES_WIDGET_UPDATE_NETWORK_REQUEST = "WidgetUpdateScenesListenableWork";
    public static final String WORK_NAME_WIDGET_REFRESH_STOP = "WidgetRefreshStopWork";

    /**
     * Starts the location settings check only when the dialog has been neither shown nor
     * dismissed, and then returns true at once, before the check's outcome is known. In every
     * other case nothing is started and false is returned.
     */
    public static boolean promptEnableLocation(Activity activity, boolean dialogHasBeenShown, boolean dialogHasBeenDismissed) {

        if (!dialogHasBeenShown && !dialogHasBeenDismissed) {
            LocationRequest locationRequest = LocationRequest.create();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
            SettingsClient client = LocationServices.getSettingsClient(activity);
            // The check runs asynchronously; only a failure that Play services can resolve leads
            // to the system dialog, while success or any other failure shows nothing.
            client.checkLocationSettings(builder.build())
                    .addOnFailureListener(e -> {
                        if (e instanceof ResolvableApiException) {
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // 748 is the request code that comes back to the activity with the
                                // dialog's result.
                                resolvable.startResolutionForResult(activity, 748);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    public static void scheduleWidgetUpdate(Context c) {
        Utils.logData("scheduleWidgetUpdate - staring workers");
        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        PeriodicWorkRequest periodicDevicesWidgetUpdateListenableWork = new PeriodicWorkRequest.Builder(WidgetDevicesUpdateListenableWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        PeriodicWorkRequest periodicScenesWidgetUpdateListenableWork = new PeriodicWorkRequest.Builder(WidgetScenesUpdateListenableWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        // REPLACE cancels any periodic job already enqueued under the same name, so a repeated
        // call restarts both schedules rather than adding duplicates.
        WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork("PeriodicDevicesWidgetUpdateListenableWork", ExistingPeriodicWorkPolicy.REPLACE, periodicDevicesWidgetUpdateListenableWork);
        WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork("PeriodicScenesWidgetUpdateListenableWork", ExistingPeriodicWorkPolicy.REPLACE, periodicScenesWidgetUpdateListenableWork);
    }


    /**
     * Each call cancels a pending stop job and starts a new 4-second delay, so calls at 0 s and 3
     * s make the stop job run at about 7 s, not 4 s.
     */
    public static void scheduleWidgetUpdateRefreshStop(Context c) {
        OneTimeWorkRequest oneTimeWidgetRefreshStopWork = new OneTimeWorkRequest.Builder(WidgetRefreshStopWorker.class)
                .setInitialDelay(WIDGET_UPDATE_REFRESH_STOP_DELAY, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(c)
                .enqueueUniqueWork(WORK_NAME_WIDGET_REFRESH_STOP, ExistingWorkPolicy.REPLACE, oneTimeWidgetRefreshStopWork);
    }

    /**
     * Asks for one device-widget refresh as soon as a network is available, replacing a refresh
     * still pending under the same name.
     */
    public static void updateDeviceAndWidgetStatuses(Context c) {
        Utils.logData("updateDeviceAndWidgetStatuses - staring workers");
        OneTimeWorkRequest oneTimeDevicesWidgetUpdateListenableWork = new OneTimeWorkRequest.Builder(WidgetDevicesUpdateListenableWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        WorkManager.getInstance(c)
                .enqueueUniqueWork(WORK_NAME_DEVICES_WIDGET_UPDATE_NETWORK_REQUEST, ExistingWorkPolicy.REPLACE, oneTimeDevicesWidgetUpdateListenableWork);
    }

    /**
     * Uses its own unique name, so it never replaces a pending device refresh.
     */
    public static void updateSceneAndAlarmWidgetStatuses(Context c) {
        Utils.logData("updateAlarmWidgetStatuses - staring workers");
        OneTimeWorkRequest oneTimeScenesWidgetUpdateListenableWork = new OneTimeWorkRequest.Builder(WidgetScenesUpdateListenableWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();

        WorkManager.getInstance(c)
                .enqueueUniqueWork(WORK_NAME_SCENES_WIDGET_UPDATE_NETWORK_REQUEST, ExistingWorkPolicy.REPLACE, oneTimeScenesWidgetUpdateListenableWork);
    }

    /**
     * Maps each uid to the JSON sent to wearables: a non-dummy saved scene, otherwise a device
     * with that uid, otherwise a group from the stored "groups" JSON plus its member devices
     * marked as not shown. A uid matching none of these adds nothing, and an empty list gives an
     * empty map.
     */
    public static HashMap<String, JSONObject> getHashMapForWearables(List<String> uids) {
        HashMap<String, JSONObject> hshMapWearbles = new HashMap<>();
        for (String s : uids) {
            ShellyScene scene = PerUserPreferences.getSavedScene(s);
            if (scene.isDummy()) {
                // Check if we have a device
                ShellyDevice device = PerUserPreferences.getDeviceFromDeviceList(s);
                if (device != null) {
                    hshMapWearbles.put(s, device.toJson());
                } else {
                    // Check if we have a group
                    JSONObject json = JsonHelper.stringToJsonObject(PerUserPreferences.getString("groups"));
                    JSONObject groupJson = json.optJSONObject(s);
                    if (groupJson != null) {
                        hshMapWearbles.put(s, groupJson);
                        JSONArray groupDevices = groupJson.optJSONArray("devices");
                        if (groupDevices != null) {
                            for (int i = 0; i < groupDevices.length(); i++) {
                                String groupMember = groupDevices.optString(i);
                                // A member already in the map is skipped, but a later uid in the
                                // list equal to a member overwrites that entry: for [groupA, dev1]
                                // with groupA listing dev1, dev1 is added hidden first and then
                                // replaced by its own device lookup.
                                if (!hshMapWearbles.containsKey(groupMember)) {
                                    device = PerUserPreferences.getDeviceFromDeviceList(groupMember);
                                    if (device != null) {
                                        //Add if has not been added yet
                                        hshMapWearbles.put(groupMember, device.setShownOnWearables(false).toJson());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Add all scenes
                hshMapWearbles.put(s, scene.toJSON());
            }
        }
        return hshMapWearbles;
    }

}
