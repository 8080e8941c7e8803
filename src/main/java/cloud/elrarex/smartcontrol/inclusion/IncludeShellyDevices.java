/*
 * Runs the screen that adds devices to a chosen home WiFi network, reaching each device either
 * through its own WiFi access point or over Bluetooth LE. A WiFi scan comes first so the user can
 * pick the target network and password; an LE scan then fills the same list adapter with devices.
 * For a WiFi-type item, the code joins the device's access point, probes it over HTTP through the
 * matching Network, sends it the credentials and polls its WiFi status. For a BLE item, it
 * connects through BleController and hands the work to a device processor whose callbacks drive
 * the UI. Every path ends in deviceInclusionFinished, which counts successes and, through
 * continueInclusionOperation, includes the next checked item or ends the activity with a result.
 * The inclusionStage field, written only inside setInclusionStage on the UI thread, picks what the
 * screen shows and how Bluetooth events such as disconnects are handled.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import cloud.elrarex.blelib.BleConnection;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.CrashlyticsHelper;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.helpers.InclusionStage;
import cloud.elrarex.smartcontrol.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.helpers.LocaleHelper;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.volley.MyVolley;

import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements BleController.StateListener so the controller reports adapter state, LE scan results,
 * GATT connection events and the device processor it picks back into this activity.
 */
public class IncludeShellyDevices extends AppCompatActivity implements BleController.StateListener {
    /** The model table and the Bluetooth firmware repository (settings; runs point them at the cloud stand-in). */
    public static String modelIdentifiersUrl = "https://api.vendor.example/files/deviceConfig/deviceModelIdentifiers.json";
    /**
     * Base URL for the Bluetooth firmware files; prepareOtaFile appends "<model>.gbl" and
     * fetchDeviceLastFirmwareVersion appends "<model>.txt".
     */
    public static String firmwareRepository = "https://repo.vendor.example/firmware/BLE_DEVICES/";

    /**
     * Static, so these outlive a single instance: running is true between onResume and
     * onPause/onDestroy, and wifiAlreadySelected marks that the user confirmed the target network,
     * which isWifiAlreadySelected also requires a non-empty wifiName for.
     */
    private static boolean isPaused, running, wifiAlreadySelected;
    public static boolean isRunning() {
        return running;
    }
    /**
     * Animation resources passed to the Utils show/hide helpers for every button and holder this
     * screen fades in or out.
     */
    private final int animationAppear = R.anim.fade_in_fake;
    private final int animationDisappear = R.anim.fade_out_fake;
    /**
     * Main-looper handler used for delayed connects, retry delays and the 20 second connection
     * timeout; the timeout is cancelled through this same handler.
     */
    private android.os.Handler mHandler;
    private View loadingLayout;
    /**
     * The WiFi Network on which the device answered the probe; null means requests go through the
     * process default network, which after bindProcessToNetwork is the device's access point.
     */
    private Network workingNetwork;
    private TextView tvDebug, loadingText, loadingSubText, tvStageDescription, btnContinue, btnIncludeAll, btnFinished, tvStage1, tvStage2, tvStage3, tvStage4;
    private View vScanAgainHolder, wifiPasswordHolder, vSwitchWiFi, disableAPHolder;
    private CheckBox disableAP;
    private ImageView ivShowPassword;
    private InputMethodManager inputMethodManager;
    private EditText etPassword;
    private ListView mListView;
    private ShellyDeviceListAdapter deviceListAdapter;
    private ProgressBar loadingProgress;
    /**
     * Latest WiFi scan; the list adapter shares it, the switch-network button redisplays it, and
     * successful WiFi-type inclusions remove their entry from it.
     */
    private List<ScanResult> lastScanResults;
    /**
     * Set by onDeviceProcessorFound and used by the bonding, disconnect and auth code afterwards,
     * so those handlers assume a processor has already been found.
     */
    private ShellyGattRpcDevice mDeviceProcessor;
    /**
     * Static credentials of the target network; they are sent to each device and compared with the
     * SSID a device reports during verification.
     */
    private static String wifiName, wifiPass;
    /**
     * Current step of the flow; read by onResume, scanForWiFi, wifiNetworkSelected,
     * onBluetoothTurnedOn and onDisconnected to decide what to do next.
     */
    private InclusionStage inclusionStage = InclusionStage.IDLE;

    /*
     * BLE start
     */
    private BleController mBleGattController;
    /**
     * The list item being included; includeSelectedDevice sets it again when a queued item starts,
     * so Bluetooth callbacks always refer to the latest attempt.
     */
    private DiscoveredBleDevice mSelectedDevice = null;
    
    
    /**
     * Success counter; endMe returns it as the "included" extra and uses it to choose between the
     * two result codes.
     */
    private int devicesIncluded = 0;
    /**
     * Start time of the current attempt, used only to log how many seconds deviceInclusionFinished
     * took.
     */
    private long mDeviceInclusionStarted;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback mobileNetworkCallback;
    /**
     * wifiVerificationRetryCount bounds both the WiFi connect retries and the status polling;
     * connectRetryCount bounds GATT reconnects in onDisconnected; ignoreDisconnects counts
     * upcoming disconnects that onDisconnected must skip.
     */
    private int wifiVerificationRetryCount = 0, connectRetryCount = 0, ignoreDisconnects = 0;
    /**
     * Addresses already added to the list during the current LE scan; onScanStart clears it, so
     * each scan can list a device once.
     */
    private final Set<String> ignoredDevices = new HashSet<>();
    /**
     * scannerActive gates onFoundDevice between onScanStart and onScanStop;
     * finishWhenInternetReturns and scanWhenWiFiArrives are acted on by the network callback;
     * deviceWillBeBonded lets a GATT error during CONNECTING be treated as a pairing-mode problem.
     */
    private boolean wifiConnected = false, includeAllDevices = false, finishWhenInternetReturns = false, scanWhenWiFiArrives = false, deviceWillBeBonded = true, scannerActive = false, wifiInitialAsked = false, disablingAP = false;
    /**
     * Only its emptiness is read: wifiSelectedForInclusionInto skips a new LE scan when it holds
     * devices.
     */
    private final List<BluetoothDevice> shellyDevices = new ArrayList<>();
    /**
     * Empty until the asynchronous request in onCreate returns; onFoundDevice leaves model and
     * name untouched while it has no entries.
     */
    private JSONObject modelIdentifiers = new JSONObject();
    /**
     * Info, settings and status stored through rememberDeviceData, restored onto the selected
     * device when the link drops during DISABLING_BLE.
     */
    private JSONObject savedDeviceData;
    /**
     * Address being waited for during a targeted scan; empty means no wait is in progress, which
     * onScanStop checks before closing the waiting dialog.
     */
    private String deviceIdToWaitFor = "";
    /**
     * One-shot handler for a targeted scan; onFoundDevice calls it for the matching address and
     * then clears it.
     */
    private BleScanAndWaitForDeviceListener mBleScanAndWaitForDeviceListener;

    /*
     * BLE end
     */

    private interface BleScanAndWaitForDeviceListener {
        /**
         * Receives the device and its parsed advertisement records once the awaited address shows
         * up again.
         */
        void onDeviceFound(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> adRecords);
    }

    /**
     * Wraps the base context with the per-user language setting, which defaults to the system
     * language, so every string this screen loads uses that locale; an empty setting keeps the
     * unwrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = Preferences.PerUserPreferences.getString("userLanguage", java.util.Locale.getDefault().getLanguage());
        if (!lang.isEmpty()) {
            Utils.logData("Attaching baseContext for locale " + lang);
            super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // Both permission checks run before setContentView, so a missing permission ends the
        // activity before any view, Bluetooth controller or network callback exists; endMe and
        // onDestroy test those for null for this reason.
        if (!MainActivity.locationPermissionsGranted) {
            endMe(Constants.WIFI_RESULT_NO_LOCATION_PERMISSIONS);
            return;
        }

        if (!MainActivity.bluetoothPermissionGranted) {
            endMe(Constants.WIFI_RESULT_NO_BLUETOOTH_PERMISSIONS);
            return;
        }

        setContentView(R.layout.activity_inclusion);

        // Turns on the WifiUtils library's own logging for the scans, connects and removals below.
        WifiUtils.enableLog(true);

        // Loads the model table in the background; the lambda replaces the empty default object,
        // and with a null error handler a failed load just leaves the table empty.
        MyVolley.requestJSONObjectGET(getApplicationContext(),modelIdentifiersUrl,
                modelIdentifiers -> this.modelIdentifiers = modelIdentifiers, null, false);

        inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        loadingLayout = findViewById(R.id.llLoadingHolder);
        loadingText = loadingLayout.findViewById(R.id.tvLoadingText);
        loadingSubText = loadingLayout.findViewById(R.id.tvLoadingSubText);
        loadingProgress = loadingLayout.findViewById(R.id.start_progressbar);
        
        tvDebug = findViewById(R.id.debug);
        tvDebug.setVisibility(ShellyApplication.isDebuggable ? View.VISIBLE : View.GONE);

        lastScanResults = new ArrayList<>();

        vSwitchWiFi = findViewById(R.id.btnSwitchWiFi);
        // Flips the list from devices back to WiFi networks: the adapter is told to hide devices,
        // the stage goes to SELECTING and the last scan is redisplayed with the saved network
        // preselected.
        vSwitchWiFi.setOnClickListener(view -> {
            deviceListAdapter.showShellyDevices = false;
            setInclusionStage(InclusionStage.SELECTING);
            deviceListAdapter.update(lastScanResults);
            preSelectWiFi();
        });

        vScanAgainHolder = findViewById(R.id.scanAgainHolder);
        // Forgets the network chosen in this session (the static fields, not the saved
        // preferences) and starts over from a fresh WiFi scan in IDLE.
        vScanAgainHolder.setOnClickListener(view -> {
            wifiName = wifiPass = "";
            wifiAlreadySelected = false;
            setInclusionStage(InclusionStage.IDLE);
            shellyDevices.clear();
            scanForWiFi();
        });

        wifiPasswordHolder = findViewById(R.id.wifiList_wifiPasswordHolder);
        tvStage1 = findViewById(R.id.tvStage1);
        tvStage2 = findViewById(R.id.tvStage2);
        tvStage3 = findViewById(R.id.tvStage3);
        tvStage4 = findViewById(R.id.tvStage4);
        tvStageDescription = findViewById(R.id.tvStageDescription);

        disableAPHolder = findViewById(R.id.disableAPholder);
        disableAP = findViewById(R.id.disableAP);
        // The "disable access point" choice is read from and written back to per-user preferences,
        // so it carries over to the next run; the text beside the box toggles it too.
        disableAP.setChecked(Preferences.PerUserPreferences.getBoolean("disableApOnInclusion", true));
        findViewById(R.id.disableAPText).setOnClickListener(view -> disableAP.setChecked(!disableAP.isChecked()));
        disableAP.setOnCheckedChangeListener((b, checked) -> Preferences.PerUserPreferences.put("disableApOnInclusion", checked));

        mListView = findViewById(R.id.wifiList_listView);
        // Only one item can be selected at a time; the adapter starts on the shared
        // lastScanResults list.
        deviceListAdapter = new ShellyDeviceListAdapter(this, lastScanResults);
        deviceListAdapter.setSingleDeviceSelectionOnly(true);
        deviceListAdapter.setOnDeviceSelectedListener(new ShellyDeviceListAdapter.OnDeviceSelectedListener() {
            @Override
            public void deviceRemoved(DiscoveredBleDevice device) {

            }

            @Override
            public void noDeviceSelected() {

            }

            // Routes the tap by item type: a WiFi network goes through wifiNetworkSelected, a
            // Bluetooth device straight to the include confirmation.
            @Override
            public void deviceSelected(DiscoveredBleDevice device) {
                mSelectedDevice = device;
                switch (mSelectedDevice.getDeviceType()) {
                    case WIFI:
                        wifiNetworkSelected(mSelectedDevice.getScanResult());
                        break;

                    case BLE:
                        bleDeviceSelectedForInclusion(mSelectedDevice);
                        break;
                }
            }

            @Override
            public void deviceCheckedStateChanged() {
                checkIncludeSelectedDevicesButton();
            }
        });
        mListView.setAdapter(deviceListAdapter);

        ivShowPassword = findViewById(R.id.wifiList_showPassword);
        etPassword = findViewById(R.id.wifiList_wifiPassword);
        // The password input types switch the field to a monospace face, so the default typeface
        // is set again after each type change here and in the toggle below.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setTypeface(Typeface.DEFAULT);
        // The visible state is recognised by the exact input type TEXT|NO_SUGGESTIONS; the text is
        // saved first and written back last so switching the type keeps the content, and the icon
        // tint shows the state.
        ivShowPassword.setOnClickListener(view -> {
            String tmp = etPassword.getText().toString();
            if(etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)){
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setTypeface(Typeface.DEFAULT);
                ivShowPassword.getDrawable().setTint(getResources().getColor(R.color.white, getTheme()));
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                ivShowPassword.getDrawable().setTint(getResources().getColor(R.color.colorAccent, getTheme()));
                etPassword.selectAll();
            }
            etPassword.setText(tmp);
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i is the start, i1 the count being replaced and i2 the new length; replacing a
                // non-empty start with at most one character (clearing the field, or typing over a
                // filled-in saved password) shows the eye icon again, which wifiNetworkSelected
                // hides when it fills in a saved password.
                if(i == 0 && i1 > 0 && i2 <= 1){
                    ivShowPassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkContinueButton();
            }
        });

        btnContinue = findViewById(R.id.wifiList_btnContinue);
        // Only the SELECTING stage is handled; the keyboard is closed and the WiFi retry counter
        // reset before the chosen network and password are checked.
        btnContinue.setOnClickListener(view -> {
            inputMethodManager.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
            etPassword.clearFocus();
            wifiVerificationRetryCount = 0;
            switch (inclusionStage) {
                case SELECTING:
                    wifiName = mSelectedDevice.getName();
                    wifiPass = etPassword.getText().toString().trim();
                    // The password is required and validated only when the scan result says the
                    // network is protected; an open network goes on with whatever text is in the
                    // field.
                    if (NetworkUtils.isWiFiPasswordProtected(mSelectedDevice.getScanResult())) {
                        if (wifiPass.isEmpty()) {
                            Utils.showMessageDialog(this, getString(R.string.label_WiFi_Password), getString(R.string.label_No_WiFi_password_provided), getString(R.string.button_OK), "", () -> etPassword.requestFocus(), null, false);
                            return;
                        }
                        if (!Utils.validateWiFiPassword(wifiPass, true)) {
                            Utils.showMessageDialog(this, getString(R.string.label_WiFi_Password), getString(R.string.label_WiFi_password_invalid), getString(R.string.button_OK), "", () -> etPassword.requestFocus(), null, false);
                            return;
                        }
                    }
                    // Asking to remember happens only when the name differs from the saved one;
                    // either answer continues the same way, Yes storing name and password and No
                    // deleting both saved entries.
                    if (!wifiName.equals(Preferences.PerUserPreferences.getString("lastWiFiName"))) {
                        Utils.showMessageDialog(this, getString(R.string.label_Remember_WiFi), getString(R.string.label_Do_you_want_to_save_WiFi_settings_for_future_use), getString(R.string.button_Yes), getString(R.string.button_No), () -> {
                            Preferences.PerUserPreferences.put("lastWiFiName", wifiName);
                            Preferences.PerUserPreferences.put("lastWiFiPass", wifiPass);
                            wifiSelectedForInclusionInto();
                        }, () -> {
                            Preferences.PerUserPreferences.remove(new String[]{"lastWiFiName", "lastWiFiPass"});
                            wifiSelectedForInclusionInto();
                        });
                    } else wifiSelectedForInclusionInto();
                    break;
            }
        });

        btnIncludeAll = findViewById(R.id.wifiList_btnIncludeAll);
        // With more than one item checked, a confirmation turns on batch mode and hands over to
        // continueInclusionOperation; with one or none, the single selected item goes through the
        // normal per-device confirmation, which does nothing when no item is returned.
        btnIncludeAll.setOnClickListener(view -> {
            if (deviceListAdapter.getCount() > 0) {
                if (deviceListAdapter.getSelectedDevicesCount() > 1) {
                    Utils.showMessageDialog(this, getString(R.string.button_Include_selected_devices), getString(R.string.label_Do_you_want_to_include__d_device_s, deviceListAdapter.getSelectedDevicesCount()), getString(R.string.button_Yes), getString(R.string.button_Cancel), () -> {
                        includeAllDevices = true;
                        btnIncludeAll.setVisibility(View.GONE);
                        continueInclusionOperation();
                    }, null, true);
                } else {
                    askToIncludeThisDevice(deviceListAdapter.getSingleSelectedDevice(), "");
                }
            }
        });

        btnFinished = findViewById(R.id.wifiList_btnFinished);
        btnFinished.setOnClickListener(view -> endMe());

        // Sets the first stage; onResume then decides whether to scan at once or ask about the
        // saved network first.
        setInclusionStage(InclusionStage.IDLE);

        /*
         * BLE start
         */
        mBleGattController = new BleController(this, true);
        mBleGattController.setLeScanTimeout(Constants.BLE_SCAN_TIMEOUT);
        mBleGattController.bindService(this);
        mBleGattController.registerBtReceiver(this);

