/*
 * Builds the car screen that shows either a message (log in, select devices, continue on phone,
 * please wait) or a grid of the devices and scenes the phone app picked for the car. Taps turn
 * into socket commands or REST calls. State lives in three sets (selected devices, selected
 * scenes, server addresses) and four booleans that decide which message template onGetTemplate
 * returns. Local broadcasts reset or reload the sets: loadItemsInLocalHashSets, then
 * getDeviceServers, then openSocketsAndGetDeviceStatuses, which closes sockets, fetches every
 * status over REST and only then opens sockets. Socket pushes and REST results both pass through
 * handleDeviceStatusUpdate, which calls invalidate so the grid is rebuilt. The isActive flag, set
 * in onResume and cleared in onPause, gates the socket opens inside deferred callbacks.
 */
package cloud.elrarex.smartcontrol.auto.ui.screens;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.carlibrary.helpers.JsonHelper;
import cloud.elrarex.carlibrary.helpers.ShellyDeviceUtils;
import cloud.elrarex.carlibrary.shelly.RollerDirection;
import cloud.elrarex.carlibrary.volley.ShellyWebSocketClient;
import cloud.elrarex.carlibrary.volley.SocketManager;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.MainActivityViewModel;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.auto.AutoApiProxy;
import cloud.elrarex.smartcontrol.auto.AutoShellyDevice;
import cloud.elrarex.smartcontrol.auto.ShellySession;
import cloud.elrarex.smartcontrol.auto.SyncDevicesToAutoActivity;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;
import cloud.elrarex.smartcontrol.shelly.ShellyScene;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the main app screen showing the controllable objects we've set up in the phone app
 */

public class MainScreen extends Screen implements ShellySession.OnLifecycleEventListener {
    /**
     * Passed to Utils.doResizeBitmap as both the width and the height limit for scene images
     * before they become grid icons.
     */
    private static final int ICON_SCENE_MAX_SIZE = 480;
    /**
     * Runs on the main looper and is used only to delay and cancel reconnectSocketsRunnable.
     */
    private final Handler mHandler;
    /**
     * Its settings interface returns the hsDeviceServers field at call time, so the sets that
     * getDeviceServers assigns later are the ones the manager sees.
     */
    private final SocketManager mSocketManager;
    /**
     * Filled once in the constructor. Its width and height are passed as the size limits when the
     * offline and sensor views are rendered into bitmaps.
     */
    private final DisplayMetrics displayMetrics;
    /**
     * Inflated once and rendered to a bitmap by getOfflineIconBuilder for each offline or
     * status-less device.
     */
    private final LinearLayout layoutDeviceOffline;
    /**
     * Shared template for every sensor and thermostat tile. sensorReadingValue is rewritten before
     * each render, so the bitmap must be captured before the next device changes it.
     */
    private final LinearLayout sensorReading;
    private final TextView sensorReadingValue;
    private final Runnable reconnectSocketsRunnable;
    /**
     * Set only by onPause, so the first onResume does not queue a reconnect.
     */
    private boolean wasPaused = false;
    /**
     * Cleared in onPause and set in onResume. Close callbacks and status callbacks check it before
     * opening sockets.
     */
    private boolean isActive = false;
    /**
     * These three sets are replaced with new instances, never cleared in place, whenever data is
     * reloaded or dropped.
     */
    private Set<AutoShellyDevice> hsSelectedShellyDevices = new HashSet<>();
    private Set<ShellyScene> hsSelectedShellyScenes = new HashSet<>();
    private Set<String> hsDeviceServers = new HashSet<>();
    /**
     * An empty string means no user is known. This field only feeds the DEVICE_LIST_ARRIVED check;
     * onGetTemplate reads the login state from Utils.getUsername instead.
     */
    private String username;
    /**
     * While true, onGetTemplate shows the continue-on-phone message (or, when logged out, the
     * log-in prompt) instead of the grid.
     */
    private boolean showContinueOnPhoneTemplate = false;
    /**
     * Makes the message button finish the phone's sync activity instead of broadcasting a new sync
     * request.
     */
    private boolean showCancelButton = false;
    private boolean showPleaseWaitTemplate = false;
    /**
     * Lets DEVICE_LIST_ARRIVED through even while the continue-on-phone flag is set, so a login
     * finished on the phone can fill the grid.
     */
    private boolean isWaitingToLogIn = false;


