/*
 * Registers this device for push notifications for the current user and unregisters it for a given
 * user. registerFCM asks MyFirebaseMessagingService for a token and, in that callback, sends the
 * server an id built from a device UUID (created once and kept in preferences) joined to the
 * username. The static REGISTRATIONS list, shared by both methods, stops the same user from
 * registering twice in one process. unregisterFirebaseUser drops the user from that list and
 * always runs its callback.
 */
package cloud.elrarex.smartcontrol.FCM;

import android.content.Context;

import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class FCMUtils {

    /**
     * Usernames registered since the process started; a user is added only after
     * registerForNotifications returns without throwing, so a failed attempt can be retried.
     */
    public static List<String> REGISTRATIONS = new ArrayList<>();

    public static void registerFCM(Context context) {

        if (REGISTRATIONS.contains(Utils.getUsername())) {
            return;
        }

        Utils.logData("FCM REGISTER!");

        //get now the token and store/send to our server
        MyFirebaseMessagingService.getToken(context, () -> {
            //send token to server
            JSONObject jsonObject = new JSONObject();

            try {
                if (!Utils.hasUsername()) {
                    Utils.logData("registerFCM -> missing username");
                    return;
                }

                String un = Utils.getUsername();
                jsonObject.put("username", un);

                String uuid = DefaultPreferences.getString(context, "notificationUUID");
                String fbToken = DefaultPreferences.getString(context, "fbToken");
                String devicename = Utils.getDeviceName();

                // The UUID is made on the first registration and reused after that, so every
                // account on this device shares one prefix.
                if (uuid.isEmpty()) {
                    uuid = UUID.randomUUID().toString();
                    DefaultPreferences.put(context, "notificationUUID", uuid);
                }

                // The server id is uuid + "_" + username, e.g. uuid "abc" and user "bob" give
                // "abc_bob"; unregistering builds the same string.
                ApiProxy.registerForNotifications(
                    context,
                    uuid + "_" + un,
                    devicename,
                    fbToken,
                    jsonObject.toString()
                );

                REGISTRATIONS.add(Utils.getUsername());
                Utils.logData("FCM REGISTERED!!");
            } catch (Exception ex) {
                //ignore exception
            }
        });
    }

    public static void unregisterFirebaseUser(Context context, String userName, Runnable end) {
        REGISTRATIONS.remove(userName);
        String uuid = DefaultPreferences.getString(context, "notificationUUID");
        // With no stored UUID or an empty username there is no id to send, so the callback runs at
        // once.
        if (!uuid.isEmpty() && !userName.isEmpty()) {
            ApiProxy.unregisterFromNotifications(context, uuid + "_" + userName, () -> {
                if (end != null) {
                    end.run();
                }
            });
        } else {
            if (end != null) {
                end.run();
            }
        }
    }
}
