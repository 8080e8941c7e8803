package cloud.elrarex.smartcontrol.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloud.elrarex.smartcontrol.activities.MainActivity;

/**
 * The car screen's requests to the phone (AUTO_LOGIN, AUTO_SYNCHRONIZE): MainActivity is brought up with the
 * request, and opens the log-in page or the car's device chooser.
 */
public class AutoRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(context, MainActivity.class).setAction(intent.getAction())
                .putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
