/*
 * Background job that picks the widget ids whose stored type is "scene" and hands them to the
 * device worker's sendRefresh, which broadcasts the force-update to the provider.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.Utils;

import java.util.Arrays;

/**
 * Refreshes the scene widgets through the widget provider.
 */
public class WidgetScenesUpdateListenableWorker extends Worker {

    public WidgetScenesUpdateListenableWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        // This filter is the exact complement of the device worker's, so each widget id falls to
        // exactly one of the two workers.
        WidgetDevicesUpdateListenableWorker.sendRefresh(c, Arrays.stream(Utils.getWidgetIDs(c))
                .filter(id -> Preferences.getString(c, "WIDGET_" + id + "_TYPE").equals("scene"))
                .toArray());
        return Result.success();
    }
}
