package cloud.elrarex.smartcontrol.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider;

/**
 * Ends the widgets' refresh animation and clears the widgets-are-updating flag.
 */
public class WidgetRefreshStopWorker extends Worker {

    public WidgetRefreshStopWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        // The provider makes its Handler where it is built, so it is built on the main thread
        new Handler(Looper.getMainLooper()).post(
                () -> new ShellyWidgetProvider().stopRefreshAnimation(c, Utils.getWidgetIDs(c), true));
        return Result.success();
    }
}
