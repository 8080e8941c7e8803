/*
 * Background job that collects every widget id whose stored type is not "scene" and broadcasts a
 * force-update action carrying those ids to the widget provider. The scene worker reuses
 * sendRefresh with the opposite filter, so the two jobs split the widgets between them.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider;

import java.util.Arrays;

/**
 * Refreshes the device and group widgets (every widget but the scene ones): the widget provider
 * fetches their devices' status and redraws them.
 */
public class WidgetDevicesUpdateListenableWorker extends Worker {

    public WidgetDevicesUpdateListenableWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        // A widget is kept unless its WIDGET_<id>_TYPE preference is exactly "scene". For example,
        // ids 4 (scene) and 7 (switch) give [7].
        int[] widgetIds = Arrays.stream(Utils.getWidgetIDs(c))
                .filter(id -> !Preferences.getString(c, "WIDGET_" + id + "_TYPE").equals("scene"))
                .toArray();
        sendRefresh(c, widgetIds);
        // Reports success whether or not a broadcast went out.
        return Result.success();
    }

    static void sendRefresh(Context c, int[] widgetIds) {
        Utils.logData("Widget worker refreshes " + Arrays.toString(widgetIds));
        // With no ids, nothing is broadcast and the provider is not woken. The ids are still
        // logged first.
        if (widgetIds.length == 0) return;
        Intent intent = new Intent(c, ShellyWidgetProvider.class);
        intent.setAction("cloud.elrarex.action.FORCE_UPDATE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        c.sendBroadcast(intent);
    }
}
