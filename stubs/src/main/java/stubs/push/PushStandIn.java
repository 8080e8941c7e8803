package stubs.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push service on the phone (not the real one): it issues a registration token and delivers a
 * data message, each handed to the app's messaging service (the service whose filter holds MESSAGING_EVENT) in the
 * intent form the system uses: NEW_TOKEN with "token", or RECEIVE with the message's data as extras and a message
 * id of its own (the service drops a message whose id it has seen).
 */
public class PushStandIn {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private final Context context;
    public String token;

    public PushStandIn(Context context) {
        this.context = context;
    }

    /** Issues a new token and hands it to the app. */
    public String issueToken() {
        token = "standin-" + UUID.randomUUID();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        return token;
    }

    /** Delivers a data message to the app. */
    public void deliver(Map<String, String> data) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:" + UUID.randomUUID())
                .putExtra("from", "standin");
        for (Map.Entry<String, String> e : data.entrySet()) receive.putExtra(e.getKey(), e.getValue());
        deliver(receive);
    }

    private void deliver(Intent event) {
        ResolveInfo info = context.getPackageManager().resolveService(new Intent(MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
        if (info == null) throw new IllegalStateException("no service for " + MESSAGING_EVENT + " in the manifest");
        Class<? extends Service> type;
        try {
            type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent(MESSAGING_EVENT)).create();
        try {
            ((FirebaseMessagingService) service.get()).handleIntent(event);
        } finally {
            service.destroy();
        }
    }
}
