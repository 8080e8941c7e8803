package cloud.elrarex.smartcontrol.FCM;

import android.content.Context;

import cloud.elrarex.smartcontrol.DefaultPreferences;

/**
 * The push-messaging service. Here only the token look-up FCMUtils makes: the token the service stored as
 * "fbToken" when it was issued; the callback runs once there is one.
 */
public class MyFirebaseMessagingService {

    public static void getToken(Context context, Runnable onToken) {
        if (!DefaultPreferences.getString(context, "fbToken").isEmpty()) onToken.run();
    }
}
