/*
 * Turns incoming push payloads, given as string maps, into Android notifications. process()
 * restores the user and locale, builds a MainActivity intent with the sender and a notification
 * id, then picks a route by payload keys: a sound name gives an alarm or smoke notification,
 * notifType "periodic" gives a device card with an action button, "scnid" a scene notification,
 * "rec_id" a camera notification posted once its preview image is downloaded, and anything else a
 * general notification. Each route posts on its own channel, which
 * configureNotificationManagerForApi26AndAbove creates on API 26 and above. The static counter
 * mNotificationID feeds every id, and a static map stops a camera notification from showing twice.
 */
package cloud.elrarex.smartcontrol.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.CameraFilesManager;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;
import cloud.elrarex.smartcontrol.shelly.ShellyScene;

import com.yariksoffice.lingver.Lingver;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class IncomingNotificationProcessor {

    /**
     * Static counter, raised once per processed message. It is added to the current epoch seconds
     * so that messages in the same second get different ids, e.g. second 1000 with counter 3 and
     * then 4 gives 1003 and 1004.
     */
    public static int mNotificationID = 0;
    public static String NTF_USER_ID = "userId";

    //region device states
    private static final Map<String, Integer> deviceStates = new HashMap<>();
    static {
        // HashMap accepts a null key, so a payload with no state field still maps to the "on"
        // label through get(null).
        deviceStates.put(null, R.string.label_device_state_on);
        deviceStates.put("on", R.string.label_device_state_on);
        deviceStates.put("off", R.string.label_device_state_off);
        deviceStates.put("open", R.string.label_device_state_open);
        deviceStates.put("close", R.string.label_device_state_closed);
    }
    //endregion

    //region suggested action states
    private static final Map<String, Integer> suggestedActions = new HashMap<>();
    static {
        // A missing suggestedAction maps to the "turn on" text, matching the default "on" command.
        suggestedActions.put(null, R.string.label_Periodic_notification_turn_device_on);
        suggestedActions.put("on", R.string.label_Periodic_notification_turn_device_on);
        suggestedActions.put("off", R.string.label_Periodic_notification_turn_device_off);
        suggestedActions.put("open", R.string.label_Periodic_notification_turn_device_open);
        suggestedActions.put("close", R.string.label_Periodic_notification_turn_device_close);
    }
    //endregion

    private final Context mContext;
    //region constructor
    public IncomingNotificationProcessor(Context context) {
        this.mContext = context;
    }
    //endregion

    public static void clearAllNotifications(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) mNotificationManager.cancelAll();
    }

    //region processMessage
    public void process(Map<String, String> data) {
        // Raised before the widget check, so payloads that show nothing still move the counter.
        mNotificationID++;

        // If no user is set in memory, the username saved in default preferences is restored
        // before the per-user language lookup below.
        if (!Utils.hasUsername()) {
            String un = DefaultPreferences.getString(mContext, "username");
            Utils.setUsername(un);
        }
        //read language and set locale
        Lingver.getInstance().setLocale(mContext, new Locale(PerUserPreferences.getString("userLanguage", Locale.getDefault().getLanguage())));

        // Dividing by 1000 before the int cast keeps epoch seconds within int range. This value is
        // passed as the "notificationID" extra, which every route reads back as both its
        // PendingIntent request code and its notify id.
        int iNotificationID = (int) (System.currentTimeMillis() / 1000) + mNotificationID;

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // "usr" travels under NTF_USER_ID and "notification_value" under "username", so
        // MainActivity learns which account the tap belongs to.
        intent.putExtra(NTF_USER_ID, data.get("usr"));
        intent.putExtra("username", data.get("notification_value"));
        intent.putExtra("notificationID", iNotificationID);

        String body = data.get("body");
        // A body with this marker only refreshes the home-screen widgets and posts nothing. The
        // check runs before routing, so it also covers alarm, periodic and other payloads.
        if (null != body && body.contains("*w*ud*")) {
            Utils.logData("THIS IS A WIDGET UPDATE NOTIFICATION! NOT SHOWING IT!!!");
            Utils.updateWidgets(mContext);
            return;
        }

        //region ALARM AND SMOKE
        if (data.containsKey("sound") && data.get("sound") != null) {
            boolean specialSoundIgnored = false;
            Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.smoke);
            String channelID = "shelly_default_channel_0"; // ALERT_TYPE_GENERAL by default
            String channelName = "General";

            switch (Objects.requireNonNull(data.get("sound"))){
                case "alarm.wav":
                    soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.alarm);
                    channelID = "shelly_default_channel_alarm";
                    channelName = "ALARM";
                    break;
                case "smoke.wav":
                    soundUri =  Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.smoke);
                    channelID = "shelly_default_channel_smoke";
                    channelName = "SMOKE";
                    break;
                default:
                    specialSoundIgnored = true;
                    break;
            }

            if (specialSoundIgnored) {
                createConfiguredNotification(data, intent, channelID, channelName, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }else {
                createConfiguredNotification(data, intent, channelID, channelName, soundUri);
            }
            return;
        } // ALARM AND SMOKE
        //endregion
        //region periodic
        else if (data.containsKey("notifType") && "periodic".equals(data.get("notifType"))) {
            createPeriodicNotification(data, intent);
        }
        //endregion
        //region scene
        else if (data.containsKey("scnid")) {
            createSceneNotification(data, intent);
        }
        //endregion
        //region cam
        else if (data.containsKey("rec_id")) {
            //only camera notification!
            createCameraNotification(data, intent);

        }
        //endregion
        else { //GENERAL AS BEFORE
            createConfiguredNotification(data, intent, "shelly_default_channel_0", "General", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            return;
        }

    }
    //endregion

    //region createCameraNotification
    private static final Map<String, Boolean> camNotificationsShown = new HashMap<>();
    /**
     * Looks up the camera among every user's devices. If none matches, nothing is posted.
     * Otherwise it starts a download of the preview image and hands over a
     * ShowCameraNotificationImpl, which builds the notification with the downloaded file.
     */
    private void createCameraNotification(Map<String, String> data, Intent intent) {
        ShellyDevice cameraDevice = PerUserPreferences.getDeviceFromDeviceListAnyUser(data.get("device_id"));
        if (cameraDevice != null) {
            String notificationId = data.get("notification_id");
            String recordingId = data.get("rec_id");
            String previewUrl = data.get("preview_url");
            String notificationBody = data.get("body");
            String notificationSmallBody = data.get("description");

            // All three keys are required; a payload missing any of them posts nothing. The
            // notification id is mapped to the recording id in CameraFilesManager's shared map
            // before the download starts.
            if (notificationId != null && recordingId != null && previewUrl != null) {
                CameraFilesManager.camNotificationImages.put(notificationId, recordingId);

                CameraFilesManager.ShowNotificationInterface showNotificationInterface = new ShowCameraNotificationImpl(cameraDevice, intent, notificationSmallBody, notificationBody, recordingId);
                CameraFilesManager.DownloadCameraFileTask downloadCameraFileTask = new CameraFilesManager.DownloadCameraFileTask(notificationId, recordingId, showNotificationInterface);

                // The preview is cached under the app cache dir by recording id, e.g. rec_id "r1"
                // becomes <cacheDir>/camera_files/r1.jpg.
                String targetFilePath = mContext.getCacheDir() + "/camera_files/" + recordingId + ".jpg";
                downloadCameraFileTask.execute(previewUrl, targetFilePath);
            }
        }
    }
    //endregion

    //region createSceneNotification
    private void createSceneNotification(Map<String, String> data, Intent intent) {
        String title1 = "";
        String body;

        String scnid = data.get("scnid");
        // The scene is searched across all users' saved scenes, because the payload carries only
        // the scene id.
        ShellyScene scene = PerUserPreferences.getSavedSceneFromAnyUser(scnid);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The notification's id is the request code, so each notification keeps its own extras
        // (PendingIntents that differ only in extras are one).
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, intent.getIntExtra("notificationID", 0), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "shelly_default_channel_scene")
                .setSmallIcon(R.drawable.s)
                .setChannelId("shelly_default_channel_scene")
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        title1 = scene.getName();
        builder.setContentTitle(title1);

        // Adds the scene's image as large icon and expanded picture when a non-empty file is
        // found. Otherwise the notification keeps the plain style.
        setIconAndStyleToNotification(builder, scene.getImage());
        body = data.get("body");
        // The payload body is the default text. A description with a colon replaces it with the
        // trimmed text after the first colon: "Hall: scene on" gives "scene on", and with the
        // limit of 2 "A: b: c" gives "b: c".
        if (data.get("description") != null) {
            String description = data.get("description");
            if (description != null && description.contains(":")) {
                body = description.split(":", 2)[1].trim();
            }

        }

        builder.setContentText(body);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // The channel is (re)created before every notify so it exists on API 26+ before the
            // notification is posted to it.
            configureNotificationManagerForApi26AndAbove("shelly_default_channel_scene", "Scene Notifications", mNotificationManager, notificationSound);
            // The fallback id is used only if the extra is missing. process() always sets it, so
            // normally the request code and notify id match.
            int iSNID = intent.getIntExtra("notificationID", (int) (System.currentTimeMillis() / 1000) + mNotificationID);
            mNotificationManager.notify(iSNID, builder.build());
        }
    }
    //endregion

    //region createPeriodicNotification
    private void createPeriodicNotification(Map<String, String> data, Intent intent) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // As in process(), the id from the intent wins. The locally computed one is only a
        // fallback.
        int iNotificationID = (int) (System.currentTimeMillis() / 1000) + mNotificationID;

        iNotificationID = intent.getIntExtra("notificationID", iNotificationID);

        String deviceIdForNotif = data.get("deviceId");
        // "DDD" is passed to the lookup and then checked against the device's category. A device
        // with that category posts nothing.
        ShellyDevice device = PerUserPreferences.getDeviceFromDeviceListAnyUser(deviceIdForNotif, "DDD");

        String suggestedAction = data.get("suggestedAction");
        String currentState = data.get("currentState");

        //check device
            if ("DDD".equals(device.getCategory())) {
                return;
            }

            // Rooms are looked up first among the device owner's saved rooms. If that returns the
            // dummy room, every user's rooms are searched so the title can still name the room.
            ShellyRoom room = PerUserPreferences.getSavedRoom(device.getRoomID(), device.getOwner());
            if (room.getId() == ShellyRoom.DUMMY_ROOM_ID) {
                room = PerUserPreferences.getSavedRoomFromAnyUser(device.getRoomID());
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, iNotificationID,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String suggestedActionTransformed = mContext.getString(R.string.label_device_state_off);
            String currentStateTransformed = mContext.getString(R.string.label_device_state_on);
            // The button's command as the cloud takes it: the raw action, "on" when there is none.
            String turn = "on";
            String suggestionText = mContext.getString(R.string.label_device_state_on);

            // Unknown state strings keep the defaults set above. E.g. suggestedAction "close"
            // gives the "closed" label, turn "close" and the close suggestion text. "toggle" keeps
            // the "off" label, turn "on" and the plain "on" label as suggestion. A missing action
            // (null) gives the "on" label and the turn-on text.
            Integer suggestedActionResource = deviceStates.get(suggestedAction);
            if (suggestedActionResource != null) {
                suggestedActionTransformed = mContext.getString(suggestedActionResource);
            }
            Integer currentStateResource = deviceStates.get(currentState);
            if (currentStateResource != null) {
                currentStateTransformed = mContext.getString(currentStateResource);
            }
            // The button sends the raw action only when it is one of the four known states.
            // Otherwise the command stays "on".
            if (suggestedAction != null && deviceStates.containsKey(suggestedAction)) {
                turn = suggestedAction;
            }
            Integer suggestedActionsResource = suggestedActions.get(suggestedAction);
            if (suggestedActionsResource != null) {
                suggestionText = mContext.getString(suggestedActionsResource);
            }

            // Only shutter-style commands get an arrow icon: open shows chevron_up and close shows
            // chevron_down. On and off keep the layout's own button image, with only its
            // background set below.
            int buttonIcon = 0;
            switch (turn) {
                case "open":
                    buttonIcon = R.drawable.chevron_up;
                    break;
                case "close":
                    buttonIcon = R.drawable.chevron_down;
                    break;
                default:
                    break;
            }

            String title1 = "";
            String body = "";

            // The button's intent carries device id, channel, command and owner, so MainActivity
            // can run the action for the right account without the app being open.
            Intent intent2 = new Intent(mContext, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("deviceID", device.getId())
                    .putExtra("notificationID", iNotificationID)
                    .putExtra("type", "notificationTypeTurnDeviceOnOrOff")
                    .putExtra("channel", device.getChannel())
                    .putExtra("turn", turn)
                    .putExtra(NTF_USER_ID, data.get("usr"))
                    .putExtra("username", device.getOwner());

            // The negated id keeps the button's PendingIntent apart from the content intent, so
            // neither overwrites the other's extras.
            PendingIntent btnPendingIntent = PendingIntent.getActivity(mContext, -iNotificationID, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Titles and bodies are built from string resources with device name, room name and
            // state. A payload "body" then overrides the title and a "description" overrides the
            // long body, while the collapsed text stays the resource text.
            title1 = mContext.getString(R.string.label_Periodic_notification_small_title, device.getName(), room.getName(), currentStateTransformed);
            body = mContext.getString(R.string.label_Periodic_notification_text, device.getName(), room.getName(), suggestedActionTransformed, suggestionText);

            String smallText = mContext.getString(R.string.label_Periodic_notification_small_text_v2, suggestedActionTransformed);

            if (data.get("body") != null) {
                title1 = data.get("body");
            }
            if (data.get("description") != null) {
                body = data.get("description");
            }

            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.periodic_notification_small);
            RemoteViews contentViewBig = new RemoteViews(mContext.getPackageName(), R.layout.periodic_notification_large);

            contentView.setTextViewText(R.id.tvTitle, title1);
            contentView.setTextViewText(R.id.tvBody, smallText);
            // The check compares localized labels. A currentState of "on" or none, or any unknown
            // value (which keeps the default "on" label), shows the on background; "off", "open"
            // and "close" show the off background.
            boolean isOn = currentStateTransformed.equals(mContext.getString(R.string.label_device_state_on));
            contentView.setInt(R.id.button, "setBackgroundResource", isOn ? R.drawable.on_off_button_on : R.drawable.on_off_button_off);

            contentViewBig.setTextViewText(R.id.tvTitle, title1);
            contentViewBig.setTextViewText(R.id.tvBody, body);
            contentViewBig.setInt(R.id.button, "setBackgroundResource", isOn ? R.drawable.on_off_button_on : R.drawable.on_off_button_off);

            contentView.setOnClickPendingIntent(R.id.button, btnPendingIntent);
            contentViewBig.setOnClickPendingIntent(R.id.button, btnPendingIntent);

            // A zero icon means the command was on or off, and the button image is left as in the
            // layout.
            if (buttonIcon > 0) {
                contentView.setImageViewResource(R.id.button, buttonIcon);
                contentViewBig.setImageViewResource(R.id.button, buttonIcon);
            }

            //region load image
            Bitmap bitmap = null;
            // The device image is looked for first directly in the files directory and then in its
            // shelly_files subfolder. A missing or zero-length file counts as absent.
            File image = new File(Utils.getFullFilesDirectory(mContext).getAbsolutePath(), device.getImageUrl());

            if (!image.exists() || image.length() == 0) {
                image = new File(Utils.getFullFilesDirectory(mContext).getAbsolutePath() + "/shelly_files/", device.getImageUrl());
            }

            if (image.exists() && image.length() > 0) {
                Utils.logData("Device image: " + image.getAbsolutePath());
                bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (bitmap != null) {
                    bitmap = Utils.addBackgroundColour(bitmap, mContext.getResources().getColor(R.color.darkBackground, mContext.getTheme()));
                    if (bitmap != null) {
                        contentViewBig.setImageViewBitmap(R.id.ivDevice, bitmap);
                        // Predefined images get 30 px padding in the large view only.
                        if (image.getAbsolutePath().contains("/predefined_images/")) {
                            contentViewBig.setViewPadding(R.id.ivDevice, 30,30,30,30);
                        }
                        contentView.setBoolean(R.id.ivDevice, "setClipToOutline", true);
                        contentViewBig.setBoolean(R.id.ivDevice, "setClipToOutline", true);
                    } else {
                        contentView.setViewVisibility(R.id.ivDevice, View.GONE);
                        contentViewBig.setViewVisibility(R.id.ivDevice, View.GONE);
                    }
                }
            }

            // If the file is absent or cannot be decoded, the image view is hidden in both layouts
            // so no empty slot shows.
            if (bitmap == null) {
                contentView.setViewVisibility(R.id.ivDevice, View.GONE);
                contentViewBig.setViewVisibility(R.id.ivDevice, View.GONE);
            }
            //endregion

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "shelly_periodic_notifications")
                    .setSmallIcon(R.drawable.s)
                    .setChannelId("shelly_periodic_notifications")
                    .setAutoCancel(true)
                    .setContentTitle(title1)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSound(notificationSound)
                    .setTimeoutAfter(1000 * 60 * 30L) //30 minutes timeout
                    .setCustomContentView(contentView)
                    .setCustomBigContentView(contentViewBig);

            // The builder's timeout is 1000 × 60 × 30 = 1,800,000 ms, so the system removes the
            // card after 30 minutes. Posting with the same id replaces any card already posted
            // under that id.
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                configureNotificationManagerForApi26AndAbove("shelly_periodic_notifications", "Periodic Notifications", mNotificationManager, notificationSound);
                mNotificationManager.notify(iNotificationID, builder.build());
            }
    }
    //endregion

    //region create simple notification
    private void createConfiguredNotification(Map<String, String> data, Intent intent, String channelID, String channelName, Uri soundUri) {
        // Without a payload body the title is the literal "Notification". Escaped apostrophes are
        // unescaped in both title and description, e.g. Door\'s open becomes Door's open.
        String title = "Notification";
        if (data.get("body") != null) {
            title = data.get("body");
            if (title != null) {
                title = title.replace("\\'", "'");
            }
        }

        String body = "";
        if (data.get("description") != null) {
            body = data.get("description");
            if (body != null) {
                body = body.replace("\\'", "'");
            }
        }

        // The request code is the notification id, so each notification keeps its own extras, as
        // with the scene route.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, intent.getIntExtra("notificationID", 0),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.drawable.s)
                .setChannelId(channelID)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            configureNotificationManagerForApi26AndAbove(channelID, channelName, notificationManager, soundUri);
            int iSNID = intent.getIntExtra("notificationID", (int) (System.currentTimeMillis() / 1000) + mNotificationID);

            notificationManager.notify(iSNID, notificationBuilder.build());
        }
    }
    //endregion

    //region configureNotificationManagerForApi26AndAbove
    private void configureNotificationManagerForApi26AndAbove(String channelID, String channelName,
                                                              NotificationManager notificationManager, Uri soundUri) {
        // Channels exist only on API 26+, and on older versions the builder's own sound is used.
        // Once a channel id exists, Android keeps its user-visible settings such as sound and
        // importance, so changes made here reach only channel ids not yet created on the device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelID, channelName,
                    notificationImportance);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }

            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);

            channel.setShowBadge(true);
            // The sound is tagged with ringtone usage, so its volume follows the ringtone stream
            // rather than the notification stream.
            channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());

            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The pattern alternates delay and vibration: wait 100 ms, buzz 200, pause 100, buzz
            // 200, pause 100.
            channel.setVibrationPattern(new long[]{100, 200, 100, 200, 100});

            notificationManager.createNotificationChannel(channel);

        }
    }
    //endregion

    //region setIconAndStyleToNotification
    private void setIconAndStyleToNotification(NotificationCompat.Builder builder, String image) {
        // Scene images are looked for first in shelly_files and then directly in the files
        // directory, the reverse of the periodic route's order.
        File imageFile = new File(Utils.getFullFilesDirectory(mContext).getAbsolutePath() + "/shelly_files/", image);

        if (!imageFile.exists() || imageFile.length() == 0) {
            imageFile = new File(Utils.getFullFilesDirectory(mContext).getAbsolutePath(), image);
        }

        if (imageFile.exists() && imageFile.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            // The cropped copy is the collapsed large icon, and the full bitmap is the expanded
            // picture. bigLargeIcon(null) hides the large icon while the notification is expanded.
            Bitmap bmpSmall = Utils.getCroppedBitmap(bmp);
            builder.setLargeIcon(bmpSmall);

            NotificationCompat.BigPictureStyle imageBigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bmp)
                    .bigLargeIcon((Bitmap) null);

            builder.setStyle(imageBigPictureStyle);
        }
    }
    //endregion

    //region ShowCameraNotificationImpl
    private class ShowCameraNotificationImpl implements CameraFilesManager.ShowNotificationInterface {
        private final Intent intent;
        private final ShellyDevice cameraDevice;
        private final String notificationBody;
        private final String notificationSmallBody;
        private final String recordingId;

        //region constructor
        public ShowCameraNotificationImpl(ShellyDevice cameraDevice, Intent intent, String notificationBody, String notificationSmallBody, String recordingId) {
            this.intent = intent;
            this.cameraDevice = cameraDevice;
            this.notificationBody = notificationBody;
            this.notificationSmallBody = notificationSmallBody;
            this.recordingId = recordingId;
        }
        //endregion

        //region showNotification
        @Override
        public void showNotification(String notificationId, File imageFile) {
            // The static map is keyed by the payload's notification_id and kept for the life of
            // the process, so a second call with the same id returns without posting.
            Boolean camNotifShown = camNotificationsShown.get(notificationId);

            if (camNotifShown != null && camNotifShown) {
                //already shown
                return;
            } else {
                camNotificationsShown.put(notificationId, true);
            }

            //configure notification
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                //configure intent
                int iNotificationID = intent.getIntExtra("notificationID", (int) (System.currentTimeMillis() / 1000) + mNotificationID);
                String title = notificationSmallBody;

                intent.putExtra("deviceID", cameraDevice.getId())
                        .putExtra("notificationID", iNotificationID)
                        .putExtra("type", "notificationTypeShowDevice")
                        .putExtra("channel", cameraDevice.getChannel())
                        .putExtra("recordingId", recordingId)
                        .putExtra("username", cameraDevice.getOwner());

                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, iNotificationID,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                //custom view
                RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.camera_notification_small);
                RemoteViews contentViewBig = new RemoteViews(mContext.getPackageName(), R.layout.camera_notification_large);

                contentView.setTextViewText(R.id.tvTitle, title);
                contentView.setTextViewText(R.id.tvBody, notificationSmallBody);

                contentViewBig.setTextViewText(R.id.tvTitle, title);
                contentViewBig.setTextViewText(R.id.tvBody, notificationBody);

                //btn on disarm
                Intent intent2 = new Intent(mContext, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("deviceID", cameraDevice.getId())
                        .putExtra("notificationID", iNotificationID)
                        .putExtra("type", "notificationTypeDisarmCamera")
                        .putExtra("channel", cameraDevice.getChannel())
                        .putExtra("username", cameraDevice.getOwner());

                // The negated id keeps the button apart from the content intent and from other
                // notifications' buttons.
                PendingIntent btnPendingIntent = PendingIntent.getActivity(mContext, -iNotificationID, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                //set intent
                contentView.setOnClickPendingIntent(R.id.button, btnPendingIntent);
                contentViewBig.setOnClickPendingIntent(R.id.button, btnPendingIntent);

                // The bitmap is decoded from the downloaded preview and given a dark background
                // before it goes into the large view.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if (bitmap != null) {
                    bitmap = Utils.addBackgroundColour(bitmap, mContext.getResources().getColor(R.color.darkBackground, mContext.getTheme()));
                    if (bitmap != null) {
                        contentViewBig.setImageViewBitmap(R.id.ivPreview, bitmap);
                    } else {
                        contentView.setViewVisibility(R.id.ivPreview, View.GONE);
                        contentViewBig.setViewVisibility(R.id.ivPreview, View.GONE);
                    }
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "shelly_default_channel_camera")
                        .setSmallIcon(R.drawable.s)
                        .setChannelId("shelly_default_channel_camera")
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentTitle(title)
                        .setContentText(notificationBody)
                        .setContentIntent(pendingIntent)
                        .setCustomContentView(contentView)
                        .setCustomBigContentView(contentViewBig);

                configureNotificationManagerForApi26AndAbove("shelly_default_channel_camera", "Camera Notifications", notificationManager, notificationSound);
                // Posted under the same id used as the content request code. The button uses the
                // negated id, so the two intents stay separate.
                notificationManager.notify(iNotificationID, notificationBuilder.build());

                //remove image after displaying notification
                try {
                    // The bitmap is already packed into the RemoteViews, so the cached file can be
                    // removed once the notification is posted. Any exception from the delete is
                    // swallowed.
                    imageFile.delete();
                } catch (Exception ex) {
                }
            }
        }
        //endregion
    } //ShowCameraNotificationImpl
    //endregion
}