        /*
         * BLE end
         */

        wifiName = Preferences.PerUserPreferences.getString("lastWiFiName");
        wifiPass = Preferences.PerUserPreferences.getString("lastWiFiPass");

        // Listens for networks with internet access so the flow can resume on its own when WiFi or
        // internet comes back.
        mobileNetworkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, NetworkCapabilities capabilities) {
                super.onCapabilitiesChanged(network, capabilities);
                // Set by scanForWiFi when no WiFi was connected; the first WiFi network with
                // internet closes the waiting dialog and retries the scan, and the flag is cleared
                // first so it runs once.
                if (scanWhenWiFiArrives && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    scanWhenWiFiArrives = false;
                    Utils.hideMessageDialog();
                    scanForWiFi();
                }

                // Set by finishInclusion when neither mobile data nor WiFi was up; the activity
                // ends as soon as an internet-capable network appears.
                if (finishWhenInternetReturns && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    endMe();
                }

            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
            }
        };

        // The request requires NET_CAPABILITY_INTERNET, so a device access point that does not
        // report internet access does not trigger these handlers.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mobileNetworkCallback);

        // Keeps the screen on for the whole flow, since connects and polling can take minutes;
        // onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logData("onResume( " + isPaused + " ), stage: " + inclusionStage);
        CrashlyticsHelper.logMessage("ISD_RESUME(WP:"+isPaused+",S:"+inclusionStage+")");

        // wifiInitialAsked is per instance, so the reuse prompt shows once per activity; the
        // return leaves the scan to the dialog buttons, where Continue marks the network as
        // already chosen and Change makes the user pick again.
        if (!wifiInitialAsked) {
            wifiInitialAsked = true;
            Utils.logData("Asking user for WiFi for inclusion wifiName: \"" + wifiName + "\", wifiPassL: " + wifiPass.length());
            if (!wifiName.isEmpty()) {
                CrashlyticsHelper.logMessage("ASKED_FOR_WIFI_FOR_INCLUSION");
                Utils.showMessageDialog(this, getString(R.string.label_Include_shelly_devices),
                        String.format(Locale.ENGLISH, "html:%s<br/><br/><center><b>%s</b></center><br/><br/>%s",
                                getString(R.string.label_Your_device_will_be_included_into_the_network),
                                wifiName,
                                getString(R.string.label_Do_you_want_to_continue_)),
                        getString(R.string.button_Continue),
                        getString(R.string.button_Change_),
                        () -> {
                            wifiAlreadySelected = true;
                            CrashlyticsHelper.logMessage("WIFI_ALREADY_SELECTED");
                            scanForWiFi();
                        },
                        () -> {
                            wifiAlreadySelected = false;
                            CrashlyticsHelper.logMessage("CHOOSING_ANOTHER_NETWORK");
                            scanForWiFi();
                        }, false);
                return;
            } else {
                // An empty saved name also clears the saved password, so the two entries never
                // disagree.
                Preferences.PerUserPreferences.remove(new String[]{"lastWiFiName", "lastWiFiPass"});
            }
        }

        // Returning to an idle screen rescans WiFi unless a dialog is open, since that dialog
        // already owns the next step.
        switch (inclusionStage) {
            case IDLE:
                if (!Utils.isMessageDialogShowing()) {
                    scanForWiFi();
                }
                break;
        }

        running = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.logData("onPause()!!!!!!!!!!");
        // isPaused is only logged in onResume; running feeds the static isRunning check.
        isPaused = true;
        running = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the GATT link, the Bluetooth receiver and the service binding made in onCreate,
        // all guarded because an early permission exit never created the controller.
        if (mBleGattController != null) {
            if (mBleGattController.isConnected()) {
                mBleGattController.disconnect();
            }
            mBleGattController.unregisterBtReceiver(this);
            mBleGattController.unbindService(this);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The null check covers the early exit in onCreate, which returns before the callback is
        // created or registered.
        if (mobileNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(mobileNetworkCallback);
        }
        Utils.logData("onDestroy() :X");
        running = false;
        isPaused = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only logs the result and its extras; the Bluetooth enable request uses the launcher
        // below instead of this path.
        Utils.logData("onActivityResult( code:" + requestCode + ", result:" + resultCode + " )");
        Utils.logIntentExtras(data, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading overlay is showing, so a running connect or HTTP
        // exchange cannot be abandoned halfway; otherwise any GATT link is dropped before ending.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            if (mBleGattController != null) {
                if (mBleGattController.isConnected()) {
                    mBleGattController.disconnect();
                }
            }
            endMe();
        }
    }

    /**
     * Moves from network choice to device discovery: the list switches to devices and scrolls to
     * the top, and a new LE scan runs only when shellyDevices is empty; otherwise onScanStop is
     * called directly to redisplay the list.
     */
    private void wifiSelectedForInclusionInto() {
        wifiAlreadySelected = true;
        setInclusionStage(InclusionStage.DISCOVERING);
        deviceListAdapter.showShellyDevices = true;
        deviceListAdapter.update(lastScanResults);
        mListView.smoothScrollToPosition(0);
        if (!shellyDevices.isEmpty()) {
            onScanStop();
        } else {
            showLoading(getString(R.string.label_Searching_for_Shelly_devices_));
            startScanning();
        }
    }

    private void checkContinueButton() {
        // Continue is enabled only with a selected item and either an open network or a password
        // that passes Utils.validateWiFiPassword; for example a protected network with an empty
        // field stays disabled.
        btnContinue.setEnabled((mSelectedDevice != null) && (!NetworkUtils.isWiFiPasswordProtected(mSelectedDevice.getScanResult()) || Utils.validateWiFiPassword(etPassword.getText().toString().trim(), true)));
    }

    /**
     * Always applies the stage on the UI thread; from the UI thread runOnUiThread runs at once,
     * but from a worker thread the change lands later, so code on that thread must not expect
     * inclusionStage to be updated yet.
     */
    private void setInclusionStage(InclusionStage stage) {
        CrashlyticsHelper.logMessage("NEW_INCLUSION_STAGE(N:"+stage+",O:"+inclusionStage+")");
        runOnUiThread(() -> {
            Utils.logData("Inclusion stage: " + inclusionStage + " -> " + stage);
            if (tvDebug != null) {
                tvDebug.setText(String.format("%s - %s", inclusionStage, stage));
            }
            inclusionStage = stage;
            switch (inclusionStage) {
                // IDLE has no break and falls into default, so it hides the access-point option
                // and the finished button and then also gets the default layout of breadcrumb 0
                // and the choose-network text.
                case IDLE:
                    tvStageDescription.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    Utils.hideElementWithAnimation(this, disableAPHolder, animationDisappear);
                    preSelectWiFi();
                    Utils.hideElementWithAnimation(this, btnFinished, animationDisappear);
                default:
                    Utils.hideElementWithAnimation(this, btnIncludeAll, animationDisappear);
                    Utils.showElementWithAnimation(this, btnContinue, animationAppear, true);
                    updateBreadcrumbStage(0);
                    tvStageDescription.setText(R.string.label_Choose_WiFi_to_include);
                    tvStageDescription.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    break;

                // Discovery hides the password field and Continue, shows the access-point option
                // and names the target network in large bold text, aligned to the end.
                case DISCOVERING:
                    hideWifiPassword();
                    Utils.showElementWithAnimation(this, disableAPHolder, animationAppear, true);
                    Utils.hideElementWithAnimation(this, btnContinue, animationDisappear);
                    updateBreadcrumbStage(1);
                    tvStageDescription.setText(Html.fromHtml(String.format(Locale.ENGLISH, "%s<br/><b><big>%s</big></b>", getString(R.string.label_Your_device_will_be_included_into), wifiName), Html.FROM_HTML_MODE_LEGACY));
                    tvStageDescription.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    break;

                // SHOWING preselects the saved network and falls into CONNECTING, so both set the
                // breadcrumb to 4 once a device is included and to 2 before that.
                case SHOWING:
                    preSelectWiFi();
                case CONNECTING:
                    updateBreadcrumbStage(devicesIncluded > 0 ? 4 : 2);
                    break;

                case SCANNING:
                    tvStageDescription.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    tvStageDescription.setText(R.string.label_Scanning_WiFi_networks);
                    break;

                // All busy stages share one layout: Continue hidden, breadcrumb 2, and the text
                // built from the string resource with the network name.
                case DISABLING_BLE:
                case REBOOTING:
                case RESET_WIFI:
                case INCLUDING:
                case VERIFYING:
                case DISABLING_AP:
                    Utils.hideElementWithAnimation(this, btnContinue, animationDisappear);
                    updateBreadcrumbStage(2);
                    tvStageDescription.setText(getString(R.string.label_Choose_device_to_include, wifiName));
                    break;

                case COMPLETE:
                    Utils.hideElementWithAnimation(this, btnIncludeAll, animationDisappear);
                    Utils.hideElementWithAnimation(this, btnContinue, animationDisappear);
                    Utils.showElementWithAnimation(this, btnFinished, animationAppear, true);
                    updateBreadcrumbStage(4);
                    // With an empty list the text counts the devices included, for example 3 gives
                    // the plural text; with items left it also gives the remaining count, for
                    // example 3 included and 2 left gives the "but 2 are password protected" text
                    // with both numbers.
                    if(deviceListAdapter.getCount() == 0)
                        tvStageDescription.setText(devicesIncluded > 1 ? getString(R.string.label__d_devices_included, devicesIncluded, wifiName) : getString(R.string.label_One_device_included, wifiName));
                    else
                        tvStageDescription.setText(devicesIncluded > 1 ? getString(R.string.label__d_devices_included_but__d_are_password_protected, devicesIncluded, wifiName, deviceListAdapter.getCount()) : getString(R.string.label_One_device_included_but__d_are_password_protected, deviceListAdapter.getCount()));
                    break;

            }
            // Runs after every stage: the switch-network button shows while devices are listed and
            // the scan-again button while networks are listed, never both.
            vSwitchWiFi.setVisibility(deviceListAdapter.showShellyDevices ? View.VISIBLE : View.GONE);
            vScanAgainHolder.setVisibility(deviceListAdapter.showShellyDevices ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Looks up the saved network name among the listed items and, when found, selects it and runs
     * wifiNetworkSelected as if the user had tapped it; nothing happens when no name is saved or
     * it is not in the list.
     */
    private void preSelectWiFi() {
        if (!Preferences.PerUserPreferences.getString("lastWiFiName").isEmpty()) {
            DiscoveredBleDevice knownDevice = deviceListAdapter.findSSID(Preferences.PerUserPreferences.getString("lastWiFiName"));
            if (knownDevice != null) {
                Utils.logData("Pre-selecting WiFi " + knownDevice.getName());
                deviceListAdapter.selectThisDevice(knownDevice);
                deviceListAdapter.notifyDataSetChanged();
                wifiNetworkSelected(knownDevice.getScanResult());
            }
        }
    }

    /**
     * Each step is enabled once the flow reaches it and activated once passed; for example stage 2
     * gives steps 1 and 2 activated, step 3 enabled but not activated and step 4 disabled.
     */
    private void updateBreadcrumbStage(int stage) {
        tvStage1.setEnabled(true);
        tvStage1.setActivated(stage > 0);
        tvStage2.setEnabled(stage > 0);
        tvStage2.setActivated(stage > 1);
        tvStage3.setEnabled(stage > 1);
        tvStage3.setActivated(stage > 2);
        tvStage4.setEnabled(stage > 2);
        tvStage4.setActivated(stage > 3);
    }

    /**
     * Stops both Bluetooth scan kinds and any GATT link, then returns the success count with a
     * code that depends on whether it is above zero.
     */
    private void endMe() {
        if (mBleGattController != null) {
            if (mBleGattController.isScanningBT()) {
                mBleGattController.stopScanningBT();
            }
            if (mBleGattController.isScanningLE()) {
                mBleGattController.scanLeDevice(false);
            }
            if (mBleGattController.isConnected()) {
                mBleGattController.disconnect();
            }
        }
        Intent result = new Intent().putExtra("included", devicesIncluded);
        setResult(devicesIncluded > 0 ? Constants.WIFI_RESULT_DEVICES_INCLUDED : Constants.WIFI_RESULT_NO_DEVICES_INCLUDED, result);
        Utils.logData("Ending Inclusion with " + devicesIncluded + " included device" + (devicesIncluded != 1 ? "s" : ""));
        finish();
    }

    /**
     * Same cleanup as endMe(), but the caller picks the result code and no count is attached; used
     * for permission, location and adapter failures.
     */
    private void endMe(int resultCode) {
        if (mBleGattController != null) {
            if (mBleGattController.isScanningBT()) {
                mBleGattController.stopScanningBT();
            }
            if (mBleGattController.isScanningLE()) {
                mBleGattController.scanLeDevice(false);
            }
            if (mBleGattController.isConnected()) {
                mBleGattController.disconnect();
            }
        }
        Intent result = new Intent();
        setResult(resultCode, result);
        Utils.logData("Ending Inclusion with result code " + resultCode);
        finish();
    }

    /**
     * Safe from any thread; empty text hides the sub line instead of leaving a blank row.
     */
    private void updateLoadingSubText(String text) {
        runOnUiThread(() -> {
            loadingSubText.setText(text);
            loadingSubText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Safe from any thread; an empty text falls back to the generic loading string, and the sub
     * line is cleared each time so a previous step's detail does not linger.
     */
    private void showLoading(String loadingText) {
        runOnUiThread(() -> {
            loadingLayout.setVisibility(View.VISIBLE);
            this.loadingText.setText(loadingText.isEmpty() ? getString(R.string.loading) : loadingText);
            loadingSubText.setText("");
            loadingSubText.setVisibility(View.GONE);
        });
    }

    private void hideLoading() {
        runOnUiThread(() -> loadingLayout.setVisibility(View.GONE));
    }

    /**
     * Checks that location services are on and that WiFi is connected before scanning; each failed
     * check shows a dialog and returns, and the scan itself runs only when the stage is not
     * already SCANNING.
     */
    private void scanForWiFi() {
        if (!NetworkUtils.locationServicesEnabled(this)) {
            CrashlyticsHelper.logMessage("LOCATION_SERVICES_DISABLED");
            Utils.logData("Location services disabled....");
            Utils.showMessageDialog(this, getString(R.string.label_Location_services_disabled), getString(R.string.label_Location_services_disabled_description), getString(R.string.button_Yes), getString(R.string.button_No),
                    () -> {
                        Utils.hideMessageDialog();
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    },
                    () -> endMe(Constants.WIFI_RESULT_LOCATION_SERVICES_DISABLED), false);
            return;
        }
        // Besides the Retry button, scanWhenWiFiArrives lets the network callback close the dialog
        // and retry on its own once WiFi with internet appears.
        if (!Utils.isConnectedToWifi(this)) {
            CrashlyticsHelper.logMessage("NOT_CONNECTED_TO_WIFI");
            Utils.logData("Not connected to WiFi!!");
            Utils.showMessageDialog(this, getString(R.string.label_Waiting_for_wifi_), getString(R.string.label_Not_conected_to_wifi), getString(R.string.button_Retry), getString(R.string.button_Cancel), this::scanForWiFi, () -> endMe(Constants.WIFI_RESULT_NO_DEVICES_INCLUDED), false);
            scanWhenWiFiArrives = true;
            return;
        }
        // A second call during SCANNING only logs, so two scans never overlap and the saved
        // previous stage is not overwritten with SCANNING.
        if (inclusionStage == InclusionStage.SCANNING) {
            CrashlyticsHelper.logMessage("WRONG_INCLUSION_STAGE("+inclusionStage+")");
        } else {
            // Saved because the stage is switched to SCANNING and must be restored when only
            // networks are shown afterwards.
            final InclusionStage originalInclusionStage = inclusionStage;
            setInclusionStage(InclusionStage.SCANNING);
            showLoading(getString((deviceListAdapter.showShellyDevices || isWifiAlreadySelected()) ? R.string.label_Searching_for_Shelly_devices_ : R.string.label_Scanning_WiFi_networks));
            Utils.logData("Starting WiFi scan...");
            CrashlyticsHelper.logMessage("STARTING_WIFI_SCAN");
            // WifiUtils calls back with the results; the list and stage changes are posted to the
            // UI thread.
            WifiUtils.withContext(this).scanWifi(scanResults -> {
                CrashlyticsHelper.logMessage("WIFI_SCAN_COMPLETE(R:"+scanResults.size()+")");
                Utils.logData("WiFi scan finished with " + scanResults.size() + " result(s)");
                runOnUiThread(() -> {
                    // A network already confirmed skips network choice and goes straight to device
                    // discovery.
                    if (isWifiAlreadySelected()) {
                        setInclusionStage(InclusionStage.DISCOVERING);
                        deviceListAdapter.showShellyDevices = true;
                    }
                    lastScanResults = scanResults;
                    // An empty result keeps the list's previous contents, though lastScanResults
                    // is still replaced.
                    if (!scanResults.isEmpty()) {
                        deviceListAdapter.update(scanResults);
                    }
                    // In device mode the LE scan follows and keeps the overlay up; in network mode
                    // the overlay closes and the stage saved before the scan comes back.
                    if (deviceListAdapter.showShellyDevices) {
                        startScanning();
                    } else {
                        hideLoading();
                    }
                    if (!deviceListAdapter.showShellyDevices) {
                        setInclusionStage(originalInclusionStage);
                    }
                    vSwitchWiFi.setVisibility(deviceListAdapter.showShellyDevices ? View.VISIBLE : View.GONE);
                    vScanAgainHolder.setVisibility(deviceListAdapter.showShellyDevices ? View.GONE : View.VISIBLE);
                });
            }).start();
        }
    }

    /**
     * Handles a tapped network; what it means depends on the stage: a device access point to
     * include when devices are listed, or the target network otherwise.
     */
    private void wifiNetworkSelected(ScanResult result) {
        // From IDLE the stage is moved to SELECTING first; on the UI thread this applies at once,
        // so the switch below takes the default branch.
        if (inclusionStage == InclusionStage.IDLE) {
            setInclusionStage(InclusionStage.SELECTING);
        }
        switch (inclusionStage) {
            case DISCOVERING:
            case SHOWING:
                // A protected device access point needs its password first; OK on the
                // invalid-password dialog calls this method again, so the user is asked until the
                // text passes or they cancel.
                if (NetworkUtils.isWiFiPasswordProtected(result)) {
                    Utils.showPromptDialog(this, getString(R.string.label_WiFi_Password), getString(R.string.label_WiFi_AP_has_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, true, () -> {
                    }, (text) -> {
                        Utils.logData("Text entered (" + text.length() + " chars)");
                        if (Utils.validateWiFiPassword(text, true)) {
                            askToIncludeThisDevice(result, text);
                        } else {
                            Utils.showMessageDialog(this, getString(R.string.label_WiFi_Password), getString(R.string.label_WiFi_password_invalid), getString(R.string.button_OK), getString(R.string.button_Cancel), () -> wifiNetworkSelected(result), null, true);
                        }
                    });
                } else askToIncludeThisDevice(result, "");
                break;

            // Choosing the target network: the saved password is filled in only for the saved
            // network name, with the eye icon hidden and the field masked; any other network
            // clears the field.
            default:
                if (result.SSID.equals(Preferences.PerUserPreferences.getString("lastWiFiName"))) {
                    etPassword.setText(Preferences.PerUserPreferences.getString("lastWiFiPass"));
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etPassword.setTypeface(Typeface.DEFAULT);
                    ivShowPassword.getDrawable().setTint(getResources().getColor(R.color.white, getTheme()));
                    ivShowPassword.setVisibility(View.GONE);
                } else etPassword.setText("");

                if (NetworkUtils.isWiFiPasswordProtected(result)) {
                    showWifiPassword();
                } else {
                    hideWifiPassword();
                }
                checkContinueButton();
                break;
        }
    }

    /**
     * Confirms before including; OTA-ready devices get a separate update prompt, and No on the
     * normal prompt clears the selection; a null item shows nothing.
     */
    private void askToIncludeThisDevice(DiscoveredBleDevice selectedDevice, String wifiPassword) {
        if (selectedDevice != null) {
            if (selectedDevice.isReadyForOTA()) {
                Utils.logData("Device is OTA-ready!!!");
                Utils.showMessageDialog(this, "Device OTA update", "The device appears to be ready for an OTA update. Do you want to continue?", "Yes", "No",
                        () -> includeSelectedDevice(selectedDevice, wifiPassword),
                        null, true);
            } else {
                Utils.showMessageDialog(this, getString(R.string.label_Include_shelly_devices), getString(R.string.label_Confirm_include_device__s_at__s, selectedDevice.getName(), selectedDevice.getAddress(), wifiName),
                        getString(R.string.button_Yes), getString(R.string.button_No),
                        () -> includeSelectedDevice(selectedDevice, wifiPassword),
                        () -> { // unselect the device
                            deviceListAdapter.selectThisDevice(null);
                            deviceListAdapter.notifyDataSetChanged();
                        }, true);
            }
        }
    }

    private void askToIncludeThisDevice(ScanResult result, String wifiPassword) {
        // Maps a WiFi scan result to its list item; when the adapter has no match the null is
        // ignored by the method above.
        askToIncludeThisDevice(deviceListAdapter.findWiFiItem(result), wifiPassword);
    }

    private void showWifiPassword() {
        Utils.showElementWithAnimation(this, wifiPasswordHolder, animationAppear, true);
        Utils.showElementWithAnimation(this, findViewById(R.id.wifiList_tvWiFiPassword), animationAppear, true);
    }

    private void hideWifiPassword() {
        Utils.hideElementWithAnimation(this, wifiPasswordHolder, animationDisappear);
        Utils.hideElementWithAnimation(this, findViewById(R.id.wifiList_tvWiFiPassword), animationDisappear);
    }

    /**
     * Probes the device's base URL over the given network (or the default network for null) and
     * stores the JSON answer on the device, together with its revision, ID length and device ID.
     * Any failure leaves the revision empty, which callers treat as "not this network" or "not a
     * device".
     */
    private void checkDeviceRevision(Network findThisNetwork, DiscoveredBleDevice device) {
        String revision = "";
        HttpURLConnection urlConnection = null;
        try {
            long timeStarted = System.currentTimeMillis();
            URL url = new URL(WifiController.BASE_DEVICE_URL + "shelly");
            // Network.openConnection sends the request over that specific network, even if the
            // process default network is a different one.
            urlConnection = (findThisNetwork != null) ? (HttpURLConnection) findThisNetwork.openConnection(url) : (HttpURLConnection) url.openConnection();
            Utils.logData("URL: " + url.getPath());
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("GET");

            InputStream is;
            // Codes of 400 and above read the error stream, so the body is still parsed, and a
            // JSON error body would still set the device information.
            if (urlConnection.getResponseCode() < 400) {
                Utils.logData("THE REQUEST WAS A SUCCESS");
                is = urlConnection.getInputStream();
            } else {
                Utils.logData("THE REQUEST FAILED WITH CODE " + urlConnection.getResponseCode());
                is = urlConnection.getErrorStream();
            }
            String response = Utils.getStringFromInputStream(is);
            long timeTaken = System.currentTimeMillis() - timeStarted;
            JSONObject data = new JSONObject(response);
            device.setDeviceInformation(data);
            // A positive "gen" is used as given, for example {"gen":3} gives "3"; without it, a
            // "model" key means "2", and anything else means "1".
            if (data.has("gen") && (data.optInt("gen") > 0)) {
                revision = data.optString("gen");
            } else if (data.has("model")) {
                revision = "2";
            } else {
                revision = "1";
            }
            // Revision "1" uses the short ID unless the answer has a positive "longid"; every
            // other revision uses the long one.
            device.setLongID((data.optInt("longid", 0) > 0) || !"1".equals(revision));
            // The MAC is lowercased; the long form keeps it whole and the short form drops the
            // first six characters, for example "AABBCCDDEEFF" gives "ddeeff".
            device.setDeviceID(device.isLongID() ? data.optString("mac").toLowerCase() : data.optString("mac").toLowerCase().substring(6));
            Utils.logData("Check revision response: " + response + " after " + timeTaken + " ms");
            Utils.logData("DEVICE REVISION: " + revision);
        } catch (Exception exception) {
            Utils.logData("Failed to check device revision: " + exception.getMessage());
            exception.printStackTrace();
            revision = "";
        } finally {
            if (urlConnection != null) {
                Utils.logData("DISCONNECTING FROM " + urlConnection);
                urlConnection.disconnect();
            }
        }
        device.setRevision(revision);
    }

    /**
     * Sends a GET to the device's base URL plus the command and returns the parsed JSON. Callers
     * read fields with opt methods, so any failure simply gives an object without the expected
     * keys.
     */
    private JSONObject rpcSendCommand(Network findThisNetwork, String command) {
        JSONObject result = new JSONObject();
        HttpURLConnection urlConnection = null;
        try {
            // Filled in before the request, so an exception or a success body that is not JSON
            // leaves this error entry as the result.
            result.put("error", "Device is not a Shelly");
            long timeStarted = System.currentTimeMillis();
            URL url = new URL(WifiController.BASE_DEVICE_URL + command);
            urlConnection = (findThisNetwork != null) ? (HttpURLConnection) findThisNetwork.openConnection(url) : (HttpURLConnection) url.openConnection();
            Utils.logData("URL: " + url.getPath());
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("GET");

            if (urlConnection.getResponseCode() < 400) {
                Utils.logData("THE REQUEST WAS A SUCCESS");
                String response = Utils.getStringFromInputStream(urlConnection.getInputStream());
                try {
                    result = new JSONObject(response);
                } catch (Exception e) {/*do nothing. It's ok..*/ }
                long timeTaken = System.currentTimeMillis() - timeStarted;
                Utils.logData("WiFi.GetStatus response: " + response + " after " + timeTaken + " ms");
            } else {
                Utils.logData("THE REQUEST FAILED WITH CODE " + urlConnection.getResponseCode());
                // On an HTTP error the entry is replaced by the raw error body.
                result.put("error", Utils.getStringFromInputStream(urlConnection.getErrorStream()));
            }
        } catch (Exception exception) {
            Utils.logData("Failed to get device WiFi.Status: " + exception.getMessage());
            exception.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
    
    private JSONObject rpcGetWifiStatus(Network findThisNetwork) {
        // Returns the station status that verifyWiFiInclusion reads its "sta_ip", "status" and
        // "ssid" fields from.
        return rpcSendCommand(findThisNetwork, "rpc/WiFi.GetStatus");
    }
    
    private JSONObject rpcDisableBle(Network findThisNetwork) {
        try {
            // The config JSON is URL-encoded into the query string, and any exception gives an
            // empty object instead.
            return rpcSendCommand(findThisNetwork, "rpc/Ble.SetConfig?config=" + Utils.urlEncode("{\"enable\":false}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject rpcReboot(Network findThisNetwork) {
        // Only the returned JSON is passed on; the caller does not check it before dropping the
        // connection to the rebooting device.
        return rpcSendCommand(findThisNetwork, "rpc/Shelly.Reboot");
    }

    private JSONObject rpcOrNotDisableAP(Network findThisNetwork, String revision) {
        try {
            // Revision "1" uses the settings endpoint with enabled=0, and every other revision the
            // WiFi.SetConfig RPC with the ap section disabled; like the others, failures give an
            // empty object.
            return rpcSendCommand(findThisNetwork,
                    "1".equals(revision) ?
                            "settings/ap/?enabled=0" :
                            "rpc/WiFi.SetConfig?config=" + Utils.urlEncode("{\"ap\":{\"enable\":false}}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject sendDataThroughThisNetwork(Network findThisNetwork, String revision) {
        // Defaults to sending the target network credentials.
        return sendDataThroughThisNetwork(findThisNetwork, revision, "setWifiSettings");
    }

    /**
     * Builds the request from the operation and the revision, then returns the parsed answer; null
     * means an exception or an HTTP error, and a non-JSON success body gives an object with
     * "error" set to the code and body.
     */
    private JSONObject sendDataThroughThisNetwork(Network findThisNetwork, String revision, String operation) {
        JSONObject result = new JSONObject();
        HttpURLConnection urlConnection = null;
        try {
            long timeStarted = System.currentTimeMillis();

            String url = WifiController.BASE_DEVICE_URL;
            // Revision "1" uses the settings/status paths and every other revision the RPC
            // methods; for example "getStatus" with revision "2" calls rpc/Shelly.GetStatus. An
            // unknown operation leaves the bare base URL.
            switch (operation) {
                case "getSettings":
                    url += !"1".equals(revision) ? "rpc/Shelly.GetConfig" : "settings";
                    break;

                case "getStatus":
                    url += !"1".equals(revision) ? "rpc/Shelly.GetStatus" : "status";
                    break;

                case "enableCloud":
                    url += !"1".equals(revision) ? "rpc/Cloud.SetConfig?config=" + Utils.urlEncode("{\"enable\":true}") : "settings/cloud/?enabled=1";
                    break;

                case "setWifiSettings":
                    // The RPC form sends {"sta":{"ssid":...,"pass":...,"enable":true}} URL-encoded
                    // in one config parameter; the revision "1" form passes ssid, key and
                    // enabled=1 as separate query values.
                    if(!"1".equals(revision)){
                        JSONObject wifiConfig = new JSONObject()
                                .put("sta", new JSONObject()
                                        .put("ssid", wifiName)
                                        .put("pass", wifiPass)
                                        .put("enable", true));
                        url += "rpc/WiFi.SetConfig?config=" + Utils.urlEncode(wifiConfig.toString());
                    }else url += "settings/sta?ssid=" + Utils.urlEncode(wifiName) + "&key=" + Utils.urlEncode(wifiPass) + "&enabled=1";
                    break;
            }

            URL urlAddress = new URL(url);
            urlConnection = ((findThisNetwork != null) ? (HttpURLConnection) findThisNetwork.openConnection(urlAddress) : (HttpURLConnection) urlAddress.openConnection());
            // the query may hold WiFi credentials, so only the path is logged
            Utils.logData("URL: " + urlAddress.getPath());
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("GET");

            InputStream is;
            if (urlConnection.getResponseCode() < 400) {
                Utils.logData("THE REQUEST WAS A SUCCESS");
                is = urlConnection.getInputStream();
            } else {
                Utils.logData("THE REQUEST FAILED WITH CODE " + urlConnection.getResponseCode());
                is = urlConnection.getErrorStream();
            }
            String response = Utils.getStringFromInputStream(is);
            long timeTaken = System.currentTimeMillis() - timeStarted;
            Utils.logData("Device response: " + response + " after " + timeTaken + " ms");
            try {
                result = new JSONObject(response);
            } catch (Exception e) {

                Utils.logData("The device did not answer with a JSON.");
                result.put("error", urlConnection.getResponseCode() + " : " + response);

            }
            // Any HTTP error gives null here even when the body parsed, so callers only need a
            // null check to detect failure.
            if (urlConnection.getResponseCode() >= 400) {
                result = null;
            }
        } catch (Exception exception) {
            Utils.logData("Failed to send data: " + exception.getMessage());
            exception.printStackTrace();
            result = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;

    }

    /**
     * The connect is delayed on the main handler; a refused connect fails the attempt at once, and
     * an accepted one arms the 20 second timeout that the service and processor callbacks cancel.
     */
    private void initialiseBleConnection(DiscoveredBleDevice bleDevice){
        mHandler.postDelayed(() -> {
            if (!mBleGattController.connect(bleDevice.getBluetoothDevice())) {
                deviceInclusionFinished(mSelectedDevice, false, getString(R.string.label_Failed_to_connect_to_device));
            } else {
                startDeviceConnectionTimeoutRunnable();
            }
        }, Constants.BLE_MAGIC_NUMBER);
    }

    /**
     * Starts one inclusion: sets CONNECTING, records the item and start time, then either joins
     * the device's access point with WifiUtils or connects to it over Bluetooth LE; a null item is
     * ignored.
     */
    private void includeSelectedDevice(DiscoveredBleDevice selectedDevice, String wifiPassword) {
        if (selectedDevice == null) return;

        setInclusionStage(InclusionStage.CONNECTING);
        mSelectedDevice = selectedDevice;
        showLoading(getString(R.string.label_Connecting_to__s__via__s, selectedDevice.getName(), selectedDevice.getDeviceTypeString()));
        mDeviceInclusionStarted = System.currentTimeMillis();
        CrashlyticsHelper.logMessage("INCLUDING_DEVICE(T:"+selectedDevice.getDeviceData().optString("type") + ",M:" + selectedDevice.getDeviceType() + ")");
        switch (selectedDevice.getDeviceType()) {
            case WIFI:
                ScanResult result = selectedDevice.getScanResult();
                Utils.logData("Will include " + result.SSID + " to " + wifiName + " (Timeout: 60 sec)");
                wifiConnected = false;
                // Joins the device's access point with the password entered for it and a 60 second
                // timeout; the listener runs the rest of the WiFi path.
                WifiUtils.withContext(this).connectWithScanResult(result, wifiPassword, false).setTimeout(60000).onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void failed(@NonNull ConnectionErrorCode connectionErrorCode) {
                        String errorMessage = getString(R.string.inclusion_error_Could_not_connect_to_device, result.SSID + " (" + connectionErrorCode + ")");
                        boolean retry = false;
                        // Authentication errors get their own message; COULD_NOT_SCAN and the
                        // immediate-drop code are the only cases retried, and every other code
                        // fails at once.
                        switch (connectionErrorCode) {
                            case AUTHENTICATION_ERROR_OCCURRED:
                                errorMessage = getString(R.string.inclusion_error_Authentication_failed, result.SSID);
                                break;
                            case COULD_NOT_SCAN:
                            case ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION:
                                retry = true;
                                break;
                        }
                        Utils.logData("Failed to connect to " + result.SSID + ": " + connectionErrorCode);
                        wifiVerificationRetryCount++;
                        // The counter is shared with the status polling and is not reset here, so
                        // the retries of one device count against the limit the Continue button
                        // set to zero.
                        if (retry && (wifiVerificationRetryCount < Constants.WIFI_VERIFY_INCLUSION_RETRY_LIMIT)) { // try 20 times. Wait 1 sec between each retry
                            Utils.logData("Failed to connect to " + result.SSID + ": " + connectionErrorCode + ". Retry " + wifiVerificationRetryCount);
                            mHandler.postDelayed(() -> includeSelectedDevice(selectedDevice, wifiPassword), Constants.WIFI_VERIFY_INCLUSION_RETRY_INTERVAL);
                            return;
                        }
                        // Failure reports through the ScanResult overload and sends the screen
                        // back to device discovery.
                        deviceInclusionFinished(result, false, errorMessage);
                        setInclusionStage(InclusionStage.DISCOVERING);
                    }

                    @Override
                    public void success() {
                        // The success callback may come more than once for one connect; the flag
                        // keeps only the first from starting the probe thread.
                        if (!wifiConnected) {
                            wifiConnected = true;
                            String connectedIP = NetworkUtils.getIPAddress(true);
                            Utils.logData("Connected to " + result.SSID + " with IP " + connectedIP);
                            showLoading(!connectedIP.isEmpty() ? getString(R.string.label_Connected_to__s_with_ip__s_via__s, "WiFi", result.SSID, connectedIP) : getString(R.string.label_Connected_to__s_via__s, "WiFi", result.SSID));
                            updateLoadingSubText(getString(R.string.label_Asking_device_to_join__s, wifiName));
                            // Binds the whole process to the device's network so plain URL
                            // connections, such as the null-network probes later, go to the device
                            // rather than the previous network.
                            connectivityManager.bindProcessToNetwork(connectivityManager.getActiveNetwork());
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Waits two seconds before listing networks, so the new
                                        // WiFi link has time to appear with its link properties; a
                                        // failed sleep is ignored.
                                        sleep(2000);
                                    } catch (Exception e) {/*do nothing. It's ok..*/ }
                                    workingNetwork = null;
                                    Utils.logData("We have " + connectivityManager.getAllNetworks().length + " network(s) to test");
                                    // Finds the WiFi network whose link addresses include the IP
                                    // just obtained and that answers the probe; networks without
                                    // link properties, without WiFi transport or without that IP
                                    // are skipped.
                                    for (Network nw : connectivityManager.getAllNetworks()) {
                                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(nw);
                                        LinkProperties lp = connectivityManager.getLinkProperties(nw);
                                        if (lp == null) continue;
                                        Utils.logData("- Trying network " + nw);
                                        Utils.logData(" -- Capabilities: " + nc);
                                        Utils.logData(" -- Addresses: " + lp.getLinkAddresses());
                                        if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                            Utils.logData("This network is not wifi.. Skipping..");
                                            continue;
                                        }
                                        if (!lp.getLinkAddresses().toString().contains(connectedIP)) {
                                            Utils.logData("This network does not contain the required ip address " + connectedIP + ". Skipping..");
                                            continue;
                                        }
                                        checkDeviceRevision(nw, selectedDevice);
                                        if (!selectedDevice.getRevision().isEmpty()) {
                                            Utils.logData("THIS IS A WORKING NETWORK!! YAYY!!");
                                            workingNetwork = nw;
                                            break;
                                        }
                                    }
                                    Utils.logData("!!!DEVICE REVISION: " + selectedDevice.getRevision() + "!!!");
                                    if(selectedDevice.isGenTwoDevice()){
                                        Utils.logData("!!!M-M-M-M-LOVE-IT!!!");
                                    }
                                    // An empty revision means no network answered, which falls
                                    // through to the "could not connect" failure below.
                                    if (!selectedDevice.getRevision().isEmpty()) {
                                        JSONObject settings = sendDataThroughThisNetwork(workingNetwork, selectedDevice.getRevision(), "getSettings");
                                        JSONObject status = sendDataThroughThisNetwork(workingNetwork, selectedDevice.getRevision(), "getStatus");
                                        if (settings != null) selectedDevice.setDeviceSettings(settings);
                                        if (status != null) selectedDevice.setDeviceStatus(status);
                                        JSONObject answerS;
                                        // The settings and status are stored only when fetched;
                                        // then cloud access is turned on and the credentials sent,
                                        // and both must return non-null or this network counts as
                                        // not working.
                                        if (sendDataThroughThisNetwork(workingNetwork, selectedDevice.getRevision(), "enableCloud") != null
                                                && (answerS = sendDataThroughThisNetwork(workingNetwork, selectedDevice.getRevision())) != null) {
                                            // Revision "1" goes to default and counts as success
                                            // at once; every other revision is treated as "2" and
                                            // checked further.
                                            switch("1".equals(selectedDevice.getRevision()) ? "1" : "2"){
                                                case "2":
                                                    // When the device asks for a restart, it is
                                                    // rebooted, its access point is removed from the
                                                    // saved networks and five seconds later the phone
                                                    // rejoins it to verify; the removal result does not
                                                    // matter, since both paths schedule the same step.
                                                    if(answerS.optBoolean("restart_required")){
                                                        Utils.logData("Device should be rebooted...");
                                                        updateLoadingSubText(getString(R.string.label_Device_rebooting_));
                                                        rpcReboot(workingNetwork);
                                                        runOnUiThread(() -> WifiUtils.withContext(IncludeShellyDevices.this).remove(selectedDevice.getName(), new RemoveSuccessListener() {
                                                            @Override
                                                            public void success() {
                                                                mHandler.postDelayed(() -> reconnectAndVerifyWiFiInclusion(selectedDevice, wifiPassword), 5000);
                                                            }

                                                            @Override
                                                            public void failed(@NonNull RemoveErrorCode removeErrorCode) {
                                                                mHandler.postDelayed(() -> reconnectAndVerifyWiFiInclusion(selectedDevice, wifiPassword), 5000);
                                                            }
                                                        }));
                                                    }else verifyWiFiInclusion(selectedDevice, workingNetwork);
                                                    break;
                                                default: // whichever
                                                    Utils.logData("!!! THIS WORKED !!!");
                                                    deviceInclusionFinished(result, true, ""); // ~~~this is a good result :)~~~
                                            }
                                            return;
                                        }
                                        Utils.logData(" - Network didn't work...");
                                    }
                                    // Reached when no network gave a revision or the credential
                                    // exchange failed.
                                    Utils.logData(" - We could not find a network that would process our request. Maybe the device is not a Shelly at all?");
                                    deviceInclusionFinished(result, false, getString(R.string.inclusion_error_Could_not_connect_to_device, result.SSID));
                                }
                            }.start();
                        }
                    }
                }).start();
                break;

            case BLE:
                /*
                 * BLE start
                 */
                selectedDevice.setRevision(2);
                selectedDevice.setDigestPassword(wifiPassword);
                selectedDevice.setLongID(true);
                // A disabled adapter is switched on first; onBluetoothTurnedOn then connects
                // because the stage is CONNECTING.
                if (!mBleGattController.isBluetoothEnabled()) {
                    Utils.logData("Enabling BT Adapter...");
                    mBleGattController.enableBtAdapter();
                } else if (!mBleGattController.isConnected()) {
                    Utils.logData("Connecting...");
                    if (!mBleGattController.isBluetoothEnabled()) { // this check is probably redundant, but...
                        mBleGattController.enableBtAdapter();
                    } else {
                        initialiseBleConnection(selectedDevice);
                    }
                } else if (mSelectedDevice.getAddress().equals(selectedDevice.getAddress())) {
                    mBleGattController.disconnect();
                    initialiseBleConnection(selectedDevice);
                } else {
                    Utils.logData("Already connected?? " + mSelectedDevice.getAddress() + ", " + mBleGattController);
                }

                /*
                 * BLE end
                 */
                break;

            default:
                // Any other item type only closes the overlay, leaving the stage at CONNECTING.
                hideLoading();
                break;
        }
    }

    /**
     * Rejoins the device's access point after its reboot and starts verification; a failed rejoin
     * fails the inclusion. The guard flag is reset here so the new connect's first success is
     * handled.
     */
    private void reconnectAndVerifyWiFiInclusion(DiscoveredBleDevice selectedDevice, String wifiPassword) {
        Utils.logData("Connecting back to " + selectedDevice.getName());
        showLoading(getString(R.string.label_Connecting_to__s__via__s, selectedDevice.getName(), selectedDevice.getDeviceTypeString()));
        updateLoadingSubText(getString(R.string.label_Device_should_have_rebooted));
        wifiConnected = false;
        WifiUtils.withContext(this).connectWithScanResult(selectedDevice.getScanResult(), wifiPassword, false).setTimeout(60000).onConnectionResult(new ConnectionSuccessListener() {


            @Override
            public void failed(@NonNull ConnectionErrorCode connectionErrorCode) {
                deviceInclusionFinished(selectedDevice, false, getString(R.string.label_Failed_to_connect_to_device));
            }

            @Override
            public void success() {
                if (!wifiConnected) {
                    wifiConnected = true;
                    runOnUiThread(() -> {
                        String connectedIP = NetworkUtils.getIPAddress(true);
                        Utils.logData("Connected to " + selectedDevice.getName() + " with IP " + connectedIP);
                        showLoading(!connectedIP.isEmpty() ? getString(R.string.label_Connected_to__s_with_ip__s_via__s, "WiFi", selectedDevice.getName(), connectedIP) : getString(R.string.label_Connected_to__s_via__s, "WiFi", selectedDevice.getName()));
                        updateLoadingSubText(getString(R.string.label_Waiting_for_device_to_arrive_in__s, wifiName));
                        new Thread() {
                            @Override
                            public void run() {
                                // The binding and probes run on a new thread because they do
                                // blocking network work; the first probe goes over the default
                                // network, which the binding just made the device's.
                                connectivityManager.bindProcessToNetwork(connectivityManager.getActiveNetwork());
                                workingNetwork = null;
                                checkDeviceRevision(null, selectedDevice);
                                // For revision "1" answers every network is probed in turn and the
                                // first that answers becomes workingNetwork; for others the
                                // default network is used, leaving workingNetwork null.
                                if(selectedDevice.isGenOneDevice()) {
                                    Utils.logData("We have " + connectivityManager.getAllNetworks().length + " network(s) to test");
                                    for (Network nw : connectivityManager.getAllNetworks()) {
                                        Utils.logData("- Trying network " + nw);
                                        checkDeviceRevision(nw, selectedDevice);
                                        if (!selectedDevice.getRevision().isEmpty()) {
                                            Utils.logData("Network " + nw + " worked!!");
                                            workingNetwork = nw;
                                            break;
                                        }
                                    }
                                }
                                Utils.logData("Device revision: " + selectedDevice.getRevision());
                                verifyWiFiInclusion(selectedDevice, workingNetwork);
                            }
                        }.start();
                    });
                }
            }
        }).start();
    }

    /**
     * Polls the device's WiFi status on a worker thread until it reports the target network with
     * an IP or the retry limit runs out, waiting the retry interval between tries; the shared
     * counter is reset first.
     */
    private void verifyWiFiInclusion(DiscoveredBleDevice selectedDevice, Network findThisNetwork) {
        wifiVerificationRetryCount = 0;
        new Thread() {
            @Override
            public void run() {
                while (wifiVerificationRetryCount < Constants.WIFI_VERIFY_INCLUSION_RETRY_LIMIT) { // retry 20 times max with a delay 1 second between them
                    wifiVerificationRetryCount++;
                    JSONObject result = rpcGetWifiStatus(findThisNetwork);
                    String ip = result.optString("sta_ip"), stage = result.optString("status"), ssid = result.optString("ssid");
                    if ("got ip".equals(stage) && !("null".equals(ip) || "0.0.0.0".equals(ip) || ip.isEmpty()) && wifiName.equals(ssid)) {
                        Utils.logData("Device included successfully and can be found at http://" + ip + "/");
                        selectedDevice.setIpAddress(ip);

                        // With the box checked, Bluetooth and then the access point are switched
                        // off over HTTP, but the answers are not checked, so the attempt counts as
                        // a success either way.
                        if (disableAP.isChecked()) {
                            setInclusionStage(InclusionStage.DISABLING_BLE);
                            rpcDisableBle(findThisNetwork);
                            setInclusionStage(InclusionStage.DISABLING_AP);
                            rpcOrNotDisableAP(findThisNetwork, selectedDevice.getRevision());
                        }    
                        deviceInclusionFinished(selectedDevice.getScanResult(), true, ""); // ~~~this is a good result :)~~~ :)
                        return;
                    }
                    Utils.logData("Device does not seem to have included itself into " + wifiName + ". Retry num: " + wifiVerificationRetryCount);
                    updateLoadingSubText(getString(R.string.label_Waiting_for_device_to_arrive_in__s, wifiName));
                    try {
                        sleep(Constants.WIFI_VERIFY_INCLUSION_RETRY_INTERVAL);
                    } catch (Exception e) {
                        /* do nothing */
                    }
                }
                // All tries used up without the device reporting the target network.
                deviceInclusionFinished(selectedDevice.getScanResult(), false, getString(R.string.inclusion_error_The_device_failed_to_include, selectedDevice.getName()));
            }
        }.start();
    }

    private void deviceInclusionFinished(ScanResult result, boolean success, String message) {
        // Maps the scan result to its list item; a null item takes the failure branch below even
        // when success is true.
        deviceInclusionFinished(deviceListAdapter.findWiFiItem(result), success, message);
    }

    /**
     * Common end of every attempt: unbinds the process from the device's network, closes any GATT
     * link and then updates the list and counters on the UI thread.
     */
    private void deviceInclusionFinished(DiscoveredBleDevice result, boolean success, String message) {
        connectivityManager.bindProcessToNetwork(null);
        if (mBleGattController != null) {
            mBleGattController.close();
        }
        runOnUiThread(() -> {
            Utils.logData(String.format(Locale.ENGLISH, "Device inclusion finished with %s in %.03f seconds", success ? "SUCCESS" : "FAILURE", (double) (System.currentTimeMillis() - mDeviceInclusionStarted) / 1000.));
            // Failure stops batch mode, unchecks the item and shows the message; the dialog's
            // button then calls continueInclusionOperation, which redisplays the list.
            if (!success || result == null) {
                includeAllDevices = false;
                if (result != null) {
                    result.setChecked(false);
                    deviceListAdapter.notifyDataSetChanged();
                }
                Utils.showMessageDialog(this, "Device failed to include", message, "OK", "", this::continueInclusionOperation, null);
            } else {
                Utils.logData("Device included successfully: " + result);
                // Success counts the device, removes it from the list and forgets its network, and
                // then calls continueInclusionOperation, which starts the next checked item when
                // batch mode is on.
                devicesIncluded++;
                disconnectAndForgetDevice(result, true);
                continueInclusionOperation();
                // A single inclusion ends here through finishInclusion; in batch mode only a toast
                // is shown while items remain, with the IP added and a longer toast when it is
                // known.
                if(!includeAllDevices){
                    finishInclusion();
                } else if (deviceListAdapter.getCount() > 0) { // continue with the next one
                    Toast.makeText(this, "Device " + result.getName() + " successfully included!" + (!result.getIpAddress().isEmpty() ? " IP: " + result.getIpAddress() : ""), !result.getIpAddress().isEmpty() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
                
                
            }
        });
    }

    private void finishInclusion() {
        // Ends at once when mobile data is on or WiFi is connected; otherwise the overlay waits
        // and the network callback ends the activity when internet comes back.
        if (NetworkUtils.isMobileDataEnabled(getApplicationContext()) || Utils.isConnectedToWifi(getApplicationContext())) {
            endMe();
        } else {
            finishWhenInternetReturns = true;
            showLoading(getString(R.string.label_Waiting_for_wifi_));
        }
    }

    /**
     * Always hides the overlay; fromList also removes the item from the list and from
     * lastScanResults, and then the link is dropped by type.
     */
    private void disconnectAndForgetDevice(DiscoveredBleDevice device, boolean fromList) {
        runOnUiThread(() -> {
            hideLoading();
            if (device == null) return;
            if (fromList) {
                deviceListAdapter.removeItem(device);
                lastScanResults.remove(device.getScanResult());
            }
            switch (device.getDeviceType()) {
                case WIFI:
                    // The network is forgotten whether the disconnect succeeded or not, so the
                    // phone does not rejoin the device's access point later.
                    WifiUtils.withContext(this).disconnect(new DisconnectionSuccessListener() {
                        @Override
                        public void success() {
                            Utils.logData("Disconnected from " + device.getAddress() + ". Forgetting it");
                            forgetNetwork(device.getScanResult());
                        }

                        @Override
                        public void failed(@NonNull DisconnectionErrorCode disconnectionErrorCode) {
                            Utils.logData("Failed to disconnect from " + device.getAddress() + ". Forgetting it anyway :D");
                            forgetNetwork(device.getScanResult());
                        }
                    });
                    break;

                /*
                 * BLE start
                 */
                case BLE:
                    // Only an open GATT link is dropped; a Bluetooth item has no saved network to
                    // forget.
                    if (mBleGattController.isConnected()) {
                        Utils.logData("Disconnecting from " + device.getAddress());
                        mBleGattController.disconnect();
                    }
                    break;
                /*
                 * BLE end
                 */
            }
        });
    }

    /**
     * Decides what follows an attempt, always on the UI thread: in batch mode the next checked
     * item, otherwise a redisplay of what is left, or the end.
     */
    private void continueInclusionOperation() {
        runOnUiThread(() -> {
            if (includeAllDevices) {
                if (deviceListAdapter.getCount() > 0) {
                    // Picks the first checked item that is not a password-protected network, since
                    // batch mode sends an empty password; the include starts after the BLE delay
                    // and the method returns.
                    for (DiscoveredBleDevice item : deviceListAdapter.getDeviceList()) {
                        // first available and not password protected
                        if (item.getDeviceType() == DiscoveredBleDevice.DeviceType.WIFI && NetworkUtils.isWiFiPasswordProtected(item.getScanResult()))
                            continue;
                        Utils.logData("Device " + item.getName() + " is " + (item.isChecked() ? "next in queue" : "NOT SELECTED") + " for inclusion...");
                        if (item.isChecked()) {
                            showLoading(getString(R.string.label_Connecting_to__s__via__s, item.getName(), item.getDeviceTypeString()));
                            mHandler.postDelayed(() -> includeSelectedDevice(item, ""), Constants.BLE_MAGIC_NUMBER);
                            return;
                        }
                    }
                }
                Utils.logData("Inclusion seems to have finished!");
                // No checked item left (or an empty list) ends batch mode through finishInclusion.
                finishInclusion();

            } else {
                hideLoading();
                // With the list empty, the stage goes to COMPLETE and the activity ends; items
                // left go back to SHOWING so the user can pick again.
                if (deviceListAdapter.getCount() == 0) {
                    setInclusionStage(InclusionStage.COMPLETE);
                    if (includeAllDevices) {
                        Utils.showMessageDialog(this, getString(R.string.label_Include_shelly_devices), (devicesIncluded > 1 ? getString(R.string.label__d_devices_included, devicesIncluded, wifiName) : getString(R.string.label_One_device_included, wifiName)), getString(R.string.button_Finished), "", this::endMe, this::endMe, true);
                    } else {
                        endMe();
                    }
                } else { // display the devices again
                    if (includeAllDevices) {
                        Utils.showMessageDialog(this, getString(R.string.label_Include_shelly_devices), getString(R.string.label__d_devices_included_but__d_are_password_protected, devicesIncluded, wifiName, deviceListAdapter.getCount()), getString(R.string.button_OK), getString(R.string.button_Finished), null, this::endMe, false);
                        includeAllDevices = false;
                    }
                    setInclusionStage(InclusionStage.SHOWING);
                }
            }
        });
    }

    /**
     * Removes the saved network with that SSID and returns to device discovery whether or not the
     * removal worked; exceptions are dropped.
     */
    private void forgetNetwork(ScanResult result) {
        try {
            WifiUtils.withContext(this).remove(result.SSID, new RemoveSuccessListener() {
                @Override
                public void success() {
                    Utils.logData(result.SSID + " forgotten...");
                    setInclusionStage(InclusionStage.DISCOVERING);
                }

                @Override
                public void failed(@NonNull RemoveErrorCode removeErrorCode) {
                    Utils.logData(result.SSID + " COULD NOT BE FORGOTTEN! " + removeErrorCode);
                    setInclusionStage(InclusionStage.DISCOVERING);
                }
            });
        } catch (Exception ex) { /*do nothing*/ }
    }
    
    private void startLeScan(){
        // The scan is narrowed to the manufacturer id in the filter; the zero mask on both data
        // bytes means the data itself is not compared, so any payload under that id matches.
        mBleGattController.clearScanFilters();
        mBleGattController.addScanFilter(new ScanFilter.Builder().setManufacturerData(0xBA9, new byte[]{0x00, 0x00}, new byte[]{0x00, 0x00}).build());
        mBleGattController.scanLeDevice(true);
    }
    
    private void startLeScan(String macAddress){
        mBleGattController.clearScanFilters();
        // ScanFilter only accepts upper-case addresses, so the address is upper-cased for both the
        // filter and the controller call.
        mBleGattController.addScanFilter(new ScanFilter.Builder().setDeviceAddress(macAddress.toUpperCase()).build());
        mBleGattController.unIgnoreDevice(macAddress.toUpperCase());
        mBleGattController.scanLeDevice(true);        
    }

    private void bleDeviceSelectedForInclusion(DiscoveredBleDevice item) {
        Utils.logData("Device selected: " + item);
        askToIncludeThisDevice(item, "");
    }

    /*
     * BLE start
     */

    private void startScanning() {
        // Starts the LE device scan when possible: no adapter ends with an error dialog, a running
        // scan is left alone, and a disabled adapter is first switched on through the launcher
        // below, after which onBluetoothTurnedOn starts the scan.
        CrashlyticsHelper.logMessage("START_BLE_SCAN(AV:"+mBleGattController.hasBluetoothAdapter()+",EN:"+mBleGattController.isBluetoothEnabled()+",AS:"+mBleGattController.isScanningLE()+")");
        if (!mBleGattController.hasBluetoothAdapter()) {
            Utils.logData("No BLUETOOTH!!!");
            Utils.showMessageDialog(this, "Error", getString(R.string.label_No_bluetooth_adapter_available), "OK", "", () -> endMe(Constants.BLE_RESULT_NO_ADAPTER_AVAILABLE), null);
        } else if (mBleGattController.isScanningLE()) {
            Utils.logData("A LE scan is already underway...");
        } else {
            Utils.logData("We seem to DO have a BT adapter...");
            shellyDevices.clear();
            if (mBleGattController.isBluetoothEnabled()) {
                Utils.logData("And it's already enabled!");
                startLeScan();
                CrashlyticsHelper.logMessage("START_BLE_SCAN(AV:true,EN:true)");
            } else {
                Utils.logData("But it's not enabled. Attempting to enable it...");
                mBleGattController.enableBtAdapter(mEnableBluetoothRequest);
            }
        }
    }

    /*
     * BLE end
     */

    public final ActivityResultLauncher<Boolean> mEnableBluetoothRequest = registerForActivityResult(new ActivityResultContract<Boolean, Intent>() {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Boolean input) {
            // Asks the system to switch Bluetooth on; parseResult reports a refusal through
            // onBluetoothEnableNotAllowed, and the result callback does nothing more.
            return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        @Override
        public Intent parseResult(int resultCode, @Nullable Intent intent) {
            Utils.logData("mEnableBluetoothRequestResult:" + resultCode);
            Utils.logIntentExtras(intent, "mEnableBluetoothRequestResult");
            if (resultCode != Activity.RESULT_OK) {
                onBluetoothEnableNotAllowed();
            }
            return null;
        }

    }, intent -> {
    });

    @Override
    public void onBluetoothTurnedOff() {
        Utils.logData("BT TURNED OFF");
    }

    /**
     * Continues a processor that was waiting for bonding: once a ShellyBleDevice-type processor's
     * device reports BOND_BONDED, the processor starts its work on it.
     */
    @Override
    public void onBondStateChanged(BluetoothDevice device, int oldBondState, int newBondState) {
        if(mDeviceProcessor != null && mDeviceProcessor instanceof ShellyBleDevice && newBondState == BluetoothDevice.BOND_BONDED) {
            Utils.logData("DEVICE " + device.getAddress() + " NOW BONDED!!");            
            updateLoadingSubText(getString(R.string.label_Device_pair_successful));
            mDeviceProcessor.doYourMagic(device);            
        }
    }

    /**
     * Called by the controller once it has picked a processor for the connected device; the
     * processor gets the model, credentials, passkey and access-point choice, plus a callback
     * through which it drives the UI and asks for data.
     */
    @Override
    public void onDeviceProcessorFound(ShellyGattRpcDevice processor, BluetoothDevice device) {
        mDeviceProcessor = processor;
        Utils.logData("A processor was found for this device: " + processor.getClass().getName());
        mDeviceProcessor
                .withModel(mSelectedDevice.getModel())
                .withContext(getApplicationContext())
                .withBleController(mBleGattController)
                .withWiFiPassword(wifiPass)
                .withWiFiSSID(wifiName)
                .withDefaultPassKey(mSelectedDevice.getDefaultPasskey())
                .setDisableApAndBleWhenDone(disableAP.isChecked())
                .withCallback(new ShellyGattRpcDevice.ShellyGattDeviceCallback() {

                    @Override
                    public void deviceOtaUpdateStarted(String macAddress) {
                        // The device restarts into update mode, so its disconnect is counted as
                        // expected; after the BLE delay the processor is reset and the same MAC is
                        // reconnected.
                        Utils.logData("OTA started... Looking for " + macAddress);
                        ignoreDisconnects++;
                        mHandler.postDelayed(() -> {
                            mDeviceProcessor.cleanup();
                            mBleGattController.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress));
                        }, Constants.BLE_MAGIC_NUMBER);
                    }

                    @Override
                    public void deviceOtaUpdateCompleted(String macAddress) {
                        Utils.logData("OTA completed..");
                    }

                    @Override
                    public void inputDataRequested(int text_or_password) {
                        // Code 10 asks for a PIN with a plain prompt and 11 with the encrypted-PIN
                        // text; both pass the answer back with the same code, and cancel passes
                        // null and closes the overlay.
                        if (text_or_password == 10) {
                            Utils.showPromptDialog(IncludeShellyDevices.this, "PIN", "Enter pin code",
                                    InputType.TYPE_CLASS_PHONE, false,
                                    () -> {
                                        mDeviceProcessor.setInputData(text_or_password, null);
                                        hideLoading();
                                    },
                                    (input) -> mDeviceProcessor.setInputData(text_or_password, input));
                        } else if (text_or_password == 11) {
                            Utils.showPromptDialog(IncludeShellyDevices.this, getString(R.string.label_Include_shelly_devices), getString(R.string.label_Device_encrypted_pin_needed),
                                    InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, true,
                                    () -> {
                                        mDeviceProcessor.setInputData(text_or_password, null);
                                        hideLoading();
                                    },
                                    (input) -> mDeviceProcessor.setInputData(text_or_password, input));
                        }
                    }

                    @Override
                    public void inclusionEnded(boolean succeeded, String messageToTheUser, final JSONObject parameters) {
                        Utils.logData(mDeviceProcessor.mDevice.getAddress() + " inclusion ended. Success: " + succeeded + ". Message: " + messageToTheUser + ". Data: " + parameters);
                        // Info, settings and status from the processor are copied onto the
                        // selected device before the common finish, so the device keeps the data
                        // gathered over Bluetooth.
                        if(parameters != null) {
                            if(parameters.has("info")) mSelectedDevice.setDeviceInformation(parameters.optJSONObject("info"));
                            if(parameters.has("settings")) mSelectedDevice.setDeviceSettings(parameters.optJSONObject("settings"));
                            if(parameters.has("status")) mSelectedDevice.setDeviceStatus(parameters.optJSONObject("status"));
                        }
                        deviceInclusionFinished(mSelectedDevice, succeeded, messageToTheUser);
                    }

                    @Override
                    public void deviceIdDetermined(String deviceID) {
                        Utils.logData("Here comes the device id: " + deviceID);
                        mSelectedDevice.setDeviceID(deviceID);
                    }

                    @Override
                    public void updateInclusionStage(String stage) {
                        // Maps the processor's stage names to local stages, ignoring case; any
                        // other name leaves the stage unchanged.
                        switch (stage.toUpperCase()) {
                            case "CONNECTING":
                                setInclusionStage(InclusionStage.CONNECTING);
                                break;

                            case "CONNECTED":
                                setInclusionStage(InclusionStage.CONNECTED);
                                break;

                            case "GET_DEVICE_INFO":
                                setInclusionStage(InclusionStage.GET_DEVICE_INFO);
                                break;

                            case "DISABLE_BLE":
                                setInclusionStage(InclusionStage.DISABLING_BLE);
                                break;

                            case "VERIFYING":
                                setInclusionStage(InclusionStage.VERIFYING);
                                break;

                            case "COMPLETE":
                                setInclusionStage(InclusionStage.COMPLETE);
                                break;
                        }
                    }

                    @Override
                    public void disconnectDeviceTemporarily() {
                        // Setting CONNECTING first makes onDisconnected take its reconnect path
                        // for the disconnect that follows.
                        setInclusionStage(InclusionStage.CONNECTING);
                        Utils.logData("Disconnecting " + mSelectedDevice.getName() + " with the idea to reconnect again.");
                        mBleGattController.disconnect();
                    }

                    @Override
                    public void prepareOtaFile(ShellyGattRpcDevice.DataPingPong callback) {
                        showLoading(getString(R.string.label_Downloading_update_));
                        // Downloads "<model>.gbl" from the firmware repository; a null or empty
                        // download is passed on as null.
                        MyVolley.requestBytes(firmwareRepository + mSelectedDevice.getModel() + ".gbl", returnedBytes -> {
                            if (returnedBytes != null && returnedBytes.length > 0) callback.onDataReceived(returnedBytes);
                            else callback.onDataReceived(null);
                        }, null);
                    }

                    @Override
                    public void prepareProgressBar(int maxValue, int currentValue, String loadingText, String loadingSubText) {
                        showLoading(loadingText);
                        updateLoadingSubText(loadingSubText);
                        // Sets the bar's range and value and shows it; updateProgressBar hides it
                        // when progress reaches the maximum, for example 512 of 512.
                        loadingProgress.setMax(maxValue);
                        loadingProgress.setProgress(currentValue);
                        loadingProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void updateProgressBar(int progress, String loadingSubText) {
                        loadingProgress.setProgress(progress);
                        if(loadingProgress.getProgress() >= loadingProgress.getMax()) {
                            loadingProgress.setVisibility(View.GONE);
                        }
                        if(loadingSubText != null) updateLoadingSubText(loadingSubText);
                    }

                    @Override
                    public void updateLoadingText(String newLoadingText, String newSubText) {
                        if(newLoadingText != null) showLoading(newLoadingText);
                        if(newSubText != null) updateLoadingSubText(newSubText);
                    }

                    @Override
                    public void magicDone(final JSONObject parameters) {
                        // An OTA-ready processor is not finished here: it is reset, the link
                        // dropped without counting as a failure, and the user is asked to press
                        // the device button; when the device advertises again the same device is
                        // reconnected.
                        if(mDeviceProcessor != null && mDeviceProcessor instanceof ShellyBleOtaReadyDevice){
                            mDeviceProcessor.cleanup();
                            disconnectAndIgnore();                            
                            askToPressDeviceButton(mSelectedDevice.getAddress(), (bluetoothDevice, adRecords) -> mBleGattController.connect(mSelectedDevice.getBluetoothDevice()));
                            return;
                        }
                        // Otherwise the attempt counts as done: the device is removed from the
                        // list, its link dropped, and the common finish runs with the processor's
                        // data.
                        setInclusionStage(InclusionStage.SHOWING);
                        disconnectAndForgetDevice(mSelectedDevice, true);
                        inclusionEnded(true, "", parameters);
                        hideLoading();
                    }

                    @Override
                    public void magicFailed(String failureString) {
                        disconnectAndForgetDevice(mSelectedDevice, true);
                        setInclusionStage(InclusionStage.SHOWING);
                        inclusionEnded(false, failureString, null);
                    }

                    @Override
                    public void rememberDeviceData(JSONObject dataToRemember) {
                        // Kept for onDisconnected, which treats a drop during DISABLING_BLE as
                        // success and restores this data onto the device.
                        savedDeviceData = dataToRemember;
                    }
                    
                    @Override
                    public void startBleScanAndSendUpdatedDevice(String deviceID, final String message) {
                        // Waits for the updated device by scanning for its address; when it
                        // appears the message closes and the processor gets the new device and its
                        // records.
                        deviceIdToWaitFor = deviceID;
                        Utils.showMessageDialog(IncludeShellyDevices.this, "", message, "OK", "", null, null, true);
                        mBleScanAndWaitForDeviceListener = (bluetoothDevice, adRecords) -> {
                            Utils.hideMessageDialog();
                            mDeviceProcessor.deviceUpdated(bluetoothDevice, adRecords);
                        };
                        startLeScan(deviceID);
                    }
                    
                    @Override
                    public void showBleLoading(String primaryText, String secondaryText) {
                        showLoading(primaryText);
                        if(secondaryText != null){
                            updateLoadingSubText(secondaryText);
                        }
                    }                    
                    
                    @Override
                    public void askRetryOrCancel(final ShellyGattRpcDevice.RetryOrCancelInclusionResponse onUserResponded) {
                        askUserToRetryOrCancelInclusion(onUserResponded);
                    }

                    @Override
                    public void askUserAYesOrNoQuestion(String title, String question, Runnable onYes, Runnable onNo) {
                        Utils.showMessageDialog(IncludeShellyDevices.this, title, question, getString(R.string.button_Yes), getString(R.string.button_No), onYes, onNo, false);
                    }

                    @Override
                    public void showMessageToTheUser(String title, String messageToTheUser) {
                        Utils.showMessageDialog(IncludeShellyDevices.this, title,messageToTheUser, "OK", "", null, null, false);
                    }

                    @Override
                    public void fetchDeviceLastFirmwareVersion(ShellyGattRpcDevice.StringPingPong callback) {
                        // Fetches "<model>.txt" and passes it on trimmed; any error passes an
                        // empty string.
                        MyVolley.requestPlainText(firmwareRepository + mSelectedDevice.getModel() + ".txt",
                                text -> callback.pong(text.trim()), error -> callback.pong(""));
                    }

                    @Override
                    public boolean wifiInclusionComplete() {
                        updateLoadingSubText(getString(R.string.label_Device_arrived_into_WiFi__s, wifiName));
                        return true;
                    }

                    @Override
                    public boolean wifiConfigurationChanged() {
                        // While the access point is being disabled with the box checked, a
                        // configuration change makes the processor switch off Bluetooth and
                        // returns false; otherwise true.
                        if(disablingAP && disableAP.isChecked()) {
                            mDeviceProcessor.disableBluetooth();
                            return false;
                        }
                        return true;                        
                    }
                })
                .withAdvPduList(mSelectedDevice.getAdvPduList());
        // For a ShellyBleDevice processor an unbonded device is bonded first and continues in
        // onBondStateChanged; bonded devices and other processors start at once.
        if (mDeviceProcessor instanceof ShellyBleDevice) {
             if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                 showLoading(getString(R.string.label_Pairing_with_device));
                 updateLoadingSubText(getString(R.string.label_Please_wait_));
                 deviceWillBeBonded = true;
                 mDeviceProcessor.bondWithDevice(device); // after bonding, this will continue (hopefully with a success :) ) in the onBondStateChanged
             }else {
                 mDeviceProcessor.doYourMagic(device);
             }          
        }else {
            mDeviceProcessor.doYourMagic(device); // skip bonding
        }
        // A processor was found, so the 20 second connection timeout no longer applies.
        cancelDeviceConnectionTimeoutRunnable();
    }

    @Override
    public void onBluetoothTurningOff() {
        Utils.logData("BT TURNING OFF");
    }

    @Override
    public void onBluetoothTurningOn() {
        Utils.logData("BT TURNING ON");
    }

    @Override
    public void onBluetoothNotAvailable() {
        Utils.showMessageDialog(this, getString(R.string.label_Bluetooth_error), getString(R.string.label_Bluetooth_not_available_on_this_device), "OK", "", this::endMe, null, false);
    }

    @Override
    public void onBluetoothEnableNotAllowed() {
        // Only the overlay is closed; the stage is kept, so the user can try again.
        Utils.logData("Bluetooth enable denied. Shit..");
        hideLoading();
    }

    @Override
    public void onBluetoothTurnedOn() {
        Utils.logData("BT TURNED ON");
        // Before any device is chosen the LE scan is restarted; during CONNECTING a chosen
        // Bluetooth device is connected, and a refused connect fails the attempt.
        switch (inclusionStage) {
            case IDLE:
            case DISCOVERING:
            case SELECTING:
            case SCANNING:
                startLeScan();
                break;

            case CONNECTING:
                if (mSelectedDevice != null && mSelectedDevice.getDeviceType() == DiscoveredBleDevice.DeviceType.BLE) {
                    Utils.logData("Connecting to " + mSelectedDevice.getAddress());
                    if (!mBleGattController.connect(mSelectedDevice.getBluetoothDevice())) {
                        deviceInclusionFinished(mSelectedDevice, false, getString(R.string.label_Failed_to_connect_to_device));
                    }
                }
                break;
        }
    }

    /**
     * Handles each device the LE scan reports: a targeted wait takes only its address, and
     * otherwise each address is listed once per scan after its model and name are filled in from
     * the model table.
     */
    @Override
    public void onFoundDevice(DiscoveredBleDevice device) {
        if(!scannerActive) return;
        // While waiting for one address, every other device is skipped; the match closes the
        // dialog, calls the listener once, clears the wait and stops the scan.
        if(mBleScanAndWaitForDeviceListener != null) {
            if(deviceIdToWaitFor.equalsIgnoreCase(device.getAddress())) {
                Utils.logData("We were waiting for this device: " + device.getAddress() + " (" + device.getName() + ")");
                Utils.hideMessageDialog();
                mBleScanAndWaitForDeviceListener.onDeviceFound(device.getBluetoothDevice(), device.getAdvPduList());
                mBleScanAndWaitForDeviceListener = null;
                deviceIdToWaitFor = "";
                mBleGattController.scanLeDevice(false);
            }
            return;
        }
        if (ignoredDevices.contains(device.getAddress())) {
            return;
        }
        
        // A model number above zero is looked up as a decimal string key; an unknown key gives an
        // empty object through JsonHelper.nonNull, so no model is set.
        if(device.getModelInt() > 0) {
            if (modelIdentifiers.length() > 0) {
                JSONObject deviceInfo = JsonHelper.nonNull(modelIdentifiers.optJSONObject(String.valueOf(device.getModelInt())));
                if (deviceInfo.has("model")) {
                    device.setModel(deviceInfo.optString("model"));                    
                    JSONObject deviceTranslationObject = JsonHelper.nonNull(DeviceDataTranslator.getTranslationObjectForDevice(deviceInfo.optString("model")));
                    if (deviceTranslationObject.has("gen"))
                        device.setGeneration(deviceTranslationObject.optString("gen"));
                    if (deviceTranslationObject.has("friendly_name")) {
                        // Spaces are removed from the friendly name, which is prefixed with the
                        // literal prefix unless it already starts with it and followed by the MAC
                        // without colons in lower case; for example "Plug S" and
                        // "AA:BB:CC:DD:EE:FF" give the prefix, then "PlugS-aabbccddeeff".
                        String friendlyName = deviceTranslationObject.optString("friendly_name", device.getName()).replaceAll(" ", "");
                        String mac = !device.getBroadcastedMacAddress().isEmpty() ? device.getBroadcastedMacAddress() : device.getAddress();
                        if("GBLE".equalsIgnoreCase(device.getGeneration())){
                            // For the "GBLE" generation the ID is "XB" followed by the MAC read as
                            // one hexadecimal number, for example "00:00:00:00:01:0A" gives
                            // "XB266".
                            device.setDeviceID("XB" + Long.parseLong(mac.replaceAll(":", ""), 16));
                        }                        
                        device.setName((friendlyName.startsWith("Shelly") ? "" : "Shelly") + friendlyName + "-" + mac.replaceAll(":", "").toLowerCase());
                    }
                    // Only logs, and only for devices other than the one being included.
                    if(mSelectedDevice == null || !mSelectedDevice.getAddress().equals(device.getAddress())) {
                        Utils.logData(device.getAddress() + " -- " + device.getBluetoothDevice().getName() + "'s model determined as " + device.getModel() + " and GEN:" + device.getGeneration() + " and NAME:" + device.getName() + ", DPK:" + device.getDefaultPasskey() + ", ID:" + device.getDeviceID());
                    }
                }

            } else {
                Utils.logData(device.getAddress() + "(" + device.getName() + ") modelIdentifiers contains no item for modelInt "+ device.getModelInt());
            }            
        } else {
            Utils.logData(device.getAddress() + "(" + device.getName() + ") did not report a modelInt!");
        }
        deviceListAdapter.addItem(device);
        // Recording the address after adding keeps repeated advertisements from adding the device
        // again during this scan.
        ignoredDevices.add(device.getAddress());
    }

    @Override
    public void onMtuChanged(int newMtu) {
        Utils.logData("BLE MTU changed to " + newMtu);
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        Utils.logData("ble onConnected(" + device + ")");
    }

    /**
     * Decides what a lost GATT link means from the stage: a retry, a pairing prompt, success, a
     * failure or, while rebooting, nothing.
     */
    @Override
    public void onDisconnected(int status) {
        Utils.logData("ble onDisconnected() at stage " + inclusionStage + " (" + status + ")");
        // Disconnects counted by the OTA start and by disconnectAndIgnore are consumed one by one
        // and skip all handling.
        if(ignoreDisconnects > 0) {
            ignoreDisconnects--;
            Utils.logData("Ignoring this disconnect. " + ignoreDisconnects + " remaining");
            return;
        }
        if(mBleGattController != null) {
            mBleGattController.close();
        }
        switch (inclusionStage) {
            case CONNECTING:
                // A GATT error while connecting, with bonding expected and a processor present, is
                // taken as a device that is not in pairing mode; the user is asked to enter it and
                // Continue reconnects.
                if (deviceWillBeBonded && status == BleConnection.CONNECTION_STATUS_GATT_ERROR && mDeviceProcessor != null && mSelectedDevice != null && mSelectedDevice.getBluetoothDevice() != null) {
                    askToEnterPairingMode(() -> mBleGattController.connect(mSelectedDevice.getBluetoothDevice()));
                    return;
                }
                // Reconnects up to five times; the sixth disconnect resets the counter and falls
                // through into the failure cases below.
                connectRetryCount++;
                if (connectRetryCount <= 5) {
                    Utils.logData("Umm.. we were doing something... Retry number " + connectRetryCount);
                    mBleGattController.connect(mSelectedDevice.getBluetoothDevice());
                    return;
                }
                Utils.logData("Giving up trying to connect...");
                connectRetryCount = 0;
            // Disconnects while reading data fail the attempt with the communication error.
            case GET_SETTINGS:    
            case GET_STATUS:
            case GET_DEVICE_INFO:
                cancelDeviceConnectionTimeoutRunnable();
                deviceInclusionFinished(mSelectedDevice, false, getString(R.string.label_BLE_communication_error));
                break;
            
            // During DISABLING_BLE a drop is the expected result of switching Bluetooth off, so it
            // counts as success and restores the data saved through rememberDeviceData.
            case DISABLING_BLE:
                if(savedDeviceData != null) {
                    if(savedDeviceData.has("info")) mSelectedDevice.setDeviceInformation(savedDeviceData.optJSONObject("info"));
                    if(savedDeviceData.has("settings")) mSelectedDevice.setDeviceSettings(savedDeviceData.optJSONObject("settings"));
                    if(savedDeviceData.has("status")) mSelectedDevice.setDeviceStatus(savedDeviceData.optJSONObject("status"));
                }
                deviceInclusionFinished(mSelectedDevice, true, ""); // ... all good ...
                break;
            
            // Returns before the overlay is hidden, since the device is expected to come back
            // after rebooting.
            case REBOOTING:
                Utils.logData("We seem to be waiting for device to reboot?");
                return;

            case RESET_WIFI:
            case INCLUDING:
            case VERIFYING:
                cancelDeviceConnectionTimeoutRunnable();
                deviceInclusionFinished(mSelectedDevice, false, getString(R.string.label_BLE_disconnected_unexpectedly));
                break;                
        }
        // In batch mode the overlay stays up because the next item may start right away.
        if(!includeAllDevices) hideLoading();
    }
    
    @Override
    public void onServicesDiscovered() {
        // Services were found, so the connection did not time out.
        cancelDeviceConnectionTimeoutRunnable();
        Utils.logData("BLE services discovered at stage " + inclusionStage);
    }
    
    @Override
    public void onNoServicesAvailable() {
        cancelDeviceConnectionTimeoutRunnable();
        Utils.logData("No services can be worked with on this device!");
        // The device is dropped from the list before the failure is reported.
        disconnectAndForgetDevice(mSelectedDevice, true);        
        deviceInclusionFinished(mSelectedDevice, false, getString(R.string.label_Device_can_not_be_included));
    }
    
    @Override
    public void onScanStop() {
        // Stopping the scan ends collection, cleans the list of duplicates and sorts it, then
        // picks the stage: SHOWING with items, COMPLETE with none but some included, DISCOVERING
        // otherwise.
        scannerActive = false;
        hideLoading();
        Utils.logData("BLE scan stopped");
        deviceListAdapter.removeDuplicateDevices();
        deviceListAdapter.sortDevices();
        setInclusionStage(deviceListAdapter.getCount() > 0 ? InclusionStage.SHOWING : devicesIncluded > 0 ? InclusionStage.COMPLETE : InclusionStage.DISCOVERING);
        // A targeted wait that ended without its device closes the waiting dialog.
        if(!deviceIdToWaitFor.isEmpty()){
            deviceIdToWaitFor = "";
            Utils.hideMessageDialog();
        }
    }

    @Override
    public void onScanStart() {
        Utils.logData("BLE scan started");
        showLoading(getString(R.string.label_Searching_for_Shelly_devices_));
        // Each new scan starts with no seen addresses and opens onFoundDevice.
        ignoredDevices.clear();
        scannerActive = true;
    }

    @Override
    public void onScanStartFailed(String message) {
        Utils.logData("BLE scan start failed: " + message);
    }

    @Override
    public void onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    } // not used

    @Override
    public void onConnectTimeout(BluetoothDevice device) {
    }

    @Override
    public void onBleServiceInitialised() {
    }
    
    /*
     * BLE end
     */
    
    private JSONObject getAuthDigestObject(JSONObject authChallenge) {
        // Builds the digest answer to a device challenge: the hash of "admin:realm:password", the
        // nonce, nc, cnonce, qop and the hash of a fixed method and URI are joined with colons and
        // hashed again with the challenge's algorithm, SHA-256 when absent.
        JSONObject output = new JSONObject();
        try {
            Utils.logData("DEVICE WILL BE AUTHENTICATED WITH A PASSWORD !!!!!!!!!!!!");
            
            String nonce = authChallenge.optString("nonce");
            String nc = authChallenge.optString("nc");
            String realm = authChallenge.optString("realm"); // device id
            // The client nonce is the current Unix time in seconds.
            String cnonce = String.valueOf(System.currentTimeMillis() / 1000L);
            String algorithm = authChallenge.optString("algorithm", "SHA-256");
            String ha1 = "admin:" + realm + ":" + mSelectedDevice.getDigestPassword();
            String qop = authChallenge.optString("qop", "auth");
            String ha2 = "dummy_method:dummy_uri";
            String response = BleUtils.sha(ha1, algorithm) + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + BleUtils.sha(ha2, algorithm);
            // The password part and the final response are logged masked.
            Utils.logData("------- DIGEST ----->\n"
                    + "ALGORITHM=" + algorithm + "\n"
                    + "HA1=admin:" + realm + ":***\n"
                    + "NONCE=" + nonce + "\n"
                    + "NC=" + nc + "\n"
                    + "CNONCE=" + cnonce + "\n"
                    + "QOP=" + qop + "\n"
                    + "HA2=" + ha2 + "\n"
                    + "RESPONSE=***");
            
            output
                    .put("realm",realm)
                    .put("username","admin")
                    .put("nonce",nonce)
                    .put("nc",nc)
                    .put("cnonce",cnonce)
                    .put("response", BleUtils.sha(response, algorithm))
                    .put("algorithm", algorithm);

            Utils.logData("Device auth payload: " + output);
        } catch (Exception ex) { /*do nothing*/ }
        return output;
    }

    private void generateAuthChallengeAndRepeat(JSONObject authChallenge) {
        // Only the "digest" type builds an answer, which is stored on the selected device and
        // passed to the processor; other types do nothing.
        switch(authChallenge.optString("auth_type")){ // "digest" authentication
            case "digest":
                mSelectedDevice.setAuthChallenge(getAuthDigestObject(authChallenge));
                mDeviceProcessor.setAuthChallenge(mSelectedDevice.getAuthChallenge());
                break;
        }
        
    }

    private void cancelDeviceConnectionTimeoutRunnable() {
        try {
            // Removing a callback that is not posted does nothing, so this is safe to call from
            // every path that ends the connect wait.
            mHandler.removeCallbacks(deviceConnectionTimeoutRunnable);
            Utils.logData("deviceConnectionTimeoutRunnable cancelled");
        } catch (Exception e) {/* do nothing */ }
    }

    private void startDeviceConnectionTimeoutRunnable() {
        // Posts the timeout runnable; one of the service or processor callbacks must cancel it
        // within 20 seconds or the attempt fails.
        mHandler.postDelayed(deviceConnectionTimeoutRunnable, 20000L);
        Utils.logData("deviceConnectionTimeoutRunnable started for 20000 ms");        
    }
    
    private void askUserToRetryOrCancelInclusion(final ShellyGattRpcDevice.RetryOrCancelInclusionResponse onUserResponded) {
        // Retry passes true and Cancel false to the processor, which decides what to do next.
        Utils.showMessageDialog(IncludeShellyDevices.this, getString(R.string.label_Bluetooth_inclusion_failed), getString(R.string.inclusion_error_The_device_failed_to_include, mSelectedDevice.getName()), getString(R.string.button_Retry), getString(R.string.button_Cancel),
                () -> {
                    Utils.logData("User said RETRY!");
                    onUserResponded.onUserResponded(true);
                },
                () -> { // Force finishing the inclusion process
                    Utils.logData("User chose to piss off");
                    onUserResponded.onUserResponded(false);
                }, true);
    }

    
    /**
     * Fires when a Bluetooth connect gets no services or processor in time: it drops the link,
     * keeps the item in the list and reports a failure naming the device, or "N/A" when none is
     * selected.
     */
    private final Runnable deviceConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logData("deviceConnectionTimeoutRunnable FIRED!!");
            try {mHandler.removeCallbacks(this);}catch (Exception e){ /*do nothing*/ }
            disconnectAndForgetDevice(mSelectedDevice, false);
            deviceInclusionFinished(mSelectedDevice, false, getString(R.string.inclusion_error_Could_not_connect_to_device, mSelectedDevice != null ? mSelectedDevice.getName() : "N/A")
            );
        }
    };
    
    private void checkIncludeSelectedDevicesButton(){
        // Shown and enabled together, only while at least one item is checked.
        btnIncludeAll.setVisibility(deviceListAdapter.getSelectedDevicesCount() > 0 ? View.VISIBLE : View.GONE);
        btnIncludeAll.setEnabled(deviceListAdapter.getSelectedDevicesCount() > 0);
    }

    private boolean isWifiAlreadySelected() {
        return (wifiAlreadySelected && !wifiName.isEmpty());
    }
    
    private void alwaysClearYourVariables(){
        // Resets the bonding flag so a later GATT error while connecting is not taken as a
        // pairing-mode problem.
        deviceWillBeBonded = false;
    }
    
    private void disconnectAndIgnore(){
        // Counts the coming disconnect so onDisconnected skips it; nothing is counted when no link
        // is open.
        if (mBleGattController.isConnected()) {
            ignoreDisconnects++;
            mBleGattController.disconnect();
        }
    }
    
    private void askToEnterPairingMode(Runnable runnable){
        // Continue runs the given reconnect; Cancel drops the link quietly, clears the bonding
        // flag and closes the overlay.
        Utils.showMessageDialog(this, getString(R.string.label_BLE_required_pairing_mode),
                getString(R.string.label_Enter_device_pairing_mode_description),
                getString(R.string.button_Continue),
                getString(R.string.button_Cancel),
                runnable,
                () -> {
                    disconnectAndIgnore();
                    alwaysClearYourVariables();
                    hideLoading();
                }, false);
    }    
    
    private void askToPressDeviceButton(final String deviceID, final BleScanAndWaitForDeviceListener callback){
        // Waits for the device to advertise again after its button is pressed, using the standard
        // button text.
        startBleScannerAndWaitForDevice(deviceID, getString(R.string.label_Press_device_button), callback);
    }    
    
    /**
     * Starts a wait for one address: stores the address and callback for onFoundDevice, shows a
     * dialog whose Cancel stops the scan and clears both, starts an address-filtered scan and
     * vibrates briefly.
     */
    private void startBleScannerAndWaitForDevice(final String deviceID, String message, final BleScanAndWaitForDeviceListener callback) {
        deviceIdToWaitFor = deviceID;
        mBleScanAndWaitForDeviceListener = callback;
        Utils.showMessageDialog(this, getString(R.string.label_Waiting_for_device_), message, getString(R.string.button_Cancel), "", () -> {
            mBleGattController.scanLeDevice(false);
            mBleScanAndWaitForDeviceListener = null;
            deviceIdToWaitFor = "";
            hideLoading();
        }, null, false);        
        startLeScan(deviceID);
        Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XS);
    }    
}