    /**
     * Registered with LocalBroadcastManager in the constructor and removed in onDestroy. Each
     * action first resets the template flags, then reloads or drops the user's data.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "cloud.elrarex.action.DEVICE_LIST_ARRIVED" -> {
                        String username = intent.getStringExtra("username");
                        // Accepted only while active, with a username extra, when not stuck on
                        // continue-on-phone unless waiting to log in, and when either no user was
                        // known or no devices are loaded. This keeps a late list from reloading a
                        // grid that already has devices. Example: username "" with devices loaded
                        // still passes, because the username test alone suffices.
                        if (MainScreen.this.isActive && username != null
                                && (!showContinueOnPhoneTemplate || isWaitingToLogIn)
                                && (MainScreen.this.username.isEmpty() || hsSelectedShellyDevices.isEmpty())) {
                            showPleaseWaitTemplate = false;
                            isWaitingToLogIn = false;
                            MainScreen.this.username = username;
                            // Rendering the grid is requested first. initNewUserData then fills
                            // the sets, and its asynchronous status path invalidates again once
                            // data comes in.
                            invalidate();
                            initNewUserData();
                        }
                    }
                    // The phone changed the selection, so all message flags are dropped and
                    // everything is reloaded. The isActive check happens inside
                    // openSocketsAndGetDeviceStatuses.
                    case "cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO" -> {
                        showCancelButton = false;
                        showContinueOnPhoneTemplate = false;
                        showPleaseWaitTemplate = false;
                        isWaitingToLogIn = false;
                        initNewUserData();
                    }
                    case "cloud.elrarex.action.USER_LOGGED_OUT_AUTO" -> {
                        showContinueOnPhoneTemplate = false;
                        showPleaseWaitTemplate = false;
                        isWaitingToLogIn = false;
                        showCancelButton = false;
                        // Drops all three sets and closes the sockets. Because the username is
                        // cleared, a later DEVICE_LIST_ARRIVED passes its username test.
                        deleteCurrentUserData();
                        username = "";
                        invalidate();
                    }
                    case "cloud.elrarex.action.USER_LOGGED_IN_AUTO" -> {
                        username = Utils.getUsername();
                        isWaitingToLogIn = false;
                        showContinueOnPhoneTemplate = false;
                        showCancelButton = false;
                        // Old user's sets and sockets go away. If no device list is stored yet,
                        // Please wait stays up until DEVICE_LIST_ARRIVED, whose empty-devices test
                        // passes after this clear.
                        deleteCurrentUserData();
                        if(PerUserPreferences.getDevicesFromDeviceList().isEmpty()) {
                            showPleaseWaitTemplate = true;
                        }
                        invalidate();
                    }
                    case "cloud.elrarex.action.USER_SWITCHED" -> {
                        // Unlike login, data for the new user is loaded right away from
                        // preferences instead of waiting for a device list broadcast.
                        username = Utils.getUsername();
                        isWaitingToLogIn = false;
                        deleteCurrentUserData();
                        loadItemsInLocalHashSets();
                        getDeviceServers();
                        // getDeviceServers always adds the user API URL entry, so once it has run
                        // the server set holds at least one item. In practice only activity and
                        // loaded devices decide whether sockets open here.
                        if(isActive && !hsSelectedShellyDevices.isEmpty() && !hsDeviceServers.isEmpty()) {
                            openSocketsAndGetDeviceStatuses();
                        } else {
                            if (PerUserPreferences.getDevicesFromDeviceList().isEmpty()) {
                                showPleaseWaitTemplate = true;
                            }
                            invalidate();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only connect, status and online-state events do anything here; the other callbacks are left
     * empty.
     */
    private final SocketManager.OnSocketEventListener mOnSocketEventsListener = new SocketManager.OnSocketEventListener() {

        @Override
        public void onSocketConnect(ShellyWebSocketClient socket) {
            Utils.logData("-- " + socket.getUri().getHost() + " connected, sending WhiteList");
            // The whitelist is rebuilt from the current device set on every connect, so a socket
            // opened after a reload gets the new cloud IDs.
            socket.setInterestingDeviceIDs(getCloudWhitelist());
        }

        @Override
        public void onSocketReconnecting() {

        }

        @Override
        public void onSocketServerUnreachable() {

        }

        @Override
        public void onSocketDisconnect(ShellyWebSocketClient socket) {

        }

        @Override
        public void onDeviceStatusUpdate(String deviceID, JSONObject status) {
            handleDeviceStatusUpdate(deviceID, status);
        }

        @Override
        public void onBulkUiDataChanged(List<JSONObject> uiDataList) {

        }

        @Override
        public void onDeviceSettingsUpdate(String deviceID, JSONObject settingsJson) {

        }

        @Override
        public void onDeviceOnlineStatusUpdate(String deviceID, boolean online) {
            // Only offline events are handled; coming back online happens through
            // handleDeviceStatusUpdate. A prefix match marks every selected device whose ID begins
            // with deviceID.
            if (!online && hsSelectedShellyDevices != null && !hsSelectedShellyDevices.isEmpty()) {
                for (AutoShellyDevice device : hsSelectedShellyDevices) {
                    if (device.getId().startsWith(deviceID)) {
                        // An empty status makes handleSelectedDevices draw the offline icon even
                        // if isOnline were set again without a status.
                        device.setStatus(new JSONObject());
                        device.setOnline(false);

                        invalidate();
                    }
                }
            }
        }

        @Override
        public void onThermostatTargetTemperatureChanged(String thermostatId, int newTargetTemperature) {

        }

        @Override
        public boolean onAlarmSceneReceived(String alarmId, JSONObject uiDataJson) {
            return true;
        }

        @Override
        public void onAlarmSceneTriggered(String triggeredAlarmId, boolean isConfirmed, String senderUsername) {

        }

        @Override
        public void onSceneDeleted(String sceneID) {

        }

        @Override
        public void onSceneEnabledStateChanged(String sceneID, boolean enabled) {

        }

        @Override
        public void onRoomDeleted(String roomID) {

        }

        @Override
        public void onDeviceDeleted(String deviceID) {

        }

        @Override
        public void onGroupDeleted(String groupID) {

        }
    };

