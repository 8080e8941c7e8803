package cloud.elrarex.smartcontrol.inclusion;

import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.smartcontrol.BuildConfig;
import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.volley.MyVolley;

import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DiscoverBleDevice extends AppCompatActivity implements BleController.StateListener {

  /**
   * Base location for firmware files: prepareOtaFile appends the model plus ".gbl" for the image,
   * and getLastFirmwareVersion appends the model plus ".txt" for the latest version text.
   */
  public static String firmwareRepository = "https://repo.example/firmware/BLE_DEVICES/";

  /**
   * Overlay shown by showLoading and hidden by hideLoading; while it is visible onBackPressed does
   * nothing, and a long press on its logo is the manual way out.
   */
  private View loadingLayout;
  private TextView loadingText;
  private TextView loadingSubText;
  /**
   * Countdown label driven by startBleTimer and moveBleTimer while the pairing-mode dialog is
   * open.
   */
  private TextView bleTimer;

  private ProgressBar loadingProgress;
  private ScrollView svDebug;
  /**
   * On-screen log filled by debug(); the clear button empties it and the copy button puts its text
   * on the clipboard.
   */
  private TextView etDebug;
  private ListView deviceList;

  /**
   * Catalogue loaded in onCreate, from the network or from the bundled asset on failure;
   * modelIdentifiers is its "modelIdentifiers" object, keyed by the decimal string of the two-byte
   * model id that follows tag 0x0B in the manufacturer record.
   */
  private JSONObject shellyDeviceConfig = new JSONObject();
  private JSONObject modelIdentifiers = new JSONObject();

  private BleController mBleController;
  /**
   * Set in onDeviceProcessorFound and set to null by alwaysClearYourVariables, so callbacks that
   * call into it rely on a processor having been found for the current run.
   */
  private ShellyGattRpcDevice mDeviceProcessor;

  /**
   * Address reported by deviceOtaUpdateCompleted; magicDone removes the list entry with this
   * address along with the selected one after an update.
   */
  private String otaUpdateAddress = "";

  /**
   * Addresses onFoundDevice skips while scanning: other vendors and non-discoverable devices.
   * onScanStart empties it, so each scan pass examines them again.
   */
  private final Set<String> ignoredDevices = new HashSet<>();
  private ShellyDeviceListAdapter mAdapter;
  private DiscoveredBleDevice mSelectedDevice;

  /**
   * Count of devices finished in magicDone; it survives alwaysClearYourVariables, feeds the mass
   * update summary and decides endMe's result code.
   */
  private int devicesProcessed = 0;
  /**
   * Scan stops seen while waiting for a device; onScanStop gives up on the sixth.
   */
  private int scanAndWaitForDeviceCounter = 0;
  /**
   * Number of upcoming onDisconnected calls to swallow because this code caused them
   * (disconnectAndIgnore, an update reboot); each swallowed disconnect decrements it.
   */
  private int disconnectIgnores = 0;
  /**
   * Failed connects while locating; onDisconnected retries below
   * Constants.BLE_LOCATE_DEVICE_RETRY_LIMIT, the locate button and locateMeStarted set it back to
   * 0.
   */
  private int locateDeviceRetries = 0;
  private int bleTimerCounter = 0;

  /**
   * Address awaited by onFoundDevice while mBleScanAndWaitForDeviceListener is set; set to "" when
   * the device is found or the wait is cancelled.
   */
  private String deviceIdToWaitFor;
  /**
   * True between onScanStart and onScanStop; outside that window onFoundDevice only serves a
   * pending wait.
   */
  private boolean scannerActive = false;
  /**
   * Intent flags: each operation clears them all through alwaysClearYourVariables and sets one,
   * and onDeviceProcessorFound and onDisconnected branch on them. deviceBondingStarted is instead
   * driven by onBondStateChanged and is not cleared there.
   */
  private boolean deviceWillBeOtaUpdated = false;
  private boolean deviceWillBeEncrypted = false;
  private boolean deviceWillBeReset = false;
  private boolean deviceWillBeBonded = false;
  private boolean deviceBondingStarted = false;

  private boolean deviceBuzzerWillBeToggled = false;
  private boolean deviceBeaconWillBeToggled = false;
  private boolean deviceWillBeLocated = false;

  /**
   * Records whether onPause stopped a running scan, so onResume restarts only what it stopped.
   */
  private boolean wasScanningOnPause = false;
  private boolean massOTA = false;
  /**
   * Set by devicePasskeyChanged; together with deviceWillBeEncrypted it turns the next disconnect
   * into a delayed reconnect instead of the usual handling.
   */
  private boolean deviceWasEncrypted = false;
  private boolean isPaused = false;

  /**
   * Pending one-shot listener of startBleScannerAndWaitForDevice; while it is non-null
   * onFoundDevice, onScanStop and restartBleScanner all behave differently.
   */
  private BleScanAndWaitForDeviceListener mBleScanAndWaitForDeviceListener;

  /**
   * Queued by onScanStart for 480 seconds later. A pending device wait pushes the restart back
   * another 480 seconds so the wait's scan is not cut; a paused screen skips it; otherwise the
   * scan is stopped and started again after Constants.BLE_MAGIC_NUMBER milliseconds.
   */
  private final Runnable restartBleScanner =
      () -> {
        if (mBleScanAndWaitForDeviceListener != null) {
          debug("We are waiting for a device. Postponing BLE scanner restart..");
          enqueueScannerRestart(480);
        } else {
          if (isPaused) {
            debug("App paused. Not restarting scanner");
            return;
          }
          mBleController.scanLeDevice(false);
          debug("--- RESTARTING BLE SCANNER ---");
          deviceList.postDelayed(() -> mBleController.scanLeDevice(true), Constants.BLE_MAGIC_NUMBER);
        }
      };

  /**
   * Kept in a field so stopBleTimer removes the same instance that moveBleTimer reposts.
   */
  private final Runnable moveBleTimerRunnable = this::moveBleTimer;

  private final ShellyGattRpcDevice.ShellyGattDeviceCallback
      mDeviceInclusionCallback =
          new ShellyGattRpcDevice.ShellyGattDeviceCallback() {

            @Override
            public void fetchDeviceLastFirmwareVersion(ShellyGattRpcDevice.StringPingPong pong) {
              // The model is taken from the selected device; the pong receives the trimmed version
              // text, or "" when the request fails.
              getLastFirmwareVersion(mSelectedDevice.getModel(), pong);
            }

            @Override
            public boolean deviceBeaconStateDetermined(boolean beaconEnabled) {
              mSelectedDevice.setBeaconEnabled(beaconEnabled);
              return true;
            }

            @Override
            public boolean deviceBootloaderAddressDetermined(String bootloaderAddress) {
              // During an update the bootloader address leads on to reading the firmware version
              // and true is returned; otherwise false is returned with no follow-up.
              if (deviceWillBeOtaUpdated) {
                mDeviceProcessor.readDeviceFirmwareVersion();
                return true;
              } else {
                return false;
              }
            }

            @Override
            public boolean deviceBuzzerStateDetermined(boolean buzzerEnabled) {
              mSelectedDevice.setBuzzerEnabled(buzzerEnabled);
              // Locate path: a device with its buzzer on is told to ring straight away; a muted
              // one first gets the buzzer enabled, and deviceSetBuzzerEnabledCompleted then starts
              // the ring.
              if (deviceWillBeLocated) {
                if (buzzerEnabled) {
                  mDeviceProcessor.setFindMeFunction(true);
                } else {
                  mDeviceProcessor.setDeviceBuzzerEnabled(true);
                }
                return false;
              } else {
                return true;
              }
            }

            @Override
            public void deviceFactoryResetCompleted(BluetoothDevice bluetoothDevice) {
              showLoading(getString(R.string.label_Factory_reset));
              updateLoadingSubText(getString(R.string.label_Please_wait_));

              // After a 1000 ms pause the device is unpaired, removed from the list and
              // disconnected with its state cleared before the result dialog appears.
              deviceList.postDelayed(
                  () -> {
                    boolean unbonded = unBondDevice(mSelectedDevice.getBluetoothDevice());
                    mAdapter.removeItem(mSelectedDevice);
                    disconnectAndForgetDevice();

                    // When unpairing failed, the dialog gets a second button that opens the system
                    // Bluetooth settings so the pairing can be removed there.
                    String message =
                        getString(
                            (unbonded)
                                ? R.string.label_Factory_reset_completed
                                : R.string.label_Device_reset_but_unpair_failed);

                    Utils.showMessageDialog(
                        DiscoverBleDevice.this,
                        getString(R.string.label_Factory_reset),
                        message,
                        getString(R.string.button_Continue),
                        (!unbonded)
                            ? getString(R.string.button_Open_Bluetooth_settings)
                            : "",
                        () -> hideLoading(),
                        () -> {
                          disconnectAndForgetDevice(true);
                          Intent intent = new Intent();
                          intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                          startActivity(intent);
                          hideLoading();
                        },
                        false);
                  },
                  1000);
            }

            @Override
            public boolean deviceEncryptionKeyDetermined(byte[] encryptionKey) {
              // The stored key is what deviceSelected uses to decrypt the device's encrypted
              // service data for the status panel; without it the panel asks for a read first.
              mSelectedDevice.setEncryptionKey(encryptionKey);
              return true;
            }

            @Override
            public boolean deviceFirmwareVersionDetermined(String firmwareVersion) {
              // Compares with the published version: equal strings after trimming, ignoring case
              // (e.g. "1.2.0" against "1.2.0\n"), ask whether to reinstall; anything else,
              // including "" from a failed fetch, starts the update at once.
              if (deviceWillBeOtaUpdated) {
                getLastFirmwareVersion(
                    mSelectedDevice.getModel(),
                    lastVersion -> {
                      debug("Device FW: " + firmwareVersion);
                      debug("Update FW: " + lastVersion.trim());

                      if (lastVersion.trim().equalsIgnoreCase(firmwareVersion)) {
                        Utils.showMessageDialog(
                            DiscoverBleDevice.this,
                            getString(R.string.label_Preparing_update_),
                            getString(
                                R.string.label_Device_firmware_version_same_as_update_continue_),
                            getString(R.string.button_Yes),
                            getString(R.string.button_No),
                            () -> doBeginBleOTAUpdate(),
                            () -> {
                              disconnectAndForgetDevice();
                              hideLoading();
                            },
                            false);
                      } else {
                        doBeginBleOTAUpdate();
                      }
                    });
                // Returns false because the version check above takes over the next step.
                return false;
              }

              return true;
            }

            @Override
            public void deviceIdDetermined(String deviceId) {
              debug("Here comes the device id: " + deviceId);
              if (mSelectedDevice != null) {
                // Marks the entry as read, which deviceSelected requires before it enables the
                // beacon button.
                mSelectedDevice.setDeviceID(deviceId);
                mSelectedDevice.setDataRead(true);
              }
            }

            @Override
            public void deviceOtaUpdateCompleted(String otaUpdateAddress) {
              debug("OTA Update finished on device " + otaUpdateAddress);
              showMessageToTheUser(
                  getString(R.string.label_OTA_update_complete),
                  getString(R.string.label_Device_update_successful));
              // Qualified with the activity because the parameter hides the field of the same
              // name.
              DiscoverBleDevice.this.otaUpdateAddress = otaUpdateAddress;

              // Keeps the update flag set so the following magicDone removes both the old entry
              // and the one at otaUpdateAddress.
              deviceWillBeOtaUpdated = true;
              Utils.vibrate(getApplicationContext(), Constants.vibrator_size_S);
            }

            @Override
            public void deviceOtaUpdateStarted(String address) {
              debug("OTA Update started on device " + address);
              // The clear releases the processor, so the update flag is set again and one
              // disconnect, the device's reboot, is counted as ignored; the device is reconnected
              // once the given address advertises again.
              alwaysClearYourVariables(false);
              deviceWillBeOtaUpdated = true;
              disconnectIgnores++;
              startBleScannerAndWaitForDevice(
                  address,
                  getString(R.string.label_Device_rebooting_),
                  (bleDevice, map) -> mBleController.connect(bleDevice));
            }

            @Override
            public void disconnectDeviceTemporarily() {
              // This disconnect is not counted in disconnectIgnores, so onDisconnected handles it
              // with the current flags.
              debug(
                  "Disconnecting "
                      + mSelectedDevice.getName()
                      + " with the idea to reconnect again.");
              mBleController.disconnect();
            }

            @Override
            public void devicePasskeyChanged() {
              if (mSelectedDevice == null) return;
              debug("Device passkey changed!");
              // deviceWasEncrypted tells onDisconnected that the passkey change succeeded, so the
              // disconnect started here leads to a reconnect 3000 ms later.
              mBleController.disconnect();
              deviceWasEncrypted = true;
              Toast.makeText(
                      DiscoverBleDevice.this, R.string.label_Device_is_now_encrypted, Toast.LENGTH_SHORT)
                  .show();
            }

            @Override
            public void deviceSetBeaconEnabledCompleted(boolean enabled) {
              debug("Beacon enabled: " + enabled);

              Utils.showMessageDialog(
                  DiscoverBleDevice.this,
                  getString(R.string.label_Device_beacon),
                  getString(
                      (enabled) ? R.string.label_Device_beacon_enabled : R.string.label_Device_beacon_disabled),
                  "OK",
                  "",
                  () -> {
                    // The entry is updated, the list refreshed and the device reselected only when
                    // the user dismisses the dialog.
                    mSelectedDevice.setBeaconEnabled(enabled);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.selectThisDevice(mSelectedDevice);
                    alwaysClearYourVariables(false);
                    hideLoading();
                  },
                  null,
                  false);
            }

            @Override
            public void deviceSetBuzzerEnabledCompleted(boolean enabled) {
              debug("Buzzer enabled: " + enabled);

              // While locating, an enabled buzzer leads to the ring command after
              // Constants.BLE_MAGIC_NUMBER milliseconds; a buzzer that stayed off means the device
              // cannot ring, and the user is told so before the link is dropped.
              if (deviceWillBeLocated) {
                if (enabled) {
                  deviceList.postDelayed(() -> mDeviceProcessor.setFindMeFunction(true), Constants.BLE_MAGIC_NUMBER);
                } else {
                  Utils.showMessageDialog(
                      DiscoverBleDevice.this,
                      getString(R.string.label_Locate_device),
                      getString(R.string.label_Device_does_not_support_locate),
                      "OK",
                      "",
                      () -> disconnectAndForgetDevice(),
                      null,
                      false);
                }
              } else {

                Utils.showMessageDialog(
                    DiscoverBleDevice.this,
                    getString(R.string.label_Mute_device),
                    getString((enabled) ? R.string.label_Device_un_muted : R.string.label_Device_muted),
                    "OK",
                    "",
                    () -> {
                      mSelectedDevice.setBuzzerEnabled(enabled);
                      mAdapter.notifyDataSetChanged();
                      mAdapter.selectThisDevice(mSelectedDevice);
                      alwaysClearYourVariables(false);
                      hideLoading();
                    },
                    null,
                    false);
              }
            }

            @Override
            public boolean deviceTimeRead(int timestamp) {

              debug("Device time: " + timestamp);

              // Corrects the clock only for models whose config has supports_unix_timestamp and
              // only when it is more than 3600 seconds off either way; a reading 4000 seconds
              // behind the phone triggers writeDeviceTime with the phone's time and returns false,
              // while a 60-second drift returns true.
              JSONObject config = JsonHelper.getDeviceConfig(mSelectedDevice.getModel());
              if (config.optBoolean("supports_unix_timestamp")
                  && Math.abs(timestamp - (int) (System.currentTimeMillis() / 1000)) > 3600) {
                mDeviceProcessor.writeDeviceTime((int) (System.currentTimeMillis() / 1000));
              } else {
                return true;
              }
              return false;
            }

            @Override
            public boolean deviceTimeWritten(int timestamp) {
              debug("Time written: " + timestamp);
              return true;
            }

            @Override
            public void inputDataRequested(int dataType) {
              // Only request type 11 is answered, by prompting for the device PIN and passing the
              // typed text back with the same type; any other type gets no answer.
              switch (dataType) {
                case 11:
                  Utils.showPromptDialog(
                      DiscoverBleDevice.this,
                      getString(R.string.label_Pairing_with_device),
                      getString(R.string.label_Device_encrypted_pin_needed),
                      InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                      false,
                      () -> hideLoading(),
                      pin -> mDeviceProcessor.setInputData(dataType, pin));
                  break;
              }
            }

            @Override
            public void locateMeStarted() {
              hideLoading();
              // Debuggable and beta builds prefix the message with the number of retries that
              // locating needed.
              Utils.showMessageDialog(
                  DiscoverBleDevice.this,
                  getString(R.string.label_Locate_device),
                  (((ShellyApplication.isDebuggable || BuildConfig.BETA_BUILD > 0)
                              ? getResources()
                                  .getQuantityString(
                                      R.plurals.label_Device_located_with__d_retries,
                                      locateDeviceRetries,
                                      locateDeviceRetries)
                                  + ".\n"
                              : "")
                          + getString(R.string.label_Device_will_ring_30_sec_press_button)),
                  "OK",
                  "",
                  null,
                  null,
                  true);
              // Retries are reset on success, and the link is dropped as an ignored disconnect so
              // onDisconnected does not count it as another failed attempt.
              locateDeviceRetries = 0;
              disconnectAndIgnore();
              alwaysClearYourVariables(false);

              Utils.vibrate(getApplicationContext(), Constants.vibrator_size_M);
            }

            @Override
            public void magicDone(JSONObject device) {
              // Without a selected device nothing is updated, counted or disconnected.
              if (mSelectedDevice == null) {
                debug("SELECTED DEVICE IS NULL!!");
                return;
              }

              debug("magicDone( " + mSelectedDevice.getAddress() + " )");
              if (device != null) {

                JsonHelper.logJson(device, "Magic Done! Device processor gave us");

                mAdapter.selectThisDevice(mSelectedDevice);
                Utils.showOkOnlyDialog(
                    DiscoverBleDevice.this,
                    getString(R.string.label_Device_found),
                    JsonHelper.prettyPrint(device),
                    null);
              }
              // After an update both the pre-update entry and the entry at otaUpdateAddress are
              // removed, so neither stays in the list.
              if (deviceWillBeOtaUpdated) {
                mAdapter.removeItem(mSelectedDevice);
                mAdapter.removeItem(otaUpdateAddress);
              }

              devicesProcessed++;

              // Counted in disconnectIgnores, so onDisconnected returns early for this disconnect.
              disconnectAndIgnore();

              // In mass update the next ready device is connected and the method returns before
              // the clean-up; when none is left the summary with devicesProcessed is shown and the
              // normal clean-up follows.
              if (massOTA) {
                if (continueMassOTA()) {
                  return;
                } else {
                  String title = getString(R.string.label_Mass_OTA);
                  Utils.showMessageDialog(
                      DiscoverBleDevice.this,
                      title,
                      getString(R.string.label_Mass_OTA_finished, devicesProcessed),
                      "OK",
                      "",
                      null,
                      null,
                      false);
                }
              }

              alwaysClearYourVariables(false);

              hideLoading();
              Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XS);
            }

            @Override
            public void magicFailed(String msg) {
              debug("Magic Failed! " + msg);

              // During mass update a failure drops the device and moves on to the next one; the
              // result of continueMassOTA is not checked here, so when none remain no summary
              // appears.
              if (massOTA) {
                Utils.logData("But we're mass OTA-ing. Not breaking the loop...");
                disconnectAndIgnore();
                mAdapter.removeItem(mSelectedDevice);
                continueMassOTA();
                return;
              }

              // Otherwise the link is closed, the device removed from the list and the selection
              // cleared before the error dialog appears.
              disconnectAndForgetDevice(true);
              Utils.showMessageDialog(
                  DiscoverBleDevice.this,
                  getString(R.string.label_Device_processing_failed),
                  msg,
                  "OK",
                  "",
                  () -> hideLoading(),
                  null,
                  false);
              Utils.vibrate(getApplicationContext(), Constants.vibrator_error);
            }

            @Override
            public void startBleScanAndSendUpdatedDevice(String deviceId, String message) {
              // Once the given id advertises again, the processor receives the device and its
              // parsed records through deviceUpdated.
              startBleScannerAndWaitForDevice(
                  deviceId, message, (device, map) -> mDeviceProcessor.deviceUpdated(device, map));
            }

            @Override
            public void prepareOtaFile(ShellyGattRpcDevice.DataPingPong pong) {
              showLoading(getString(R.string.label_Downloading_update_));
              // The model's image is fetched as raw bytes; a null or empty body reaches the
              // processor as null, so it sees a single failure value.
              String otaFileUrl =
                  firmwareRepository
                      + mSelectedDevice.getModel()
                      + ".gbl";
              debug("Download OTA from " + otaFileUrl);
              MyVolley.requestBytes(
                  otaFileUrl,
                  data -> {
                    if (data != null && data.length > 0) {
                      pong.onDataReceived(data);
                    } else {
                      pong.onDataReceived(null);
                    }
                  },
                  null);
            }

            @Override
            public void prepareProgressBar(
                int max, int progress, String title, String dataInformation) {
              showLoading(title);
              updateLoadingSubText(dataInformation);

              // The bar stays visible until updateProgressBar reaches its maximum.
              loadingProgress.setMax(max);
              loadingProgress.setProgress(progress);
              loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void updateProgressBar(int progress, String information) {
              loadingProgress.setProgress(progress);
              // Reaching the maximum hides the bar; with max 200, progress 200 hides it.
              if (loadingProgress.getProgress() >= loadingProgress.getMax()) {
                loadingProgress.setVisibility(View.GONE);
              }

              if (information != null) {
                updateLoadingSubText(information);
              }
            }

            @Override
            public void updateLoadingText(String title, String message) {
              if (title != null) {
                updateLoadingMainText(title);
              }
              if (message != null) {
                updateLoadingSubText(message);
              }
            }

            @Override
            public void askUserAYesOrNoQuestion(
                String title, String question, Runnable onYesClicked, Runnable onNoClicked) {
              Utils.showMessageDialog(
                  DiscoverBleDevice.this,
                  title,
                  question,
                  getString(R.string.button_Yes),
                  getString(R.string.button_No),
                  onYesClicked,
                  onNoClicked,
                  false);
            }

            @Override
            public void showBleLoading(String title, String message) {
              showLoading(title);
              if (message != null) {
                updateLoadingSubText(message);
              }
            }

            @Override
            public void showMessageToTheUser(String title, String message) {
              // Suppressed during mass update, so no dialog appears for each device in the loop.
              if (!massOTA) {
                Utils.showMessageDialog(
                    DiscoverBleDevice.this, title, message, "OK", "", null, null, false);
              }
            }
          };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // this will keep the screen always ON
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_discover_ble_device);

    loadingLayout = findViewById(R.id.ll_loading_screen);

    View logo = loadingLayout.findViewById(R.id.llLogo);
    // Long press on the logo hides the overlay by hand, since back is ignored while it shows.
    logo.setOnLongClickListener(
        v -> {
          hideLoading();
          return true;
        });
    logo.setLongClickable(true);

    loadingLayout.setVisibility(View.GONE);

    loadingText = loadingLayout.findViewById(R.id.tv_loading_header);
    loadingSubText = loadingLayout.findViewById(R.id.tv_please_wait);
    loadingProgress = loadingLayout.findViewById(R.id.start_progressbar);

    bleTimer = findViewById(R.id.bleTimer);

    svDebug = findViewById(R.id.debugScroller);

    etDebug = findViewById(R.id.debug);
    etDebug.setHorizontallyScrolling(true);

    View debugClr = findViewById(R.id.debugClear);
    debugClr.setOnClickListener(v -> etDebug.setText(""));

    View copy = findViewById(R.id.debugCopy);
    copy.setOnClickListener(
        v -> {
          // An empty log copies nothing and gives no vibration.
          if (etDebug.getText().length() == 0) {
            return;
          }
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("BLE Debug info", etDebug.getText());
          clipboard.setPrimaryClip(clip);
          Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XXS);
        });

    // The controller reports scan, connection, bonding and processor events to this activity
    // through the StateListener methods, and its debug output goes into the on-screen log.
    mBleController = new BleController(this, true);
    mBleController.setDebugCallback(this::debug);
    mBleController.bindService(this);
    mBleController.setLeScanTimeout(0);
    mBleController.registerBtReceiver(this);

    TextView read = findViewById(R.id.bleDeviceRead);
    TextView bond = findViewById(R.id.bleDeviceBond);
    TextView unbond = findViewById(R.id.bleDeviceUnBond);
    TextView ota = findViewById(R.id.bleDeviceOtaUpdate);
    TextView encrypt = findViewById(R.id.bleDeviceEncrypt);
    TextView reset = findViewById(R.id.bleDeviceFactoryReset);
    TextView buzz = findViewById(R.id.bleDeviceMute);
    TextView info = findViewById(R.id.deviceInfo);
    TextView status = findViewById(R.id.deviceStatus);
    TextView beacon = findViewById(R.id.bleEnableBroadcast);
    TextView locate = findViewById(R.id.bleLocateDevice);
    TextView mass_ota = findViewById(R.id.bleMassOTA);

    deviceList = findViewById(R.id.deviceList);
    mAdapter = new ShellyDeviceListAdapter(this, new ArrayList<>());
    // deviceSelected rebuilds the info panel, the status panel and every button state from the
    // chosen device and its model config; deviceRemoved and noDeviceSelected blank them.
    mAdapter.setOnDeviceSelectedListener(
        new ShellyDeviceListAdapter.OnDeviceSelectedListener() {
          @Override
          public void deviceSelected(DiscoveredBleDevice device) {
            mSelectedDevice = device;
            JSONObject deviceConfig = JsonHelper.getDeviceConfig(mSelectedDevice.getModel());
            // The system bond state, not the list's checked state, decides most of the buttons
            // below.
            boolean paired =
                mSelectedDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED;

            // Rendered as HTML so the values appear in bold; %b prints true or false.
            info.setText(
                Html.fromHtml(
                    String.format(
                        java.util.Locale.ENGLISH,
                        "Model:&nbsp; <b>%s</b><br/>Secure: <b>%b</b><br/>Paired: <b>%b</b><br/>Pairmd: <b>%b</b>",
                        mSelectedDevice.getModel(),
                        mSelectedDevice.isAuthEnabled(),
                        paired,
                        mSelectedDevice.isInPairingMode()),
                    Html.FROM_HTML_MODE_LEGACY));

            // status
            StringBuilder sb = new StringBuilder();
            byte[] decryptedReadings = new byte[0];
            // Key 22 is the same 0x16 record onFoundDevice reads as service data. Plain adverts
            // carry the readings after a 3-byte header, so 10 data bytes give 7 reading bytes;
            // encrypted ones need the key learnt by reading the device.
            BleUtils.AdRecord ad = mSelectedDevice.getAdvPduList().get(22);
            if (ad != null) {
              if (!mSelectedDevice.isAuthEnabled()) {
                if (ad.getDataBytes().length > 3) {
                  decryptedReadings = new byte[ad.getDataBytes().length - 3];
                  System.arraycopy(
                      ad.getDataBytes(), 3, decryptedReadings, 0, decryptedReadings.length);
                }
              } else {
                if (mSelectedDevice.getEncryptionKey().length > 0) {
                  decryptedReadings =
                      ShellyBleDevice.decryptDeviceStatus(
                          ad.getDataBytes(),
                          mSelectedDevice.getAddress(),
                          mSelectedDevice.getEncryptionKey());
                } else {
                  sb.append("Read the device first");
                }
              }
              if (decryptedReadings.length > 0) {
                JSONObject readings = ShellyBleDevice.parseSensorReadings(decryptedReadings);
                Iterator<String> iter = readings.keys();
                // At most getMaxLines readings are shown, with a line break after each except the
                // last slot: with 3 lines, the first two end in <br/>, the third does not and the
                // loop stops. "raw" is skipped without using a slot.
                int breakAfter = status.getMaxLines();
                int index = 0;
                while (iter.hasNext()) {
                  String key = iter.next();
                  if ("raw".equalsIgnoreCase(key)) continue;
                  sb.append("<span style=\"float:left\">")
                      .append(key)
                      .append(":<span> ")
                      .append("<span style=\"float:right\"><b>")
                      .append(readings.optString(key))
                      .append("</b></span>")
                      .append(((index < (breakAfter - 1)) ? "<br/>" : ""));
                  index++;
                  if (index >= breakAfter) break;
                }
              }
            }
            status.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY));

            // buttons
            bond.setEnabled(!paired && !mSelectedDevice.isReadyForOTA());
            // Pairing needs an unpaired device that is not in update mode, while read, unpair,
            // reset and passkey change need a pairing; update is allowed when paired or when the
            // Bluetooth name is "OTA".
            unbond.setEnabled(paired);
            read.setEnabled(paired && !mSelectedDevice.isReadyForOTA());
            ota.setEnabled(
                paired || "OTA".equals(mSelectedDevice.getBluetoothDevice().getName()));
            encrypt.setEnabled(
                !mSelectedDevice.isAuthEnabled() && !mSelectedDevice.isReadyForOTA() && paired);
            reset.setEnabled(paired && !mSelectedDevice.isReadyForOTA());
            buzz.setEnabled(paired && deviceConfig.optBoolean("has_buzzer"));
            buzz.setText(
                (deviceConfig.optBoolean("has_buzzer"))
                    ? ((mSelectedDevice.isBuzzerEnabled())
                        ? R.string.button_Mute
                        : R.string.button_Unmute)
                    : R.string.button_Buzzer_NA);
            beacon.setEnabled(
                paired
                    && deviceConfig.optBoolean("supports_beacon")
                    && mSelectedDevice.isDataRead());
            beacon.setText(
                (deviceConfig.optBoolean("supports_beacon"))
                    ? ((mSelectedDevice.isBeaconEnabled())
                        ? R.string.button_Beacon_OFF
                        : R.string.button_Beacon_ON)
                    : R.string.button_Beacon_NA);
            // Locate needs a model with a buzzer, a pairing and a device not in update mode.
            locate.setEnabled(
                (!deviceConfig.optBoolean("has_buzzer")
                    ? false
                    : (!mSelectedDevice.isReadyForOTA() && paired)));
          }

          @Override
          public void deviceRemoved(DiscoveredBleDevice device) {
            // Rechecks whether any listed device is still ready for update to set the mass update
            // button; outside mass update the per-run state is also cleared.
            checkMassOTA();
            if (!massOTA) alwaysClearYourVariables(false);
            // A null Boolean prints as false with %b, so the blank panel reads "Secure: false".
            info.setText(String.format(java.util.Locale.ENGLISH, "Model:  %s\nSecure: %b\nPaired: %b", "", (Boolean) null, (Boolean) null));
            status.setText("");
            bond.setEnabled(false);
            unbond.setEnabled(false);
            buzz.setEnabled(false);
            read.setEnabled(false);
            ota.setEnabled(false);
            encrypt.setEnabled(false);
            reset.setEnabled(false);
            locate.setEnabled(false);
            beacon.setEnabled(false);
          }

          @Override
          public void noDeviceSelected() {
            if (!massOTA) alwaysClearYourVariables(false);
            info.setText(String.format(java.util.Locale.ENGLISH, "Model:  %s\nSecure: %b\nPaired: %b", "", (Boolean) null, (Boolean) null));
            status.setText("");
            bond.setEnabled(false);
            unbond.setEnabled(false);
            buzz.setEnabled(false);
            read.setEnabled(false);
            ota.setEnabled(false);
            encrypt.setEnabled(false);
            reset.setEnabled(false);
          }

          @Override
          public void deviceCheckedStateChanged() {
            // here you have a device that has been checked/unchecked
          }
        });
    deviceList.setAdapter(mAdapter);

    // Pairing needs the device in pairing mode, so the instructions and countdown come first and
    // connecting starts when the user confirms.
    bond.setOnClickListener(
        (v) -> {
          alwaysClearYourVariables(false);
          deviceWillBeBonded = true;
          askToEnterPairingMode(this::connectToSelectedDevice);
        });

    unbond.setOnClickListener(
        v -> {
          // The adapter's current selection is read again before acting; with none the click does
          // nothing.
          mSelectedDevice = mAdapter.getSingleSelectedDevice(); // make sure we have the right device
          if (mSelectedDevice == null) return;
          Utils.showMessageDialog(
              DiscoverBleDevice.this,
              getString(R.string.label_Unpair_device),
              getString(R.string.label_Unpair_device_confirm),
              getString(R.string.button_Yes),
              getString(R.string.button_No),
              () -> {
                String message =
                    getString(
                        (unBondDevice(mSelectedDevice.getBluetoothDevice()))
                            ? R.string.label_Unpair_device_succeeded
                            : R.string.label_Unpair_device_failed);
                Utils.showMessageDialog(
                    DiscoverBleDevice.this,
                    getString(R.string.label_Unpair_device),
                    message,
                    "OK",
                    "",
                    null,
                    null,
                    false);
                // After the attempt the device is removed from the list and the selection cleared,
                // whatever the outcome.
                alwaysClearYourVariables(true);
              },
              () -> {
                alwaysClearYourVariables(false);
              },
              true);
        });

    // These actions first wait until the device advertises again after its button is pressed, then
    // clear state, set their flag and connect.
    buzz.setOnClickListener(
        v -> {
          askToPressDeviceButton(
              mSelectedDevice.getAddress(),
              (device, map) -> {
                alwaysClearYourVariables(false);
                deviceBuzzerWillBeToggled = true;
                connectToSelectedDevice();
              });
        });

    read.setOnClickListener(
        v -> {
          askToPressDeviceButton(
              mSelectedDevice.getAddress(),
              (device, map) -> {
                alwaysClearYourVariables(false);
                connectToSelectedDevice();
              });
        });

    ota.setOnClickListener(
        v -> {
          alwaysClearYourVariables(false);
          // A device already advertising as ready for update is connected at once with the flag
          // off; a normal one gets the flag on and must be woken by its button first.
          deviceWillBeOtaUpdated = !mSelectedDevice.isReadyForOTA();
          if (!mSelectedDevice.isReadyForOTA()) {
            askToPressDeviceButton(
                mSelectedDevice.getAddress(), (device, map) -> connectToSelectedDevice());
          } else {
            connectToSelectedDevice();
          }
        });

    encrypt.setOnClickListener(
        v -> {
          askToPressDeviceButton(
              mSelectedDevice.getAddress(),
              (device, map) -> {
                alwaysClearYourVariables(false);
                deviceWillBeEncrypted = true;
                connectToSelectedDevice();
              });
        });

    reset.setOnClickListener(
        v -> {
          Utils.showMessageDialog(
              DiscoverBleDevice.this,
              getString(R.string.label_Factory_reset),
              getString(R.string.label_Factory_reset_confirm),
              getString(R.string.button_Yes),
              getString(R.string.button_No),
              () -> {
                askToPressDeviceButton(
                    mSelectedDevice.getAddress(),
                    (device, map) -> {
                      alwaysClearYourVariables(false);
                      deviceWillBeReset = true;
                      connectToSelectedDevice();
                    });
              },
              null,
              true);
        });

    beacon.setOnClickListener(
        v -> {
          askToPressDeviceButton(
              mSelectedDevice.getAddress(),
              (device, map) -> {
                alwaysClearYourVariables(false);
                deviceBeaconWillBeToggled = true;
                connectToSelectedDevice();
              });
        });

    // Retries start from 0 only on a fresh user request; retries from onDisconnected keep
    // counting.
    locate.setOnClickListener(
        v -> {
          locateDeviceRetries = 0;
          locateSelectedDevice();
        });

    // Mass update starts with the first listed device that is ready for update; with none,
    // continueMassOTA returns false and nothing happens.
    mass_ota.setOnClickListener(
        (v) -> {
          massOTA = true;
          continueMassOTA();
        });

    showLoading(getString(R.string.label_Updating_device_catalog));
    // Scanning waits for the catalogue, since onFoundDevice resolves model ids through
    // modelIdentifiers; on an error the bundled asset copy is used, so scanning starts either way.
    MyVolley.requestJSONObjectGET(
        getApplicationContext(),
        DeviceDataTranslator.configUrl + "/device_config.json",
        response -> {
          debug("Device Config downloaded, version " + response.optString("VERSION"));
          JsonHelper.setDeviceConfig(response);
          shellyDeviceConfig = response;
          modelIdentifiers =
              JsonHelper.nonNullJsonObject(shellyDeviceConfig.optJSONObject("modelIdentifiers"));
          hideLoading();
          discoverBleDevices();
        },
        e -> {
          JsonHelper.setDeviceConfig(Utils.readAssetFile(getApplicationContext(), "json/device_config.json"));
          shellyDeviceConfig = JsonHelper.getDeviceConfig();
          modelIdentifiers =
              JsonHelper.nonNullJsonObject(shellyDeviceConfig.optJSONObject("modelIdentifiers"));

          hideLoading();
          discoverBleDevices();
        },
        false);
  }

  @Override
  protected void onPause() {
    // While a requested bond is in progress, onPause leaves the scanner and isPaused untouched,
    // and onResume skips its restart.
    if (deviceBondingStarted && deviceWillBeBonded) {
      super.onPause();
      return;
    }

    // Saved so onResume restarts the scan only if this pause stopped it.
    wasScanningOnPause = mBleController.isScanningLE();

    if (mBleController.isScanningLE()) {
      Utils.logData("onPause() stopping scanner..");
      mBleController.scanLeDevice(false);
    }
    isPaused = true;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isPaused = false;

    if (deviceBondingStarted && deviceWillBeBonded) {
      return;
    }

    if (wasScanningOnPause) {
      Utils.logData("onResume() restarting scanner..");
      mBleController.scanLeDevice(true);
      wasScanningOnPause = false;
    }
  }

  /**
   * Selects and connects the first listed device flagged ready for update and returns true;
   * returns false when none is left, which magicDone reads as the end of the loop.
   */
  private boolean continueMassOTA() {
    for (DiscoveredBleDevice device : mAdapter.getDeviceList()) {
      if (device.isReadyForOTA()) {
        Utils.logData("Device ready for OTA: " + device.getName() + " (" + device.getAddress() + ")");
        mAdapter.selectThisDevice(device);
        connectToSelectedDevice();
        return true;
      }
    }
    return false;
  }

  /**
   * Any queued restart is removed first, so at most one is pending; the argument is multiplied by
   * 1000, so 480 posts the restart 480 seconds later, and 0 or less only cancels, as onDestroy
   * does.
   */
  private void enqueueScannerRestart(int ms) {
    try {
      deviceList.removeCallbacks(restartBleScanner);
    } catch (Exception ignored) {
    }
    if (ms > 0) {
      deviceList.postDelayed(restartBleScanner, ms * 1000L);
      debug("BLE scanner will be restarted in " + ms + " seconds..");
    }
  }

  private void locateSelectedDevice() {

    alwaysClearYourVariables(false);
    deviceWillBeLocated = true;

    // The cancellable dialog appears only on the first attempt; retries from onDisconnected
    // reconnect under the dialog that is already open.
    if (locateDeviceRetries == 0) {
      Utils.showMessageDialog(
          DiscoverBleDevice.this,
          getString(R.string.label_Locate_device),
          getString(R.string.label_Locating_device_),
          getString(R.string.button_Cancel),
          "",
          () -> {
            alwaysClearYourVariables(false);
            hideLoading();
            mBleController.disconnect();
          },
          null,
          false);
    }

    connectToSelectedDevice();
  }

  /**
   * This resets every intent flag and massOTA, and releases the processor. It does not reset
   * devicesProcessed (kept for the screen's result), disconnectIgnores, locateDeviceRetries,
   * deviceBondingStarted or a pending device wait. With removeItem set, it also drops the selected device from the list and clears
   * the selection.
   */
  private void alwaysClearYourVariables(boolean removeItem) {
    // The processor is cleaned up before the reference is dropped; callbacks that use
    // mDeviceProcessor after this depend on a new onDeviceProcessorFound.
    if (mDeviceProcessor != null) {
      mDeviceProcessor.cleanup();
    }
    mDeviceProcessor = null;

    deviceWillBeOtaUpdated = false;
    deviceWillBeReset = false;
    deviceWillBeEncrypted = false;
    deviceWillBeBonded = false;
    deviceBuzzerWillBeToggled = false;
    deviceBeaconWillBeToggled = false;
    deviceWillBeLocated = false;
    massOTA = false;

    deviceWasEncrypted = false;

    if (removeItem) {
      mAdapter.removeItem(mSelectedDevice);
      mSelectedDevice = null;
    }
  }

  /**
   * Counts from -5 in one-second steps on the UI thread until stopBleTimer removes the callback.
   */
  private void startBleTimer() {
    Utils.logData("Starting BLE timer..", 3);
    runOnUiThread(
        () -> {
          bleTimer.setVisibility(View.VISIBLE);
          bleTimerCounter = -5;
          bleTimer.setText(String.format(java.util.Locale.ENGLISH, "%02d", bleTimerCounter));
          bleTimer.postDelayed(moveBleTimerRunnable, 1000);
        });
  }

  /**
   * Labels per tick: -2 READY, -1 SET, 0 GO!!, 1 to 9 HOLD, 10 and above RELEASE, other negatives
   * the number alone; tick 3 shows "03" over HOLD, and %02d prints -4 as "-4".
   */
  private void moveBleTimer() {
    runOnUiThread(
        () -> {
          // Each tick reposts itself, so the timer keeps running until stopBleTimer.
          bleTimerCounter++;
          String format =
              (bleTimerCounter == 0) ? "%02d\nGO!!" : (bleTimerCounter != -1) ? "%02d\n" : "%02d\nSET";
          if (bleTimerCounter == -2) format = "%02d\nREADY";

          format += (bleTimerCounter >= 10) ? "RELEASE" : (bleTimerCounter > 0) ? "HOLD" : "";

          bleTimer.setText(String.format(java.util.Locale.ENGLISH, format, bleTimerCounter));
          bleTimer.postDelayed(moveBleTimerRunnable, 1000);
        });
  }

  private void stopBleTimer() {
    Utils.logData("Stopping BLE timer..", 3);
    runOnUiThread(() -> {
      bleTimer.removeCallbacks(moveBleTimerRunnable);
      bleTimer.setVisibility(View.GONE);
    });
  }

  /**
   * Falls back to the adapter's single selection when nothing is held; with neither, it returns
   * without showing the overlay. The outcome arrives later through onConnected,
   * onDeviceProcessorFound or onDisconnected.
   */
  private void connectToSelectedDevice() {

    if (mSelectedDevice == null && mAdapter.getSingleSelectedDevice() != null) {
      mSelectedDevice = mAdapter.getSingleSelectedDevice();
    }

    if (mSelectedDevice == null) {
      return;
    }

    debug("Connecting to " + mSelectedDevice.getAddress() + ", retry #" + locateDeviceRetries);
    debug("- BND: " + deviceWillBeBonded);
    debug("- ENC: " + deviceWillBeEncrypted);
    debug("- OTA: " + deviceWillBeOtaUpdated);
    debug("- RST: " + deviceWillBeReset);
    showLoading(getString(R.string.label_Connecting_to__s__via__s, mSelectedDevice.getName(), "Bluetooth"));
    updateLoadingSubText(getString(R.string.label_Please_wait_));
    mBleController.connect(mSelectedDevice.getBluetoothDevice());
  }

  @Override
  protected void onDestroy() {
    // 0 only cancels a queued scanner restart.
    enqueueScannerRestart(0);
    if (mBleController != null) {
      if (mBleController.isScanningLE()) {
        mBleController.scanLeDevice(false);
      }
      if (mBleController.isConnected()) {
        mBleController.disconnect();
      }
      // Exceptions while unregistering or unbinding are swallowed so the window flag is still
      // cleared and super.onDestroy still runs.
      try {
        mBleController.unregisterBtReceiver(this);
        mBleController.unbindService(this);
      } catch (Exception ignored) {

      }
    }
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  /**
   * Starts LE scanning; onScanStart then clears the ignored addresses and queues the periodic
   * restart.
   */
  public void discoverBleDevices() {
    mBleController.scanLeDevice(true);
  }

  /**
   * Stops classic and LE scans and any connection, then returns devicesProcessed in the
   * "processed" extra with result code 7681 when at least one device was processed and 7691
   * otherwise.
   */
  private void endMe() {
    if (mBleController != null) {
      if (mBleController.isScanningBT()) {
        mBleController.stopScanningBT();
      }
      if (mBleController.isScanningLE()) {
        mBleController.scanLeDevice(false);
      }
      if (mBleController.isConnected()) {
        mBleController.disconnect();
      }
    }
    Intent intent;
    intent = new Intent().putExtra("processed", devicesProcessed);
    setResult((devicesProcessed > 0) ? 7681 : 7691, intent);
    finish();
  }

  /**
   * Posted to the UI thread since BLE callbacks call it; an empty text hides the line.
   */
  private void updateLoadingSubText(final String text) {
    runOnUiThread(
        () -> {
          loadingSubText.setText(text);
          loadingSubText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        });
  }

  private void updateLoadingMainText(final String text) {
    runOnUiThread(() -> loadingText.setText(text));
  }

  /**
   * A null or empty title falls back to the generic loading string, and the sub text is cleared
   * each time, so updateLoadingSubText must come after showLoading.
   */
  private void showLoading(final String mainText) {
    runOnUiThread(
        () -> {
          loadingLayout.setVisibility(View.VISIBLE);
          loadingText.setText(
              mainText != null && mainText.length() > 0 ? mainText : getString(R.string.loading));
          loadingSubText.setText("");
          loadingSubText.setVisibility(View.GONE);
        });
  }

  /**
   * Reads the visibility directly, so a showLoading or hideLoading still queued on the UI thread
   * is not yet reflected.
   */
  private boolean isLoadingShowing() {
    return loadingLayout.getVisibility() == View.VISIBLE;
  }

  private void hideLoading() {
    runOnUiThread(() -> loadingLayout.setVisibility(View.GONE));
  }

  /**
   * Back is ignored while the overlay shows; otherwise endMe sets the result and finishes.
   */
  @Override
  public void onBackPressed() {
    if (!isLoadingShowing()) {
      endMe();
    }
  }

  /**
   * Without Bluetooth the only way forward is closing the screen through endMe.
   */
  @Override
  public void onBluetoothNotAvailable() {
    Utils.showMessageDialog(
        this,
        getString(R.string.label_Bluetooth_error),
        getString(R.string.label_Bluetooth_not_available_on_this_device),
        "OK",
        "",
        this::endMe,
        null,
        false);
  }

  /**
   * Raw scan records are parsed into AD records keyed by type and then take the same path as
   * devices the controller already recognised.
   */
  @Override
  public void onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    onFoundDevice(device, rssi, BleUtils.parseScanRecords(scanRecord));
  }

  // BleController hands devices it recognises here, with their advert already parsed.
  @Override
  public void onFoundDevice(DiscoveredBleDevice bleDevice) {
    onFoundDevice(bleDevice.getBluetoothDevice(), bleDevice.getSignalStrength(), bleDevice.getAdvPduList());
  }

  /**
   * Key -1 is read as the manufacturer record, 0x16 as service data and 9 as the complete local
   * name.
   */
  private void onFoundDevice(BluetoothDevice device, int rssi, Map<Integer, BleUtils.AdRecord> records) {
    BleUtils.AdRecord adPDU = records.get(-1);
    BleUtils.AdRecord adData = records.get(0x16);

    BleUtils.AdRecord ota = records.get(9); /* OTA device has that */
    // A device whose local name is exactly "OTA" is treated as ready for update.
    boolean isReadyForOTA = (ota != null && "OTA".equals(ota.getDecodedRecord()));

    // While a wait is pending, adverts from the matching vendor only refresh list data and feed
    // the current processor, then return; they are never added as new entries.
    if (mBleScanAndWaitForDeviceListener != null && isThisAShellyBleDevice(adPDU)) {
      if (adData != null || isReadyForOTA) {
        mAdapter.updateBleItemAdvData(device.getAddress(), records);
        if (mDeviceProcessor != null) {
          mDeviceProcessor.withAdvPduList(records);
        }
      }
      // The address is compared ignoring case.
      if (deviceIdToWaitFor.equalsIgnoreCase(device.getAddress())) {
        if (!deviceWillBeBonded) {
          showLoading(null);
        } else {
          hideLoading();
        }
        Utils.stopVibrator(getApplicationContext());
        debug(
            "We were waiting for this device: "
                + device.getAddress()
                + " ("
                + device.getName()
                + ")");
        // The listener is cleared only after it returns, so a listener that started another wait
        // from inside this call would have that wait cleared by the next lines.
        mBleScanAndWaitForDeviceListener.onDeviceFound(device, records);
        mBleScanAndWaitForDeviceListener = null;
        deviceIdToWaitFor = "";
        Utils.hideMessageDialog();
      }
      return;
    }
    // Outside a scan pass, and for addresses already rejected, nothing more is done.
    if (!scannerActive) {
      return;
    }
    if (ignoredDevices.contains(device.getAddress())) {
      return;
    }

    byte[] bas = new byte[6];
    // Devices without a manufacturer record or with another vendor id are remembered and skipped
    // until the next scan starts.
    if (!records.containsKey(-1) || !isThisAShellyBleDevice(adPDU)) {
      ignoredDevices.add(device.getAddress());
      return;
    }

    // The sensor translation data is loaded once, on the first device that gets this far.
    if (!ShellyBleDevice.sensorDataLoaded()) {
      ShellyBleDevice.loadSensorData(DeviceDataTranslator.getTranslationObjectForDevice("bleSensorReadings"));
    }

    // Known devices only get their advert data refreshed and return here.
    if (mAdapter.containsBluetoothDevice(device.getAddress())) {
      mAdapter.updateBleItemAdvData(device.getAddress(), records);
      // For the selected device the security flag follows the service data: on when its hex starts
      // with d2fc41, ignoring case, off otherwise.
      if (mSelectedDevice != null
          && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress())) {
        BleUtils.AdRecord encr = records.get(0x16);
        if (encr != null) {
          String hex = BleUtils.bytesToHex(encr.getDataBytes());
          boolean isAuthEnabled = hex.regionMatches(true, 0, "d2fc41", 0, 6);
          mSelectedDevice.setAuthEnabled(isAuthEnabled);
        }
      }
      mAdapter.updateBleItemAdvData(device.getAddress(), records);
      return;
    }

    debug(
        "----------------"
            + device.getAddress()
            + "------------------------------");
    debug("Device " + device.getName() + " MFD AD record: " + adPDU.getDecodedRecord());

    if (records.size() > 1) {
      for (int ad : records.keySet()) {
        BleUtils.AdRecord rec = records.get(ad);
        if (rec == null) continue;

        debug(
            " - AD["
                + ad
                + "]: "
                + Arrays.toString(rec.getDataBytes())
                + ", "
                + rec.getDecodedRecord());
      }
    }

    // the following are read from the manufacturer data record
    boolean buzzerEnabled = true;
    // These defaults apply when the manufacturer record carries no flags tag.
    boolean isInPairingMode = false;
    String btHomeHex = "";
    boolean areWeProtected = false;

    String mac = "";
    String macAsHex = "";
    String model = "";
    JSONObject modelIdentifier = null;

    // Walks the manufacturer data from index 2, after the two-byte vendor id, testing bytes as
    // tags; a recognised tag moves i past its payload so payload bytes are not read as tags, and
    // each check first makes sure the payload lies inside the array.
    for (int i = 2; i < adPDU.getDataBytes().length; i++) {
      if (adPDU.getDataBytes()[i] == 0x01 && i + 2 < adPDU.getDataBytes().length) {
        debug(" - FLAGS!!!! YAYY!!");
        // this is a flag. Read it
        short theFlags = BleUtils.bytesToShort(adPDU.getDataBytes(), i + 1, i + 2);
        debug(" - The flags are: " + Integer.toHexString(theFlags));

        // A not-discoverable device is remembered and never listed. As a worked case, flags 0x0019
        // give discoverable, buzzer on and pairing mode, with no password.
        if ((theFlags & 1) <= 0) { // if bit 0 is low, we are not discoverable
          debug(" - this IS a Shelly device, but it's not discoverable. Ignoring it...");
          ignoredDevices.add(device.getAddress());
          return;
        } else {
          debug(" - Device is discoverable!");
        }

        if ((theFlags & 0x0002) > 0) { // if bit 1 is high then we are protected with a password
          debug(" - This device is protected with a password!");
          areWeProtected = true;
        }

        if ((theFlags & 0x0008) > 0) { // if bit 3 is high then the buzzer is enabled
          buzzerEnabled = true;
        } else {
          buzzerEnabled = false;
        }

        if ((theFlags & 0x0010)
            > 0) { // if bit 4 is high then we are currently in PAIRING MODE!!!!!
          isInPairingMode = true;
        } else {
          isInPairingMode = false;
        }

        debug(" - Device muted: " + (!buzzerEnabled));
        debug(" - Device is in pairing mode: " + isInPairingMode);
        i += 2;
      }
      // The six payload bytes after tag 0x0A are stored in reverse: 66 55 44 33 22 11 become bas
      // 11 22 33 44 55 66. bas also feeds the default passkey below.
      if (adPDU.getDataBytes()[i] == 0x0A && i + 6 < adPDU.getDataBytes().length) {
        // WE HAVE DEVICE MAC!!!
        for (int j = 0; j < bas.length; j++) {
          // Reversing order is required.
          bas[j] = adPDU.getDataBytes()[i + 6 - j];
        }
        i += 6;
        mac = BleUtils.byteArrayToMacAddress(bas);
        macAsHex = mac.replaceAll(":", "").toLowerCase();
        debug(" - Device MAC: " + mac);
      }

      // The two-byte id is looked up as its decimal string, e.g. id 5 under key "5"; an unknown id
      // leaves model "" and the name falls back below.
      if (adPDU.getDataBytes()[i] == 0x0B && i + 2 < adPDU.getDataBytes().length) {
        short theID = BleUtils.bytesToShort(adPDU.getDataBytes(), i + 1, i + 2);
        modelIdentifier = modelIdentifiers.optJSONObject(String.valueOf(theID));
        if (modelIdentifier != null) {
          model = modelIdentifier.optString("model");
        }
        i += 2;
      }

      // Tag 0x09 carries six jti bytes; they are skipped so they are not read as tags.
      if (adPDU.getDataBytes()[i] == 0x09 && i + 6 < adPDU.getDataBytes().length) {
        i += 6;
      }
    }

    // get info from adData
    if (adData != null
        && adData.getDataBytes().length > 2
        && adData.getDecodedRecord() != null
        && adData.getDecodedRecord().regionMatches(true, 0, "d2fc4", 0, 5)) {
      // When the service data's decoded text starts with d2fc4, its third byte decides protection:
      // 0x41 sets it and any other value clears it, overriding the password bit from the flags.
      byte b = adData.getDataBytes()[2];
      btHomeHex = Utils.byteArrayToHex(new byte[] {b});
      debug(" - Device BtHome data type: " + btHomeHex);
      areWeProtected = (b == 0x41);
    } else {
      debug(
          " - ad22 is "
              + (adData != null
                  ? (adData.getDataBytes().length > 1
                      ? ("not null, but [0] is "
                          + adData.getDataBytes()[0]
                          + " and [1] is "
                          + adData.getDataBytes()[1])
                      : "not null, but too short")
                  : "NULL!"));
    }

    // The name is the catalogue name with spaces removed, or a fixed prefix plus the Bluetooth
    // name when none is known, then a hyphen and the MAC in lowercase hex without colons, e.g.
    // "Door Sensor" with MAC 11:22:33:44:55:66 gives "DoorSensor-112233445566".
    String deviceName = (modelIdentifier != null) ? modelIdentifier.optString("name", "") : "";
    deviceName = deviceName.replaceAll(" ", "");

    deviceName =
        ((deviceName.length() <= 0) ? "Shelly" + device.getName() : deviceName)
            + "-"
            + mac.replaceAll(":", "").toLowerCase();

    debug(" - Device will be renamed from " + device.getName() + " to " + deviceName);

    long passKey = 0;
    // Only models starting with "SB" get a default passkey derived from the MAC bytes; the others
    // keep 0.
    if (model.startsWith("SB")) {
      passKey = ShellyBleDevice.getDefaultPassKey(bas);
      debug(" - Device default passkey determined");
    }
    debug(" - Device bonded: " + (device.getBondState() == BluetoothDevice.BOND_BONDED));

    debug("---------------------------------------------------------------");

    // Devices already bonded start checked in the list.
    DiscoveredBleDevice dev =
        new DiscoveredBleDevice(null, device)
            .setSignalStrength(rssi)
            .setName(deviceName)
            .setAuthEnabled(areWeProtected)
            .setModel(model)
            .setDeviceID(macAsHex)
            .setAdvPduList(records)
            .setInPairingMode(isInPairingMode)
            .setBuzzerEnabled(buzzerEnabled)
            .setReadyForOTA(isReadyForOTA)
            .setChecked(device.getBondState() == BluetoothDevice.BOND_BONDED)
            .setDefaultPasskey(passKey);
    debug("Adding device to list: " + dev);
    mAdapter.addItem(dev);
    mAdapter.notifyDataSetChanged();
    // The first device added is selected automatically, and each addition re-evaluates the mass
    // update button.
    if (mAdapter.getCount() == 1) {
      mAdapter.selectThisDevice(dev);
    }
    checkMassOTA();
  }

  /**
   * Registers one pending wait, replacing any earlier one, resets the stop counter and shows a
   * cancellable dialog; cancelling drops the listener and hides the overlay. onFoundDevice fires
   * the listener, and onScanStop abandons it on the sixth scan stop.
   */
  private void startBleScannerAndWaitForDevice(
      String deviceId, String message, BleScanAndWaitForDeviceListener onDeviceFoundListener) {
    this.deviceIdToWaitFor = deviceId;
    this.mBleScanAndWaitForDeviceListener = onDeviceFoundListener;
    scanAndWaitForDeviceCounter = 0;
    Utils.showMessageDialog(
        DiscoverBleDevice.this,
        getString(R.string.label_Waiting_for_device_),
        message,
        getString(R.string.button_Cancel),
        "",
        () -> {
          mBleScanAndWaitForDeviceListener = null;
          deviceIdToWaitFor = "";
          hideLoading();
        },
        null,
        false);
    Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XXS);
  }

  /**
   * Needs a processor and a 17-character bootloader address such as "AA:BB:CC:DD:EE:FF", otherwise
   * returns silently. Once the bootloader address advertises, the old processor is cleaned up and
   * the app connects to that address.
   */
  private void doBeginBleOTAUpdate() {
    if (mDeviceProcessor == null) {
      return;
    }
    String address = mDeviceProcessor.getBootloaderMacAddressAsString();
    if (address.length() != 17) {
      return;
    }

    // The ignore count goes up before beginOTAUpdate and is taken back if it returns false.
    disconnectIgnores++;

    if (mDeviceProcessor.beginOTAUpdate()) {
      debug("Will scan and wait for device " + address);
      startBleScannerAndWaitForDevice(
          address,
          getString(R.string.label_Rebooting_device_),
          (device, map) -> {
            debug("OTA DEVICE IS HERE!!");
            Utils.hideMessageDialog();
            showLoading(getString(R.string.label_Preparing_device_for_OTA));
            updateLoadingSubText(getString(R.string.label_Please_wait_));
            mDeviceProcessor.cleanup();
            mBleController.connect(device);
          });
    } else {
      disconnectIgnores--;
    }
  }

  /**
   * The pong receives the trimmed body of the model's ".txt" file, or "" on error, so callers
   * treat "" as no known version.
   */
  private void getLastFirmwareVersion(
      String model, ShellyGattRpcDevice.StringPingPong pong) {
    String url = firmwareRepository + model + ".txt";
    MyVolley.requestPlainText(url, v -> pong.pong(v.trim()), e -> pong.pong(""));
  }

  /**
   * Prompts again until exactly six characters that parse as an int are entered; "123456" becomes
   * 123456 (0x0001E240), converted by intToByte in little-endian order and handed on with the
   * digits. Cancel calls onPasskeyCancel.
   */
  private void askUserForNewPasskey(OnNewPasskeyListener listener) {

    Utils.showPromptDialog(
        DiscoverBleDevice.this,
        getString(R.string.label_Encrypt_device),
        getString(R.string.label_Encrypt_device_dialog_description),
        InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        false,
        listener::onPasskeyCancel,
        passkey -> {
          try {
            if (passkey.length() != 6) {
              askUserForNewPasskey(listener);
              return;
            }
            int pinCode = Integer.parseInt(passkey);
            byte[] mByte = BleUtils.intToByte(pinCode, ByteOrder.LITTLE_ENDIAN);
            debug("New key to use received");
            listener.onPasskeyProvidedByUser(mByte, passkey);
          } catch (Exception ignored) {
            askUserForNewPasskey(listener);
          }
        });
  }

  /**
   * Drops the link and the per-run state but keeps the device in the list.
   */
  private void disconnectAndForgetDevice() {
    disconnectAndForgetDevice(false);
  }

  /**
   * With forgetDevice true the selected device is also removed from the list and the selection
   * cleared.
   */
  private void disconnectAndForgetDevice(boolean forgetDevice) {
    if (mBleController != null) {
      if (mBleController.isConnected()) {
        mBleController.disconnect();
      }
    }
    alwaysClearYourVariables(forgetDevice);
    hideLoading();
  }

  /**
   * Disconnects only a live link and counts that disconnect in disconnectIgnores so onDisconnected
   * returns early for it.
   */
  private void disconnectAndIgnore() {
    if (mBleController == null) return;
    if (mBleController.isConnected()) {
      disconnectIgnores++;
      mBleController.disconnect();
    }
  }

  /**
   * Reads the first two bytes of the manufacturer record as the vendor id through
   * BleUtils.bytesToShort and accepts only 0x0BA9; null records or records shorter than two bytes
   * are rejected.
   */
  private boolean isThisAShellyBleDevice(BleUtils.AdRecord adPDU) {
    return adPDU != null
        && adPDU.getDataBytes() != null
        && adPDU.getDataBytes().length >= 2
        && BleUtils.bytesToShort(adPDU.getDataBytes(), 0, 1) == 0x0BA9; // check vendor id
  }

  /**
   * Shows the pairing-mode instructions with the countdown running; Continue stops the timer and
   * runs onDone, Cancel stops it, drops any link as an ignored disconnect, clears state and hides
   * the overlay.
   */
  private void askToEnterPairingMode(Runnable onDone) {
    Utils.showMessageDialog(
        DiscoverBleDevice.this,
        getString(R.string.label_BLE_required_pairing_mode),
        getString(R.string.label_Enter_device_pairing_mode_description),
        getString(R.string.button_Continue),
        getString(R.string.button_Cancel),
        () -> {
          stopBleTimer();
          if (onDone != null) {
            onDone.run();
          }
        },
        () -> {
          stopBleTimer();
          disconnectAndIgnore();
          alwaysClearYourVariables(false);

          hideLoading();
        },
        false);

    startBleTimer();
  }

  /**
   * Waits for the device to advertise again after its button is pressed, then hands the found
   * device and its records to onDone.
   */
  private void askToPressDeviceButton(String deviceId, BleScanAndWaitForDeviceListener onDone) {
    startBleScannerAndWaitForDevice(
        deviceId,
        getString(R.string.label_Press_device_button),
        (device, map) -> {
          if (onDone != null) {
            onDone.onDeviceFound(device, map);
          }
        });
  }

  /**
   * The mass update button is enabled when at least one listed device is ready for update.
   */
  private void checkMassOTA() {
    boolean mass_ota = false;
    for (DiscoveredBleDevice device : mAdapter.getDeviceList()) {
      if (device.isReadyForOTA()) {
        mass_ota = true;
        break;
      }
    }
    findViewById(R.id.bleMassOTA).setEnabled(mass_ota);
  }

  /**
   * Fills the processor with context, controller, the selected device's advert, model, default
   * passkey, name and mDeviceInclusionCallback, then starts one operation.
   */
  @Override
  public void onDeviceProcessorFound(ShellyGattRpcDevice processor, BluetoothDevice device) {

    debug("Device processor found: " + processor.getClass().getSimpleName());
    debug(
        "BND: "
            + (deviceWillBeBonded)
            + ", OTA: "
            + (deviceWillBeOtaUpdated)
            + ", RST: "
            + (deviceWillBeReset)
            + ", ENC: "
            + (deviceWillBeEncrypted)
            + ", LOC: "
            + (deviceWillBeLocated)
            + ", BUZ: "
            + (deviceBuzzerWillBeToggled)
            + ", BCN: "
            + (deviceBeaconWillBeToggled));

    mDeviceProcessor = processor;
    mDeviceProcessor
        .withContext(getApplicationContext())
        .withBleController(mBleController)
        .withAdvPduList(mSelectedDevice.getAdvPduList())
        .withModel(mSelectedDevice.getModel())
        .withDefaultPassKey(mSelectedDevice.getDefaultPasskey())
        .withDeviceNameTranslated(mSelectedDevice.getName())
        .withCallback(mDeviceInclusionCallback);

    // Flags are checked in fixed order: buzzer, beacon, locate, update, reset, bond, passkey
    // change, so only the first flag set runs; a processor that is not a ShellyBleDevice, or no
    // flag at all, leads to doYourMagic.
    if (deviceBuzzerWillBeToggled && processor instanceof ShellyBleDevice) {
      mDeviceProcessor.setDeviceBuzzerEnabled(!mSelectedDevice.isBuzzerEnabled());
    } else if (deviceBeaconWillBeToggled && processor instanceof ShellyBleDevice) {
      // A false result ends the run: state cleared, link dropped as an ignored disconnect, and an
      // error dialog shown.
      if (!mDeviceProcessor.setDeviceBeaconEnabled(!mSelectedDevice.isBeaconEnabled())) {
        // in some cases you might not have a beacon to toggle
        alwaysClearYourVariables(false);
        disconnectAndIgnore();
        hideLoading();
        Utils.vibrate(getApplicationContext(), Constants.vibrator_error);
        Utils.showMessageDialog(
            DiscoverBleDevice.this,
            getString(R.string.label_Device_beacon),
            getString(R.string.label_Device_beacon_not_available_check_update),
            "OK",
            "",
            null,
            null,
            true);
        return;
      }
    } else if (deviceWillBeLocated && processor instanceof ShellyBleDevice) {
      mDeviceProcessor.readDeviceBuzzerState();
    } else if (deviceWillBeOtaUpdated && processor instanceof ShellyBleDevice) {
      mDeviceProcessor.readDeviceBootloaderAddress();
    } else if (deviceWillBeReset && processor instanceof ShellyBleDevice) {
      mDeviceProcessor.factoryResetDevice();
    } else if (deviceWillBeBonded && processor instanceof ShellyBleDevice) {
      // Secured devices bond with the saved PIN when it is non-empty and differs from the default
      // passkey; otherwise the user is asked and the answer is saved on the entry. Unsecured
      // devices bond with the default passkey.
      if (mSelectedDevice.isAuthEnabled()) {
        String defaultPasskey = String.valueOf(mSelectedDevice.getDefaultPasskey());
        String pin = mSelectedDevice.getPinToBondWith();
        if (!defaultPasskey.equalsIgnoreCase(pin) && pin.length() != 0) {
          debug("Device is encrypted. Trying saved pin");
          mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice(), pin);
        } else {
          debug("Device is encrypted, but pin is not known. Asking user.");
          // USER HAS TO PROVIDER PIN!!!
          Utils.showPromptDialog(
              DiscoverBleDevice.this,
              getString(R.string.label_Encrypt_device),
              getString(R.string.label_Device_encrypted_pin_needed),
              InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
              false,
              null,
              enteredPin -> {
                mSelectedDevice.setPinToBondWith(enteredPin);
                mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice(), enteredPin);
              });
        }
      } else {
        debug("Device not yet encrypted. Boding with default pin.");
        mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice());
      }
    } else if (deviceWillBeEncrypted && processor instanceof ShellyBleDevice) {

      // The new digits are saved as the PIN to bond with before the processor writes the new
      // passkey; cancelling drops the link and the state.
      askUserForNewPasskey(
          new OnNewPasskeyListener() {
            public void onPasskeyProvidedByUser(byte[] newPasskeyBytes, String newPasskeyDigits) {
              mSelectedDevice.setPinToBondWith(newPasskeyDigits);
              mDeviceProcessor.setNewPasskey(
                  mSelectedDevice.getBluetoothDevice(), newPasskeyBytes, newPasskeyDigits);
            }

            public void onPasskeyCancel() {
              disconnectAndForgetDevice();
            }
          });
    } else {
      mDeviceProcessor.doYourMagic(device);
    }

    // The open message dialog is hidden except for locate, whose cancel dialog stays open, and for
    // passkey change and bonding.
    if (!(deviceWillBeLocated || deviceWillBeEncrypted || deviceWillBeBonded)) {
      Utils.hideMessageDialog();
    }
  }

  /**
   * Ignored unless a processor is active. BONDED continues with doYourMagic when a bond was
   * requested and otherwise hands the bond to the processor; NONE after a started bond asks for a
   * manual reset on secured devices or repeats pairing mode and bonding on others.
   */
  @Override
  public void onBondStateChanged(BluetoothDevice device, int previousBondState, int bondState) {

    if (mDeviceProcessor == null) {
      return;
    }

    switch (bondState) {
      case BluetoothDevice.BOND_BONDING:
        deviceBondingStarted = true;
        debug("Bonding started...");
        showLoading(getString(R.string.label_Pairing_with_device));
        updateLoadingSubText(getString(R.string.label_Please_wait_));
        break;
      case BluetoothDevice.BOND_BONDED:
        debug(
            "Device bonded. Is that what we expected? "
                + ((deviceWillBeBonded) ? "YES" : "NO?!?!?!"));
        if (deviceWillBeBonded) {
          mAdapter.selectThisDevice(mSelectedDevice);
          deviceWillBeBonded = false;
          mDeviceProcessor.doYourMagic(device);
        } else {
          mDeviceProcessor.deviceBonded(device);
        }
        deviceBondingStarted = false;
        break;
      case BluetoothDevice.BOND_NONE:
        debug("Bond unbound. Bonding started: " + deviceBondingStarted);
        if (deviceBondingStarted) {
          if (mSelectedDevice.isAuthEnabled()) {
            stopBleTimer();
            Utils.showMessageDialog(
                DiscoverBleDevice.this,
                getString(R.string.label_Pair_device),
                getString(R.string.label_Device_needs_to_be_reset_manually_try_again),
                "OK",
                "",
                this::disconnectAndForgetDevice,
                null,
                false);
          } else {
            askToEnterPairingMode(() -> mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice()));
          }
        } else if (deviceWillBeEncrypted) {
          if (mSelectedDevice != null) {
            // During a passkey change, losing the bond requests a fresh bond and reconnects the
            // device.
            deviceWillBeBonded = true;
            mBleController.connect(mSelectedDevice.getBluetoothDevice());
          }
        }

        deviceBondingStarted = false;
        break;
    }
  }

  /**
   * The displayed name comes from mSelectedDevice, not from the connected device.
   */
  @Override
  public void onConnected(BluetoothDevice device) {
    debug("BLE Connected: " + device.getAddress() + ", waiting for services..");
    showLoading(getString(R.string.label_Connected_to__s_via__s, "Bluetooth", mSelectedDevice.getName()));
  }

  /**
   * Order matters: ignored disconnects first, then a finished passkey change, then the per-flag
   * handling; an open dialog stops the generic handling of codes 133 and 0 further down.
   */
  @Override
  public void onDisconnected(int code) {
    debug(
        "BLE Disconnected ("
            + code
            + ").\nOTA: "
            + deviceWillBeOtaUpdated
            + ",\nRST: "
            + deviceWillBeReset
            + ",\nBND: "
            + deviceWillBeBonded
            + ",\nENC: "
            + deviceWillBeEncrypted
            + ",\nLOC: "
            + deviceWillBeLocated
            + ",\nBUZ: "
            + deviceBuzzerWillBeToggled
            + ",\nBCN: "
            + deviceBeaconWillBeToggled
            + ",\nDEV: "
            + ((mSelectedDevice != null) ? "NOT " : "")
            + "NULL,\nPRO: "
            + ((mDeviceProcessor == null) ? "" : "NOT ")
            + "NULL");

    // One counted ignore is consumed per disconnect.
    if (disconnectIgnores > 0) {
      --disconnectIgnores;
      debug("Ignoring this disconnect (" + disconnectIgnores + " remaining)");
      return;
    }

    // After a successful passkey change the device is reconnected 3000 ms later with all flags
    // cleared, so onDeviceProcessorFound reaches doYourMagic.
    if (deviceWillBeEncrypted
        && mSelectedDevice != null
        && deviceWasEncrypted) {
      Utils.logData("DEVICE WAS BEING ENCRYPTED AND SUCCEEDED! WAITING 3 SECONDS BEFORE RECONNECTING...");
      deviceList.postDelayed(
          () -> {
            alwaysClearYourVariables(false);
            connectToSelectedDevice();
          },
          3000);
      return;
    }

    if (!deviceWillBeOtaUpdated && !deviceWillBeEncrypted && !deviceWillBeBonded) {
      hideLoading();
    }

    // During an update the user presses the button again and the app reconnects when the device
    // reappears.
    if (deviceWillBeOtaUpdated) {
      askToPressDeviceButton(
          mSelectedDevice.getAddress(),
          (btDevice, scanRecord) -> mBleController.connect(btDevice));
    } else if (deviceWillBeLocated) {
      // Each disconnect while locating counts as a failed attempt; below
      // Constants.BLE_LOCATE_DEVICE_RETRY_LIMIT the locate restarts silently, at the limit the
      // user may retry with the count kept or give up.
      locateDeviceRetries++;
      debug("We are locating the device, retries are now " + locateDeviceRetries);
      if (locateDeviceRetries < Constants.BLE_LOCATE_DEVICE_RETRY_LIMIT) {
        locateSelectedDevice();
      } else {
        Utils.showMessageDialog(
            DiscoverBleDevice.this,
            getString(R.string.label_Locate_device),
            getString(R.string.label_Locate_device_failed),
            getString(R.string.button_Retry),
            getString(R.string.button_Cancel),
            this::locateSelectedDevice,
            this::disconnectAndForgetDevice,
            true);
        Utils.vibrate(getApplicationContext(), Constants.vibrator_size_M);
      }
    }

    if (Utils.isMessageDialogShowing()) {
      return;
    }

    // Status 133: a paired device without a requested bond is retried by button press only when no
    // update, locate or processor is active; an unpaired device, or a bond in progress, goes back
    // to pairing mode.
    if (code == 133 && mSelectedDevice != null) {
      if (mSelectedDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED
          && !deviceWillBeBonded) {
        // this device is paired, but connecting failed. Try again
        if (!deviceWillBeOtaUpdated && !deviceWillBeLocated && mDeviceProcessor == null) {
          askToPressDeviceButton(
              mSelectedDevice.getAddress(),
              (btDevice, scanRecord) -> {
                Utils.hideMessageDialog();
                mBleController.connect(btDevice);
              });
        }
      } else {
        askToEnterPairingMode(this::connectToSelectedDevice);
      }
      return;
    }
    // A disconnect with code 0 while bonding repeats pairing mode, then waits for the device
    // before connecting again.
    if (code == 0 && mSelectedDevice != null && deviceWillBeBonded) {
      askToEnterPairingMode(
          () -> {
            startBleScannerAndWaitForDevice(
                mSelectedDevice.getAddress(),
                getString(R.string.label_Press_device_button),
                (btDevice, scanRecord) -> connectToSelectedDevice());
          });
    }
  }

  /**
   * While a wait is pending and its dialog still shows, the scan restarts after 1000 ms for the
   * first five stops and the sixth hides the dialog and drops the listener; otherwise the overlay
   * is hidden unless an update is running.
   */
  @Override
  public void onScanStop() {
    debug("BLE SCAN STOPPED");
    scannerActive = false;

    if (mBleScanAndWaitForDeviceListener != null && Utils.isMessageDialogShowing()) {
      scanAndWaitForDeviceCounter++;
      if (scanAndWaitForDeviceCounter >= 6) {
        debug("Aborting scanAndWait..");
        Utils.hideMessageDialog();
        mBleScanAndWaitForDeviceListener = null;
      } else {
        deviceList.postDelayed(() -> mBleController.scanLeDevice(true), 1000);
      }
      return;
    }
    if (!deviceWillBeOtaUpdated) {
      hideLoading();
    }
  }

  /**
   * Each scan pass starts with no ignored addresses and queues the periodic restart 480 seconds
   * ahead.
   */
  @Override
  public void onScanStart() {
    ignoredDevices.clear();
    scannerActive = true;
    enqueueScannerRestart(60 * 8 /* 8 minutes */);
  }

  @Override
  public void onMtuChanged(int mtu) {}

  /**
   * BluetoothDevice.removeBond is not public API, so it is called by reflection; true means the
   * call did not throw, and any exception, such as the method being absent, gives false.
   */
  private boolean unBondDevice(BluetoothDevice device) {
    // removeBond is hidden, so it is called via reflection
    try {
      Method m = device.getClass().getMethod("removeBond", null);
      m.invoke(device, (Object[]) null);
      debug("UNPAIR COMPLETE!!!");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * These state events are not used by this screen.
   */
  @Override
  public void onNoServicesAvailable() {}

  @Override
  public void onBluetoothTurnedOff() {}

  @Override
  public void onBluetoothTurnedOn() {}

  @Override
  public void onBluetoothTurningOff() {}

  @Override
  public void onBluetoothTurningOn() {}

  @Override
  public void onServicesDiscovered() {}

  @Override
  public void onBleServiceInitialised() {}

  @Override
  public void onConnectTimeout(BluetoothDevice device) {}

  @Override
  public void onBluetoothEnableNotAllowed() {}

  /**
   * A failed scan start is only logged; nothing retries it.
   */
  @Override
  public void onScanStartFailed(String message) {
    debug("Scan start failed: " + message);
  }

  /**
   * Messages starting with "[BLE] " go only to the on-screen log, others also to Utils.logData.
   * Each line gets its own timestamp, and the scroll is posted so it runs after the new text is
   * laid out.
   */
  private void debug(String message) {

    if (!message.startsWith("[BLE] ")) {
      Utils.logData(message, 3);
    }

    runOnUiThread(
        () -> {
          String[] msgs = message.split("\\n");
          for (String ms : msgs)
            etDebug.append("[" + Utils.formatTime(System.currentTimeMillis()) + "] " + ms.trim() + "\n");
          svDebug.post(() -> svDebug.smoothScrollTo(0, etDebug.getBottom()));
        });
  }

  /**
   * One-shot callback for startBleScannerAndWaitForDevice, given the found device and its parsed
   * AD records.
   */
  private interface BleScanAndWaitForDeviceListener {
    void onDeviceFound(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> scanRecord);
  }

  /**
   * Result of askUserForNewPasskey: the passkey bytes in little-endian order with the typed
   * digits, or a cancel.
   */
  private interface OnNewPasskeyListener {
    void onPasskeyProvidedByUser(byte[] newPasskeyBytes, String newPasskeyDigits);

    void onPasskeyCancel();
  }
}
