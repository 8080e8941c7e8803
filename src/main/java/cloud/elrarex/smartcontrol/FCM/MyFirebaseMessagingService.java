package cloud.elrarex.smartcontrol.FCM;

import android.content.Context;

import androidx.annotation.NonNull;

import cloud.elrarex.smartcontrol.DefaultPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The push-messaging service: a message's data goes to IncomingNotificationProcessor; a newly issued token is
 * stored as "fbToken".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final List<Runnable> waitingForToken = new ArrayList<>();

    /** Runs onToken once the stored token is there: now, or when the service is handed one. */
    public static void getToken(Context context, Runnable onToken) {
        synchronized (waitingForToken) {
            if (DefaultPreferences.getString(context, "fbToken").isEmpty()) {
                waitingForToken.add(onToken);
                return;
            }
        }
        onToken.run();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        new IncomingNotificationProcessor(this).process(message.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        DefaultPreferences.put(this, "fbToken", token);
        List<Runnable> waiting;
        synchronized (waitingForToken) {
            waiting = new ArrayList<>(waitingForToken);
            waitingForToken.clear();
        }
        for (Runnable r : waiting) r.run();
    }
}