    /**
     * REST status results use the same update path as socket pushes.
     */
    private final AutoApiProxy.AutoDeviceStatusUpdateListener deviceStatusUpdateImpl = this::handleDeviceStatusUpdate;

    public MainScreen(@NonNull CarContext carContext, ShellySession session) {
        super(carContext);
        // Seeds the shared username from default preferences when no user is set yet, before
        // reading it into the field.
        if (!Utils.hasUsername()) {
            Utils.setUsername(DefaultPreferences.getString(getCarContext().getApplicationContext(), "username"));
        }
        username = Utils.getUsername();
        mHandler = new Handler(Looper.getMainLooper());
        displayMetrics = new DisplayMetrics();
        ((WindowManager) getCarContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        registerCommandReceiver();

        mSocketManager = new SocketManager(getCarContext(), mOnSocketEventsListener, new SocketManager.SocketSettingsInterface() {
            @Override
            public Set<String> getDeviceServers() {
                return hsDeviceServers;
            }

            @Override
            public String getAccessToken() {
                return PerUserPreferences.getString("authToken");
            }
        });

        Context context = getCarContext();
        // Inflated without a parent just to serve as off-screen templates for bitmap rendering.
        layoutDeviceOffline = LayoutInflater.from(context).inflate(R.layout.device_offline, null).findViewById(R.id.rootView);
        this.sensorReading = LayoutInflater.from(context).inflate(R.layout.sensor_reading, null).findViewById(R.id.rootView);
        sensorReadingValue = this.sensorReading.findViewById(R.id.sensorReadingValue);

        // Resets the token retry count, loads all statuses over REST, and forces sockets open only
        // after that finishes, if the screen is still active. The grid is filled before live pushes
        // begin.
        reconnectSocketsRunnable = () -> {
            AutoApiProxy.requestTokenRetries = 0;
            AutoApiProxy.getAllDeviceStatusesForAuto(getCarContext().getApplicationContext(),
                    deviceStatusUpdateImpl, hsSelectedShellyDevices, new Runnable() {
                        @Override
                        public void run() {
                            if (isActive) {
                                mSocketManager.openSockets(true);
                            }
                        }
                    });
        };
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        // Login state comes from Utils, not from the username field, so a broadcast that changes
        // Utils is reflected on the next render.
        boolean loggedIn = !(Utils.getUsername().isEmpty());
        boolean noDevices = false;
        // Either message flag forces the message template even when devices are loaded.
        if (showContinueOnPhoneTemplate || showPleaseWaitTemplate) {
            noDevices = false;
        } else if(hsSelectedShellyDevices == null || hsSelectedShellyDevices.isEmpty()) {
            if(hsSelectedShellyScenes== null || hsSelectedShellyScenes.isEmpty()) {
                // With both sets empty, this tries to load from preferences. On success it starts
                // servers and sockets and falls through to build the grid. Example: two saved
                // devices with no status yet give two loading tiles.
                if (!loadItemsInLocalHashSets()) {
                    noDevices = true;
                } else {
                    getDeviceServers();
                    openSocketsAndGetDeviceStatuses();
                }
            } else {
                // Scenes alone are enough to show the grid with no device tiles.
                noDevices = false;
            }
        }

        if (noDevices || showContinueOnPhoneTemplate || showPleaseWaitTemplate) {
            return getTemplateWithNoDevices(loggedIn, noDevices);
        }

        ItemList.Builder listBuilder = new ItemList.Builder();

        // Devices come before scenes. Within each group the order follows HashSet iteration, which
        // is not fixed.
        handleSelectedDevices(listBuilder);
        handleSelectedScenes(listBuilder);

        return getTemplateWithGridItems(listBuilder);
    }


    /**
     * Decides each device tile: a spinner until the first status arrives, the offline bitmap when
     * offline or when the status is empty, otherwise an icon chosen by category.
     */
    private void handleSelectedDevices(ItemList.Builder listBuilder) {
        for (AutoShellyDevice device : hsSelectedShellyDevices ) {
            ShellyRoom room = PerUserPreferences.getSavedRoom(device.getRoomID());

            if (!device.hasFirstStatusArrived()) {

                String description = "";
                // A room named dummy, in any case, gets an empty subtitle.
                // createDefaultDeviceGridItem and createSceneGridItem apply the same rule.
                if (!room.getName().equalsIgnoreCase("dummy")) {
                    description = room.getName();
                }
                listBuilder.addItem(createLoadingGridItem(device.getName(), description));
                continue;
            }

            if (device.isOnline()) {
                if (device.getStatus().length() > 0) {
                    CarIcon.Builder iconBuilder;
                    switch (device.getCategory()) {
                        case "sensor":
                        case "thermostat":
                            double curTemp = device.getTemperatureFromStatus();
                            if (Double.isNaN(curTemp)) {
                                // The fixed English locale keeps a dot decimal separator. Example:
                                // 21.456 renders as "21.5°", and NaN renders as "--.-°".
                                sensorReadingValue.setText("--.-°");
                            } else {
                                sensorReadingValue.setText(new StringBuilder(String.format(Locale.ENGLISH, "%.01f°", curTemp)));
                            }

                            // The bitmap is captured now, because the next sensor in the loop
                            // overwrites the same text view.
                            Bitmap bitmap = cloud.elrarex.carlibrary.helpers.Utils.createDrawableFromView(sensorReading,
                                    displayMetrics.widthPixels, displayMetrics.heightPixels);
                            iconBuilder = new CarIcon.Builder(IconCompat.createWithBitmap(bitmap));
                            listBuilder.addItem(createDefaultDeviceGridItem(device, room, iconBuilder));
                            break;
                        case "relay":
                        case "emeter":
                        case "light":
                            String description = "";
                            // deviceItemClick sets this flag after sending a command. While it is
                            // set, the tile shows a spinner instead of the power icon.
                            if (device.isRelayWaiting()) {
                                if (!room.getName().equalsIgnoreCase("dummy")) {
                                    description = room.getName();
                                }
                                listBuilder.addItem(createLoadingGridItem(device.getName(), description));
                                // The continue sits inside the switch, so it jumps to the next
                                // device in the for loop, skipping the break.
                                continue;
                            }

                            iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                                    device.isOn() ? R.drawable.uxp_power_on : R.drawable.uxp_power_off));
                            listBuilder.addItem(createDefaultDeviceGridItem(device, room, iconBuilder));
                            break;
                        case "roller":

                            if (device.isRollerCalibrating()) {
                                // A calibrating roller uses the calibrating label as its subtitle
                                // instead of the room name.
                                listBuilder.addItem(createLoadingGridItem(device.getName(), getCarContext().getString(R.string.label_Calibrating_)));
                                continue;
                            }

                            if (device.isRollerWaitingForAnything()) {
                                String subtitle = "";
                                if (!room.getName().equalsIgnoreCase("dummy")) {
                                    subtitle = room.getName();
                                }
                                listBuilder.addItem(createLoadingGridItem(device.getName(), subtitle));
                                continue;
                            }

                            iconBuilder = null;
                            // Checked in this order: a moving roller shows pause and clears both
                            // direction-waiting flags. A pending close or open shows the active
                            // arrow. Otherwise the arrow follows getRollerOppositeDirection: up
                            // for OPEN, down for anything else.
                            if (device.isRollerMoving()) {
                                device.setRollerWaitingForOpen(false);
                                device.setRollerWaitingForClose(false);
                                iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_roller_pause));
                            } else if (device.isRollerWaitingForClose()) {
                                iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_roller_down_active));
                            } else if (device.isRollerWaitingForOpen()) {
                                iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_roller_up_active));
                            } else if (device.getRollerOppositeDirection() == RollerDirection.OPEN) {
                                iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_roller_up));
                            } else {
                                iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_roller_down));
                            }
                            listBuilder.addItem(createDefaultDeviceGridItem(device, room, iconBuilder));
                            break;
                        default:
                            // Any category not listed above is drawn with the power-off icon.
                            iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_power_off));
                            listBuilder.addItem(createDefaultDeviceGridItem(device, room, iconBuilder));
                            break;
                    }
                } else {
                    listBuilder.addItem(createDefaultDeviceGridItem(device, room, getOfflineIconBuilder()));
                }
            } else {
                listBuilder.addItem(createDefaultDeviceGridItem(device, room, getOfflineIconBuilder()));
            }
        }
    }

    /**
     * Each scene starts with the run icon. It is replaced by the scene's stored image when that
     * file exists and decodes. An exception at any step skips adding that scene, so it is missing
     * from the grid.
     */
    private void handleSelectedScenes(ItemList.Builder listBuilder){
        for (ShellyScene scene : hsSelectedShellyScenes) {
            CarIcon.Builder iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.uxp_scene_run));
            ShellyRoom room = PerUserPreferences.getSavedRoom(scene.getRoomID());
            try {
                // The image name is resolved against the app's internal storage directory kept by
                // MainActivityViewModel.
                File uriImageScene = new File(MainActivityViewModel.internalStorageDirectory, scene.getImage());
                boolean existsFile = uriImageScene.exists() && uriImageScene.isFile();
                Bitmap iconBitmap = null;
                Bitmap iconBitmapScene = null;

                // decodeFile returns null for a missing or unreadable image, which leaves the
                // default run icon in place.
                if (existsFile && ((iconBitmapScene = BitmapFactory.decodeFile(uriImageScene.getAbsolutePath())) != null)) {
                    iconBitmapScene = Utils.doResizeBitmap(iconBitmapScene, ICON_SCENE_MAX_SIZE, ICON_SCENE_MAX_SIZE);
                    // The resized image is cropped, then given rounded corners with radius 0. A
                    // null result at the end also keeps the default icon.
                    if ((iconBitmap = Utils.getRoundedCornerBitmap(Utils.getCroppedBitmap(iconBitmapScene), 0f)) != null) {
                        iconBuilder = new CarIcon.Builder(IconCompat.createWithBitmap(iconBitmap));
                    }
                }

                listBuilder.addItem(createSceneGridItem(scene, room, iconBuilder));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Cases: logged in with no devices shows a select-devices title and an open-app button. Logged
     * in on continue-on-phone shows a Cancel button. Logged in otherwise shows Please wait with no
     * button. Logged out shows a log-in prompt, which has a button only when continue-on-phone was
     * not set.
     */
    private Template getTemplateWithNoDevices(boolean isLoggedIn, boolean noDevices) {

        MessageTemplate.Builder mbcBuilder;

        String title = "";
        String subtitle = null;
        ParkedOnlyOnClickListener listener = null;

        if (isLoggedIn) {
            if (noDevices) {
                title = getCarContext().getString(R.string.label_You_need_to_select_devices_on_dashboard);
                subtitle = getCarContext().getString(R.string.label_Open_Shelly_app);
            } else {
                if(showContinueOnPhoneTemplate) {
                    title = getCarContext().getString(R.string.label_Continue_on_phone);
                    subtitle = getCarContext().getString(R.string.label_Cancel);
                } else {
                    title = getCarContext().getString(R.string.label_Please_wait_);
                }
            }
            // Captured when the template is built, so one tap toggles it. From the open-app
            // button, both flags become true. From the Cancel button, both become false.
            final boolean wasContinueOnPhoneShown = showContinueOnPhoneTemplate;
            listener = ParkedOnlyOnClickListener.create(() -> {
                if (showCancelButton) {
                    // With the Cancel button showing, the tap closes the sync activity on the
                    // phone instead of asking for a new sync.
                    callSyncDevicesToAutoActivity();
                } else {
                    Intent i = new Intent("cloud.elrarex.smartcontrol.AUTO_SYNCHRONIZE");
                    // setPackage limits delivery to receivers in that package.
                    i.setPackage("cloud.elrarex.smartcontrol");
                    getCarContext().sendBroadcast(i);
                }
                showCancelButton = showContinueOnPhoneTemplate = !wasContinueOnPhoneShown;

                invalidate();
            });
        } else {
            if(showContinueOnPhoneTemplate) {
                // State changes while the template is built: continue-on-phone is dropped and
                // login waiting is kept. This render has no button, and the next render shows the
                // log-in button again.
                isWaitingToLogIn = true;
                showContinueOnPhoneTemplate = false;
                title = getCarContext().getString(R.string.label_Please_log_in);
            } else {
                title = getCarContext().getString(R.string.label_Please_log_in);
                subtitle = getCarContext().getString(R.string.label_Open_Shelly_app);
                listener = ParkedOnlyOnClickListener.create(() -> {
                  // Asks the phone app to start login. The next render then takes the branch
                  // above, which turns on isWaitingToLogIn.
                  Intent i = new Intent("cloud.elrarex.smartcontrol.AUTO_LOGIN");
                  i.setPackage("cloud.elrarex.smartcontrol");
                  getCarContext().sendBroadcast(i);
                  showContinueOnPhoneTemplate = true;
                  isWaitingToLogIn = true;
                  showCancelButton = false;
                  showPleaseWaitTemplate = false;
                  invalidate();
               });
            }
        }

        final ParkedOnlyOnClickListener finalListener = listener;
        mbcBuilder = new MessageTemplate.Builder(title);

        // Both message variants share the app-icon header and a close action that ends the car
        // app.
        mbcBuilder.setHeaderAction(Action.APP_ICON)
                .setTitle(getCarContext().getString(R.string.label_Welcome_to_Shelly))
                .setIcon(CarIcon.APP_ICON).setActionStrip(new ActionStrip.Builder()
                        .addAction(new Action.Builder().setIcon(new CarIcon.Builder(
                                IconCompat.createWithResource(getCarContext(), R.drawable.x_close)).build())
                                .setOnClickListener(() -> getCarContext().finishCarApp()).build())
                        .build());

        // The subtitle doubles as the button label. Without it, the listener is never attached, so
        // Please wait has no button.
        if (subtitle != null) {
            mbcBuilder.addAction(new Action.Builder().setTitle(subtitle)
                    .setBackgroundColor(CarColor.createCustom(getCarContext().getColor(R.color.colorAccent),
                            getCarContext().getColor(R.color.colorAccentTransparent)))
                    .setFlags(Action.FLAG_PRIMARY).setOnClickListener(finalListener)
                    .build());
        }
        return mbcBuilder.build();
    }

    private Template getTemplateWithGridItems(ItemList.Builder listBuilder) {
        GridTemplate.Builder gridBuilder = new GridTemplate.Builder();

        // The settings action asks the phone to change the device selection, then shows
        // continue-on-phone with a Cancel button. ParkedOnlyOnClickListener runs it only while the
        // car is parked.
        return gridBuilder.setHeaderAction(Action.APP_ICON).setTitle(getCarContext().getString(R.string.app_name))
                .setSingleList(listBuilder.build()).setActionStrip(new ActionStrip.Builder().addAction(
                        new Action.Builder().setIcon(new CarIcon.Builder(
                                IconCompat.createWithResource(getCarContext(), R.drawable.icon_settings)).build())
                                .setOnClickListener(ParkedOnlyOnClickListener.create(() -> {
                                    Intent i = new Intent("cloud.elrarex.smartcontrol.AUTO_SYNCHRONIZE");
                                    i.setPackage("cloud.elrarex.smartcontrol");
                                    i.putExtra("cloud.elrarex.extra.AUTO_CHANGE_DEVICES", true);
                                    getCarContext().sendBroadcast(i);
                                    showContinueOnPhoneTemplate = true;
                                    showCancelButton = true;
                                    invalidate();
                                })
                        ).build()
                        ).addAction(new Action.Builder().setIcon(new CarIcon.Builder(
                                IconCompat.createWithResource(getCarContext(), R.drawable.x_close))
                                .build()).setOnClickListener(() -> getCarContext().finishCarApp()).build())
                        .build()).build();
    }


    /**
     * Spinner tile with a title and subtitle but no image or click action.
     */
    private GridItem createLoadingGridItem(String title, String text) {

        GridItem.Builder rowBuilderLoading = new GridItem.Builder();
        rowBuilderLoading.setTitle(title)
                .setText(text).setLoading(true);
        return rowBuilderLoading.build();
    }

    /**
     * The click lambda captures this device instance, so a tap acts on the object that was shown.
     */
    private GridItem createDefaultDeviceGridItem(AutoShellyDevice device, ShellyRoom room, CarIcon.Builder iconBuilder) {
        GridItem.Builder rowBuilder = new GridItem.Builder();
        rowBuilder.setLoading(false).setTitle(device.getName())
                .setText(room.getName().equalsIgnoreCase("dummy") ? "" : room.getName())
                .setImage(iconBuilder.build())
                .setOnClickListener(() -> deviceItemClick(device));
        return rowBuilder.build();
    }

    private GridItem createSceneGridItem(ShellyScene scene, ShellyRoom room, CarIcon.Builder iconBuilder) {
        GridItem.Builder rowBuilder = new GridItem.Builder();
        rowBuilder.setLoading(false).setTitle(scene.getName())
                .setText(room.getName().equalsIgnoreCase("dummy") ? "" : room.getName())
                .setImage(iconBuilder.build())
                .setOnClickListener(() -> sceneItemClick(scene));
        return rowBuilder.build();
    }

    /**
     * The offline view is rendered again on every call; nothing is cached between tiles.
     */
    private CarIcon.Builder getOfflineIconBuilder() {

        Bitmap bitmap = cloud.elrarex.carlibrary.helpers.Utils.createDrawableFromView(layoutDeviceOffline,
                displayMetrics.widthPixels, displayMetrics.heightPixels);
        return new CarIcon.Builder(IconCompat.createWithBitmap(bitmap));
    }

    private void deviceItemClick(AutoShellyDevice device) {

        Utils.logData(device.getName() + " clicked: " + device.getShortDescription());
        if (device.isOnline()) {
            String serverAddress = PerUserPreferences.getDeviceServerAddressAndToken(getCarContext().getApplicationContext(),
                    device.getRealId());
            // String.split always yields at least one element, so list[0] is the whole string when
            // there is no pipe.
            String[] list = serverAddress.split("\\|");
            if (list.length > 0) {
                String uri = list[0];
                // Anything already starting with http (which also covers https), ws: or wss: is
                // kept as is.
                if (!uri.startsWith("http") && !uri.startsWith("ws:") && !uri.startsWith("wss:")) {
                    uri = "https://" + uri;
                }
                JSONObject message = null;
                try {
                    Uri parsedURI = Uri.parse(uri);
                    if (mSocketManager.hasSocketForThisInstance(parsedURI.getHost())) {
                        switch (device.getCategory()) {
                            case "relay", "emeter", "light" -> {
                                // The message asks for the opposite of the current state. Local
                                // state is then flipped and marked as waiting until a status
                                // update arrives.
                                message = ShellyDeviceUtils.getRelayControlObjectForSocket(device, !device.isOn());
                                device.setOn(!device.isOn());
                                device.setRelayWaiting(true);
                            }
                            case "roller" -> {

                                Utils.logData("Will ask cloud to command roller " + device.getShortDescription());

                                if (device.isRollerMoving()) {
                                    // A moving roller gets a stop command. A still roller is
                                    // closed when the opposite direction is CLOSE and opened
                                    // otherwise.
                                    message = ShellyDeviceUtils.getRollerControlObjectForSocket(device, "stop");
                                    device.setRollerWaitingForClose(false);
                                    device.setRollerWaitingForOpen(false);
                                    device.setRollerWaitingForStop(true);
                                } else {
                                    boolean isClosing = device.getRollerOppositeDirection() == RollerDirection.CLOSE;
                                    message = ShellyDeviceUtils.getRollerControlObjectForSocket(device, isClosing ? "close" : "open");
                                    device.setRollerWaitingForClose(isClosing);
                                    device.setRollerWaitingForOpen(!isClosing);
                                    device.setRollerWaitingForStop(false);
                                }
                            }
                        }

                        JsonHelper.logJson(message, "COMMAND!");
                        // Categories not handled above leave the message null, so nothing is sent
                        // for them.
                        if (message != null && message.length() > 0) {
                            mSocketManager.sendToSpecificSocket(parsedURI.getHost(), message.toString());
                        }
                        // Sensor taps send nothing and change no state, so no redraw is requested.
                        if (!device.getCategory().equalsIgnoreCase("sensor")) {
                            invalidate();
                        }
                    } else {
                        Utils.logData("Socket manager has no socket for " + parsedURI.getHost() + ". Dunno what to do!!");
                        mSocketManager.openSockets(true);
                        CarToast.makeText(getCarContext(), R.string.label_Please_try_again, CarToast.LENGTH_SHORT).show();
                        invalidate();
                    }
                } catch (Exception ex) {
                    CarToast.makeText(getCarContext(), R.string.label_Please_try_again, CarToast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void sceneItemClick(ShellyScene scene) {
        if(scene != null) {
            // Runs the scene on the user's API server by posting its ID, then shows a toast for
            // success or failure.
            String requestURL = PerUserPreferences.getString("userApiUrl")+ "/scene/manual_run";
            Map<String, String> params = new HashMap<>();
            params.put("id", scene.getId());
            AutoApiProxy.sendRequestForAuto(getCarContext().getApplicationContext(), Request.Method.POST, requestURL,
                    params,
                    (JSONObject response) -> {
                        Utils.logData("SCENE MANUAL RUN RESPONSE: " + response);

                        CarToast.makeText(getCarContext(), R.string.label_Scene_was_triggered, CarToast.LENGTH_SHORT).show();
                    },
                    (VolleyError error) -> CarToast.makeText(getCarContext(), R.string.label_Scene_was_not_triggered, CarToast.LENGTH_SHORT).show(),
                    true);
        }
    }

    /**
     * The receiver is unregistered first so that calling this again never leaves it registered
     * twice.
     */
    private void registerCommandReceiver() {
        try {
            LocalBroadcastManager.getInstance(getCarContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception ex) {
            //
        }
        IntentFilter filter = new IntentFilter("cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO");
        filter.addAction("cloud.elrarex.action.USER_LOGGED_OUT_AUTO");
        filter.addAction("cloud.elrarex.action.USER_LOGGED_IN_AUTO");
        filter.addAction("cloud.elrarex.action.USER_SWITCHED");
        filter.addAction("cloud.elrarex.action.DEVICE_LIST_ARRIVED");
        LocalBroadcastManager.getInstance(getCarContext()).registerReceiver(mBroadcastReceiver, filter);
    }

    private void callSyncDevicesToAutoActivity() {
        try {
            ActivityManager am = (ActivityManager) getCarContext().getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks is restricted on newer Android versions, so the top activity may be
            // unavailable. A SecurityException is swallowed, leaving the phone activity open.
            List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
            if (!taskInfos.isEmpty()) {
                ComponentName componentInfo = taskInfos.get(0).topActivity;
                String activityName = componentInfo != null ? componentInfo.getClassName() : "";
                // The finish broadcast is sent only when the sync activity is on top of the task.
                if (activityName.equals("cloud.elrarex.smartcontrol.auto.SyncDevicesToAutoActivity")) {
                    Intent intent = new Intent(getCarContext().getApplicationContext(), SyncDevicesToAutoActivity.class);
                    intent.setAction("cloud.elrarex.action.FINISH_SYNC_ACTIVITY_TO_AUTO");
                    LocalBroadcastManager.getInstance(getCarContext().getApplicationContext()).sendBroadcast(intent);
                }
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Replaces both sets. Each saved ID is tried as a device first, then as a scene; a scene that
     * reports isDummy is skipped. Returns true when at least one device or scene was found.
     * Example: IDs ["d1", "s1"] with d1 a device and s1 a real scene yield one of each and true.
     */
    private boolean loadItemsInLocalHashSets() {

        hsSelectedShellyDevices = new HashSet<>();
        hsSelectedShellyScenes = new HashSet<>();
        List<String> itemsSentToAuto = DefaultPreferences.getItemsSentToAuto(getCarContext().getApplicationContext(),
                "defaultAutoID");
        ShellyDevice nextDevice;
        ShellyScene nextScene;
        for (int i = 0; i < itemsSentToAuto.size(); i++) {
            if ((nextDevice = PerUserPreferences.getDeviceFromDeviceList(itemsSentToAuto.get(i))) != null) {
                hsSelectedShellyDevices.add(new AutoShellyDevice(nextDevice));
            } else if (!((nextScene = PerUserPreferences.getSavedScene(itemsSentToAuto.get(i), Utils.getUsername())).isDummy())){
                hsSelectedShellyScenes.add(nextScene);
            }

        }
        return !(hsSelectedShellyDevices.isEmpty() && hsSelectedShellyScenes.isEmpty());
    }

    /**
     * Replaces all three sets and closes the sockets without a callback, so nothing is reopened
     * from here.
     */
    private void deleteCurrentUserData(){
        hsSelectedShellyDevices = new HashSet<>();
        hsSelectedShellyScenes = new HashSet<>();
        hsDeviceServers = new HashSet<>();
        mSocketManager.closeSockets();
    }

    /**
     * Order matters: servers are derived from the device set, and opening sockets needs those
     * servers.
     */
    private void initNewUserData() {
        loadItemsInLocalHashSets();
        getDeviceServers();
        openSocketsAndGetDeviceStatuses();

    }
    private void openSocketsAndGetDeviceStatuses() {
        // All work waits until the sockets have closed. With devices loaded, every status is
        // fetched over REST before sockets reopen. With none, only a redraw is requested, so
        // scenes or the no-devices message appear.
        mSocketManager.closeSockets(() -> {
            if (isActive) {
                if (!hsSelectedShellyDevices.isEmpty()) {
                    AutoApiProxy.requestTokenRetries = 0;
                    AutoApiProxy.getAllDeviceStatusesForAuto(getCarContext().getApplicationContext(),
                            deviceStatusUpdateImpl, hsSelectedShellyDevices, new Runnable() {
                                @Override
                                public void run() {
                                    if(isActive && !hsDeviceServers.isEmpty()) {
                                        mSocketManager.openSockets(true);
                                    }
                                }
                            });
                } else {
                    invalidate();
                }
            }
        });

    }


    /**
     * Starts from the user API URL, then adds the first pipe-separated part of each device's
     * stored address. Duplicate hosts collapse in the set. Addresses are stored here without the
     * https prefix that deviceItemClick adds.
     */
    private void getDeviceServers() {
        hsDeviceServers = new HashSet<>();
        hsDeviceServers.add(PerUserPreferences.getString("userApiUrl"));
        if (hsSelectedShellyDevices != null && !hsSelectedShellyDevices.isEmpty()) {
            for (AutoShellyDevice device : hsSelectedShellyDevices) {
                String serverAddress = PerUserPreferences.getDeviceServerAddressAndToken(getCarContext().getApplicationContext(),
                        device.getRealId());
                String[] list = serverAddress.split("\\|");
                if (list.length > 0) {
                    hsDeviceServers.add(list[0]);
                }
            }
        }
    }

    private void queueReconnectSockets() {
        // Removing first debounces: several calls within 350 ms run the reconnect only once.
        mHandler.removeCallbacks(reconnectSocketsRunnable);
        mHandler.postDelayed(reconnectSocketsRunnable, 350);
    }

    /**
     * Builds the list of cloud IDs sent to sockets on connect. Duplicate IDs collapse, and null is
     * returned only when the device set is null.
     */
    private JSONArray getCloudWhitelist() {
        if (hsSelectedShellyDevices != null) {
            HashSet<String> cloudIds = new HashSet<>();
            for (AutoShellyDevice device : hsSelectedShellyDevices) {
                cloudIds.add(device.getCloudID());
            }
            return new JSONArray(cloudIds);
        }
        return null;
    }

    private void handleDeviceStatusUpdate(String deviceID, JSONObject status) {
        if (status != null && hsSelectedShellyDevices != null && !hsSelectedShellyDevices.isEmpty()) {
            for (AutoShellyDevice device : hsSelectedShellyDevices) {

                // Prefix match, so one update reaches every selected device whose ID begins with
                // deviceID. A device counts as online exactly when its stored status is non-empty.
                if (device.getId().startsWith(deviceID)) {
                    device.setStatus(status);
                    device.setOnIfNecessary();
                    device.setOnline(device.getStatus().length() > 0);
                }
            }
            // Redraw is requested once per non-null update, even when no device matched.
            invalidate();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with registerCommandReceiver in the constructor. Failures are
        // ignored.
        try {
            LocalBroadcastManager.getInstance(getCarContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
        // Clearing isActive stops pending close and status callbacks from reopening sockets while
        // paused. A queued reconnect is dropped; onResume queues it again.
        isActive = false;
        wasPaused = true;
        mHandler.removeCallbacks(reconnectSocketsRunnable);
        // Sockets stay closed while paused. The reconnect queued by onResume loads statuses over
        // REST before reopening them.
        mSocketManager.closeSockets();
    }

    @Override
    public void onResume() {
        Utils.logData("onResume(" + wasPaused + ");");
        // A reconnect is queued only after a real pause, and not while the continue-on-phone
        // message is up. isActive is set right after; the runnable fires 350 ms later and sees it
        // as true.
        if (wasPaused && !showContinueOnPhoneTemplate) {
            queueReconnectSockets();
        }
        wasPaused = false;
        isActive = true;
    }
}
