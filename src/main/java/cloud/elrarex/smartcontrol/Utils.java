/*
 * Static helpers for an Android app: bottom-anchored dialogs, cached device images, broadcasts to
 * the main screen and to home-screen widgets, debug logging, background asset copying and zip
 * extraction, vibration, and parsing of BLE advertisement flags. The three dialog builders share
 * one static Dialog, so opening any of them first dismisses whichever one is on screen. The list
 * selector hands its result back through two static fields, which its OK button sets before
 * okTapped runs. Several helpers log through logData, which drops everything unless the app is
 * debuggable or a beta build and then filters by caller location. Asset copying and unzipping run
 * on the caller's ExecutorService and report completion through an optional Runnable.
 */
package cloud.elrarex.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.applibrary.helpers.AppLoggerInterface;
import cloud.elrarex.applibrary.helpers.LogDetails;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.SingleItemSelectorListAdapter;
import cloud.elrarex.smartcontrol.shelly.ShellyApplication;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Holds only static state and methods, so the dialog and list-selection fields below are shared by
 * every caller in the process.
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted", "unchecked"})
public class Utils extends cloud.elrarex.applibrary.helpers.Utils {

    // Non-final, so any code can reassign these service addresses at runtime, and readers see
    // whatever was last assigned.
    public static String oauthUrl = "https://api.smarthome.example";
    public static String baseUrl = "https://home.smarthome.example";

    // The empty cancel title hides Cancel. Passing cancelable true lets back or an outside tap
    // close the dialog, and no callback runs then because cancelTapped is null.
    public static void showOkOnlyDialog(Activity parent, String title, String msg,
                                        Runnable okTapped) {
        showMessageDialog(parent, title, msg, "OK", "", okTapped, null, true);
    }

    // Same dialog but not cancelable, so only its two buttons can close it.
    public static void showMessageDialog(Activity parent, String title, String msg,
                                         String okTitle, String cancelTitle, Runnable okTapped,
                                         Runnable cancelTapped) {
        showMessageDialog(parent, title, msg, okTitle, cancelTitle, okTapped, cancelTapped, false);
    }

    // The one dialog shared by the message, prompt and list-selector builders. Each builder
    // replaces it, and the button handlers dismiss whatever it holds at the moment they fire.
    private static Dialog customDialog;

    // True for any of the three dialog kinds, not just message dialogs, since all of them live in
    // customDialog.
    public static boolean isMessageDialogShowing() {
        return customDialog != null && customDialog.isShowing();
    }

    public static void showMessageDialog(Activity parent, String title, String msg,
                                         String okTitle, String cancelTitle, Runnable okTapped,
                                         Runnable cancelTapped, boolean cancelable) {
        try {
            // Showing a dialog on a destroyed activity fails at show time, so the method returns
            // silently instead.
            if (parent.isDestroyed())
                return;

            if (customDialog != null && customDialog.isShowing())
                customDialog.dismiss();

            // Long messages are shortened for the log: a 150-character message logs its first 97
            // characters plus three dots, 100 in all. Shorter ones are logged whole.
            logData(("!!!Showing dialog \"" + title + "\", \"")
                    + (msg.length() > 100 ? (msg.substring(0, 97) + "...") : msg) + "\"", 3);
            customDialog = new Dialog(parent, R.style.MyDialogStyle);
            customDialog.setContentView(R.layout.custom_alert_dialog);
            // A message beginning with html: has that 5-character prefix removed and the rest
            // rendered as HTML. Any other message is shown as plain text.
            customDialog.setCanceledOnTouchOutside(false);
            ((TextView) customDialog.findViewById(R.id.title))
                    .setText(title);

            ((TextView) customDialog.findViewById(R.id.message))
                    .setText(msg.startsWith("html:") ? Html.fromHtml(msg.substring(5),
                            Html.FROM_HTML_MODE_LEGACY) : msg);

            ((TextView) customDialog.findViewById(R.id.btn_ok))
                    .setText(okTitle);

            // The handler dismisses before running okTapped. A callback that opens another dialog
            // into customDialog therefore keeps that new dialog on screen.
            customDialog.findViewById(R.id.btn_ok).setOnClickListener((v) -> {
                logData("!!!dialog OK clicked");
                customDialog.dismiss();
                if (okTapped != null)
                    okTapped.run();
            });

            ((TextView) customDialog.findViewById(R.id.btn_cancel))
                    .setText(cancelTitle);

            // An empty cancelTitle hides Cancel entirely, which showOkOnlyDialog relies on.
            customDialog.findViewById(R.id.btn_cancel).setVisibility(cancelTitle.isEmpty() ? View.GONE : View.VISIBLE);

            customDialog.findViewById(R.id.btn_cancel).setOnClickListener((v) -> {
                logData("!!!dialog CANCEL clicked");
                customDialog.dismiss();
                if (cancelTapped != null)
                    cancelTapped.run();
            });
            customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // cancelable governs back presses and outside taps together. dismiss() from the
            // buttons never fires the cancel listener, so cancelTapped runs once whichever way the
            // user cancels.
            customDialog.setCancelable(cancelable);
            customDialog.setCanceledOnTouchOutside(cancelable);
            // Without a cancelTapped there is nothing to notify, so back or an outside tap just
            // closes the dialog.
            if (cancelable && cancelTapped != null)
                customDialog.setOnCancelListener(v -> cancelTapped.run());

            customDialog.show();
        } catch (Exception e) {
            logData("!!!Failed to show dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Callback for showPromptDialog, given the entered text with surrounding whitespace trimmed.
    public interface PromptDialogTextEntered {
        void onTextEntered(String text);
    }

    // Unlike showMessageDialog, this does not check whether parent is destroyed and catches
    // nothing, so exceptions reach the caller. Button labels come from the app's string resources.
    public static void showPromptDialog(Activity parent, String title, String msg,
                                        int inputType,
                                        boolean isCancelable,
                                        Runnable cancelTapped, PromptDialogTextEntered textEntered) {
        if (customDialog != null && customDialog.isShowing())
            customDialog.dismiss();

        logData("!!!Showing prompt " + title + ", "
                + (msg.length() > 100 ? (msg.substring(0, 97) + "...") : msg), 3);
        customDialog = new Dialog(parent, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_prompt_dialog);
        customDialog.setCanceledOnTouchOutside(false);
        ((TextView) customDialog.findViewById(R.id.title))
                .setText(title);

        ((TextView) customDialog.findViewById(R.id.message))
                .setText(msg.startsWith("html:") ? Html.fromHtml(msg.substring(5),
                        Html.FROM_HTML_MODE_LEGACY) : msg);

        ((TextView) customDialog.findViewById(R.id.btn_ok))
                .setText(parent.getString(R.string.button_OK));
        EditText promptText = customDialog.findViewById(R.id.prompt_text);
        // inputType takes InputType flags, for example a password or number keyboard.
        promptText.setInputType(inputType);

        customDialog.findViewById(R.id.btn_ok).setOnClickListener((v) -> {
            // textEntered is called without a null check, so it must be supplied. It gets the
            // trimmed text, so a blank entry arrives as an empty string.
            customDialog.dismiss();
            textEntered.onTextEntered(promptText.getText().toString().trim());
        });

        ((TextView) customDialog.findViewById(R.id.btn_cancel))
                .setText(parent.getString(R.string.button_Cancel));

        customDialog.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);

        customDialog.findViewById(R.id.btn_cancel).setOnClickListener((v) -> {
            customDialog.dismiss();
            if (cancelTapped != null)
                cancelTapped.run();
        });
        customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        customDialog.setCancelable(isCancelable);
        customDialog.setCanceledOnTouchOutside(isCancelable);
        if (isCancelable && cancelTapped != null)
            customDialog.setOnCancelListener(v -> cancelTapped.run());

        customDialog.show();

        // Deferred by 250 ms so the field is part of the shown window before focus and the soft
        // keyboard are requested.
        promptText.postDelayed(() -> {
            promptText.requestFocus();
            InputMethodManager mInputMethodManager = (InputMethodManager) parent.getSystemService(
                    Activity.INPUT_METHOD_SERVICE
            );
            mInputMethodManager.showSoftInput(promptText, 0);
        }, 250);
    }

    // Convenience form with no per-tap listener; back or an outside tap closes it.
    public static void showDialogWithASingleListItemSelector(Activity parent, String title,
                                                             String msg, String[] listValues,
                                                             int selectedItemIndex,
                                                             int whichIcon,
                                                             String okTitle, String cancelTitle,
                                                             Runnable okTapped,
                                                             Runnable cancelTapped) {
        showDialogWithASingleListItemSelector(parent, title, msg, listValues, selectedItemIndex, whichIcon, okTitle, cancelTitle, okTapped, cancelTapped, null, true);
    }

    // Returns the dialog, which also stays in customDialog, so callers can close it themselves.
    // onItemTapped may be null and is handed straight to the adapter.
    public static Dialog showDialogWithASingleListItemSelector(Activity parent, String title,
                                                               String msg, String[] listValues,
                                                               int selectedItemIndex,
                                                               int whichIcon,
                                                               String okTitle, String cancelTitle,
                                                               Runnable okTapped,
                                                               Runnable cancelTapped,
                                                               SingleItemSelectorListAdapter.OnSingleListItemSelected onItemTapped,
                                                               boolean hideOnTap) {
        if (customDialog != null && customDialog.isShowing())
            customDialog.dismiss();
        customDialog = new Dialog(parent, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_single_list_item_selector_dialog);
        SingleItemSelectorListAdapter adapter = new SingleItemSelectorListAdapter(parent, listValues);
        adapter.setItemIcon(whichIcon);
        // Only a non-negative index is passed to the adapter as the preselected row.
        if (selectedItemIndex >= 0)
            adapter.setSelectedItem(selectedItemIndex);

        adapter.setOnSingleListItemSelected(onItemTapped);
        ((RecyclerView) customDialog.findViewById(R.id.list)).setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) customDialog.findViewById(R.id.list)).getLayoutManager();
        // Scrolls so the preselected row is visible. This needs the layout manager set by the
        // layout resource, hence the null check.
        if (layoutManager != null)
            layoutManager.scrollToPosition(selectedItemIndex);
        ((TextView) customDialog.findViewById(R.id.title))
                .setText(title);

        ((TextView) customDialog.findViewById(R.id.message))
                .setText(msg);

        ((TextView) customDialog.findViewById(R.id.btn_ok))
                .setText(okTitle);

        // The shared result is cleared before showing, so a caller reading it after Cancel sees an
        // empty string and -1 rather than an earlier choice.
        setSingleListSelectedItem("");
        setSingleListSelectedItemIndex(-1);
        customDialog.findViewById(R.id.btn_ok).setOnClickListener((v) -> {
            customDialog.dismiss();
            // Results are stored before okTapped runs, which reads them through the getters.
            // Choosing index 1 of {"Off","On"} stores "On" and 1, while a negative selection
            // stores an empty string and that index.
            setSingleListSelectedItem(adapter.getSelectedItem() >= 0 ? listValues[adapter.getSelectedItem()] : "");
            setSingleListSelectedItemIndex(adapter.getSelectedItem());
            if (okTapped != null)
                okTapped.run();
        });

        ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelTitle);

        customDialog.findViewById(R.id.btn_cancel).setOnClickListener((v) -> {
            customDialog.dismiss();
            if (cancelTapped != null)
                cancelTapped.run();
        });
        customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // hideOnTap controls back presses, outside taps and the cancel listener together. When it
        // is false, only the buttons close the dialog.
        customDialog.setCanceledOnTouchOutside(hideOnTap);
        customDialog.setCancelable(hideOnTap);
        customDialog.setOnCancelListener(hideOnTap ? v -> {
            if (cancelTapped != null)
                cancelTapped.run();
        } : null);      singleListSelectedItem = "";
        customDialog.show();
        return customDialog;
    }

    // Text of the last item confirmed with OK in the list selector; empty when none was confirmed.
    private static String singleListSelectedItem = "";

    public static String getSingleListSelectedItem() {
        return singleListSelectedItem;
    }

    public static void setSingleListSelectedItem(String selectedItem) {
        Utils.singleListSelectedItem = selectedItem;
    }

    // Index of that item, -1 when none; it is set together with singleListSelectedItem.
    private static int singleListSelectedItemIndex = -1;

    public static int getSingleListSelectedItemIndex() {
        return singleListSelectedItemIndex;
    }

    public static void setSingleListSelectedItemIndex(int singleListSelectedItemIndex) {
        Utils.singleListSelectedItemIndex = singleListSelectedItemIndex;
    }

    // Does nothing when no dialog is showing. An exception from dismiss is ignored.
    public static void hideMessageDialog() {
        if (customDialog != null && customDialog.isShowing()) {
            logData("!!!Dismissing dialog", 3);
            try {
                customDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
    }

    // Builds the three token fields from per-user preferences. If a put throws, the keys added
    // before it stay and the object is still returned.
    public static JSONObject getWearableTokenPayload(Context c) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("authToken", PerUserPreferences.getString("authToken"))
                    .put("tokenUser", PerUserPreferences.getString("tokenUser"))
                    .put("userApiUrl", PerUserPreferences.getString("userApiUrl"));
        } catch (Exception ignored) {

        }
        return postData;
    }

    // Returns the device image scaled to width by height, using a JPEG cache in internal storage
    // keyed by the stripped image name, crop mode and size. For example, base name lamp, square,
    // 120 by 120 gives lamp_cropped_120_120.jpg, and the non-square form gives
    // lamp_notcropped_120_120.jpg.
    public static Bitmap getDeviceItemImage(Context c, RoomAndDeviceItem deviceItem, boolean square, int width, int height) {
        File f = new File(MainActivityViewModel.internalStorageDirectory,
                stripFileExtension(deviceItem.getImage()) + "_" + (square ? "" : "not") + "cropped_" + width + "_" + height + ".jpg");
        // A non-empty cached file is decoded and returned without reading the source image.
        if (f.exists() && f.isFile() && f.length() > 0) {
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        logData("FILE SHOULD BE SEARCHED FOR AT " + f.getAbsolutePath());

        Bitmap bm = findDeviceItemImage(c, deviceItem);
        if (bm == null)
            return null;

        // Images larger than the box in either dimension are cropped to square when asked and then
        // resized. Smaller ones are only cropped when square is set, and otherwise kept as they
        // are.
        if (bm.getWidth() > width || bm.getHeight() > height) {
            if(square)
                bm = getCroppedBitmap(bm);
            bm = doResizeBitmap(bm, width, height);
        } else if (square) {
            bm = getCroppedBitmap(bm);
        }

        // If the cache folder can't be created, the bitmap is still returned but not cached, so
        // the next call repeats the decode and scaling.
        if (!Objects.requireNonNull(f.getParentFile()).exists()) {
            if (!f.getParentFile().mkdirs()) {
                return bm;
            }
        }

        // Stored as JPEG at quality 72. The returned bitmap is the in-memory one, not the
        // recompressed file.
        bitmapToFile(bm, f, Bitmap.CompressFormat.JPEG, 72);
        return bm;
    }

    // Looks for the raw file directly in the app's files directory, then in a subfolder of it. An
    // empty image name, a missing or empty file, or any exception gives null.
    public static Bitmap findDeviceItemImage(Context c, RoomAndDeviceItem deviceItem) {
        if (!deviceItem.getImage().isEmpty()) {
            try {
                File f = new File(c.getFilesDir().getCanonicalPath(), deviceItem.getImage());
                if (f.exists() && f.isFile() && f.length() > 0) {
                    return BitmapFactory.decodeFile(f.getAbsolutePath());
                }

                f = new File(c.getFilesDir().getCanonicalPath(), "shelly_files/" + deviceItem.getImage());
                if (f.exists() && f.isFile() && f.length() > 0) {
                    return BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            } catch (Exception ignored) {

            }
        }
        return null;
    }

    // Sends an implicit broadcast with action cmd and the command in the extra type, so only
    // receivers registered for that action get it.
    public static void sendCommandToMainActivity(Context c, String command) {
        Intent intent = new Intent("cmd");
        intent.putExtra("type", command);
        logData("Sending " + command + " to MainActivity");
        c.sendBroadcast(intent);
    }

    public static void sendCommandToMainActivity(Context c, String command, Map<String, String> extras) {
        // This form names MainActivity as the target component but still goes out through
        // sendBroadcast with action cmd.
        Intent intent = new Intent(c, MainActivity.class);
        intent.setAction("cmd");
        intent.putExtra("type", command);

        // Every entry of extras is copied as a string extra, so extras must not be null. A key
        // named type replaces the command.
        Iterator<String> keys = extras.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            intent.putExtra(key, extras.get(key));
        }
        // One entry logs "1 more extra"; two entries log "2 more extras".
        logData("Sending " + command + " to MainActivity with " + extras.size() + " more extra" + (extras.size() == 1 ? "" : "s"));
        c.sendBroadcast(intent);
    }

    // The phone's name as the notification registration sends it, e.g. "Google Pixel 8".
    public static String getDeviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    // A WPA key is 8-63 printable ASCII characters or 64 hex digits; a WEP key 5/13 characters or 10/26 hex digits.
    public static boolean validateWiFiPassword(String password, boolean wpa) {
        if (password == null) return false;
        // The range 0x20 to 0x7E is space through tilde. A 64-digit hex key passes only through
        // the hex branch, since the printable branch stops at 63, so a 64-character non-hex key
        // fails.
        if (wpa) return password.matches("[\\x20-\\x7E]{8,63}|[0-9a-fA-F]{64}");
        // WEP lengths are exact: a 6-character key fails, while 10 hex digits pass.
        return password.matches("[\\x20-\\x7E]{5}|[\\x20-\\x7E]{13}|[0-9a-fA-F]{10}|[0-9a-fA-F]{26}");
    }

    public static void logIntentExtras(Intent intent, String tag) {
        // Each extra is logged with its key and value, passing depth 3 to logData. Nothing happens
        // for a null intent or one without extras.
        if (intent == null || intent.getExtras() == null) return;
        for (String key : intent.getExtras().keySet()) {
            logData(tag + " intent[" + key + "] = " + intent.getExtras().get(key), 3);
        }
    }

    /**
     * Shows the view with the given animation; bringToFront puts it over its siblings.
     */
    public static void showElementWithAnimation(Activity activity, View view, int animationRes, boolean bringToFront) {
        view.setVisibility(View.VISIBLE);
        if (bringToFront) view.bringToFront();
        view.startAnimation(AnimationUtils.loadAnimation(activity, animationRes));
    }

    public static void hideElementWithAnimation(Activity activity, View view, int animationRes) {
        view.startAnimation(AnimationUtils.loadAnimation(activity, animationRes));
        view.setVisibility(View.GONE);
    }

    public static int[] getWidgetIDs(Context c) {
        // The provider is named by a class string inside this app. The result is an empty array
        // when no widget of it is placed.
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, "cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider"));
    }

    public static int getWidgetCount(Context c) {
        return getWidgetIDs(c).length;
    }

    /**
     * The first widget showing this single device (group widgets are not matched); 0 when none does.
     */
    public static int widgetIdForDevice(Context c, String deviceId) {
        for (int widgetId : getWidgetIDs(c)) {
            // A widget matches only when its WIDGET_<id>_TYPE preference is not group and its
            // WIDGET_<id> preference equals deviceId. For widget 17 the keys are WIDGET_17_TYPE
            // and WIDGET_17.
            if (!Preferences.getString(c, "WIDGET_" + widgetId + "_TYPE").equals("group")
                    && Preferences.getString(c, "WIDGET_" + widgetId).equals(deviceId)) {
                return widgetId;
            }
        }
        return 0;
    }

    public static void updateWidgets(Context c) {
        int[] widgetIds = getWidgetIDs(c);
        // No broadcast is sent when no widgets exist.
        if (widgetIds.length == 0) return;
        Intent intent = new Intent().setClassName(c, "cloud.elrarex.smartcontrol.widgets.ShellyWidgetProvider");
        // The provider receives this custom action with the ID array under the standard widget-IDs
        // extra.
        intent.setAction("cloud.elrarex.action.FORCE_UPDATE_WIDGETS");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        c.sendBroadcast(intent);
    }

    public static boolean isGoogle() {
        // Each check compares the build flavor name fixed at build time; any other flavor makes
        // both false.
        return BuildConfig.FLAVOR.equals("google");
    }

    public static boolean isHuawei() {
        return BuildConfig.FLAVOR.equals("huawei");
    }

    // Writes at error level under one tag, prefixed with the caller location that LogDetails
    // returns for numberOfCallsUp.
    public static void logWithCaller(String t, int numberOfCallsUp) {
        String loc = new LogDetails().getDetails(numberOfCallsUp);

        // A !!! prefix bypasses the location filter and is stripped, so "!!!Dismissing dialog"
        // logs as "Dismissing dialog".
        if (t.startsWith("!!!")) {
            Log.e("ShellyCloud", "(" + loc + ") -> " + t.substring(3));
            return;
        }

        // An empty filter list logs every message.
        if (onlyLogThese.length == 0) {
            Log.e("ShellyCloud", "(" + loc + ") -> " + t);
            return;
        }

        for (String s : onlyLogThese) {
            // Prefix match on the location: a location starting with MainActivity passes, while
            // one starting with Utils is dropped unless its message began with !!!.
            if (loc.startsWith(s)) {
                Log.e("ShellyCloud", "(" + loc + ") -> " + t);
                return;
            }
        }
    }

    // Only callers whose location starts with one of these are logged (messages starting with "!!!" always are)
    private static final String[] onlyLogThese = new String[]{
            "Ble",
            "DeviceDataTranslator",
            "MainActivity"
    };

    // Formats in the device's default time zone as hours, minutes, seconds and milliseconds.
    // Locale.US keeps the digits ASCII.
    public static String formatTime(long ms) {
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date(ms));
    }

    public static void logData(String t) {
        // Builds that are neither debuggable nor beta drop every message here, before any caller
        // lookup.
        if (!ShellyApplication.isDebuggable && BuildConfig.BETA_BUILD <= 0)
            return;

        // Default depth for callers that use the one-argument form.
        int numberOfCallsUp = 2;
        logWithCaller(t, numberOfCallsUp);
    }

    public static void logData(String t, int numberOfCallsUp) {
        if (!ShellyApplication.isDebuggable && BuildConfig.BETA_BUILD <= 0)
            return;

        logWithCaller(t, numberOfCallsUp);
    }

    // Adapts the library's logger interface to these logData methods, so library messages pass
    // through the same build gate and location filter.
    public static class MainLogger implements AppLoggerInterface {
        @Override
        public void logData(String message) {
            Utils.logData(message);
        }

        @Override
        public void logData(String message, int numberOfCallsUp) {
            Utils.logData(message, numberOfCallsUp);
        }
    }

    public static void copyAsset(Context c, String name, File toFolder, ExecutorService executor, Runnable done) {
        // Runs on the executor. done runs on that same thread after copying ends, including when
        // the copy failed, since copyAssetImp swallows errors.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                copyAssetImp(c, name, toFolder);
                if (done != null)
                    done.run();
            }
        });
    }

    private static void copyAssetImp(Context c, String assetName, File destinationFile) {
        try {
            AssetManager assetManager = c.getAssets();
            // list returns the children of an asset folder and an empty array for a plain file,
            // which decides between recursing and copying.
            String[] assetList = assetManager.list(assetName);
            if (assetList != null && assetList.length > 0) {
                // A folder that can't be created throws, and that call's catch abandons only its
                // own subtree. Sibling entries continue in their own calls.
                if (!destinationFile.exists()) {
                    if (!destinationFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + destinationFile.getAbsolutePath());
                    }
                }
                for (String f : assetList) {
                    copyAssetImp(c, assetName + "/" + f, new File(destinationFile, f));
                }
            } else {
                // Existing files are never overwritten, so repeat runs copy only what is missing.
                if (destinationFile.exists())
                    return;

                try (InputStream in = assetManager.open(assetName);
                     OutputStream out = new FileOutputStream(destinationFile)) {

                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks; try-with-resources closes both streams even on
                    // failure.
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                }
            }

        } catch (Exception ignored) {

        }
    }

    public static void unzip(ExecutorService executor, String zipFile, String destination, Runnable done) {
        // done runs after extraction whether or not it succeeded, as unzipImp swallows errors.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                unzipImp(zipFile, destination);
                if (done != null)
                    done.run();
            }
        });
    }

    private static void unzipImp(String zipFile, String destination) {
        try {
            File destDir = new File(destination);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(zipFile), 32768);
                 ZipInputStream zipIn = new ZipInputStream(fis)) {

                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zipIn.getNextEntry()) != null) {
                    // Entries whose resolved path falls outside destDir are skipped. For example,
                    // ../x under /data/out resolves to /data/x and is passed over.
                    if (!isInsideDirectory(destDir, new File(destDir, entry.getName()))) {
                        zipIn.closeEntry();
                        continue;
                    }
                    if (entry.isDirectory()) {
                        File dir = new File(destination, entry.getName());
                        if (!dir.isDirectory()) {
                            dir.mkdirs();
                        }
                    } else {
                        File file = new File(destination, entry.getName());
                        // Existing files are kept, and the next getNextEntry moves past the unread
                        // entry data.
                        if (file.exists())
                            continue;

                        // An entry that can't be written is skipped, the rest are still extracted
                        try (FileOutputStream fos = new FileOutputStream(file);
                             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                            int read;
                            while ((read = zipIn.read(buffer)) != -1) {
                                bos.write(buffer, 0, read);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                    zipIn.closeEntry();
                }
            }
        } catch (Exception ignored) {

        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: with base /data/out, the
        // path /data/outside does not start with /data/out/ and is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    public static void vibrate(Context c, long[] pattern) {
        android.os.Vibrator vibrator = (android.os.Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // The pattern alternates off and on durations, starting with an off delay, and -1 means
        // play it once. VibrationEffect is used from API 26, and the older call before that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    public static void stopVibrator(Context c) {
        android.os.Vibrator vibrator = (android.os.Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    }

    /**
     * The device flags of a BLE manufacturer record (company id, then tag 0x01 with the flags as a
     * little-endian 16-bit value), read with the bits BleUtils uses.
     */
    public static JSONObject parseBleMfdFlags(byte[] mfd) {
        JSONObject flags = new JSONObject();
        // Indexes 0 and 1 hold the company id, so the scan starts at 2. It needs two bytes after
        // the tag, so a null array or one shorter than 5 bytes gives an empty object.
        for (int a = 2; mfd != null && a + 2 < mfd.length; a++) {
            // The first byte equal to 0x01 at or after index 2 is taken as the tag, wherever it
            // sits.
            if (mfd[a] == 0x01) {
                short deviceFlags = com.weldalia.rpcgatt.BleUtils.bytesToShort(mfd, a + 1, a + 2);
                try {
                    // Bits 0x0001, 0x0002, 0x0008 and 0x0010 map to the four keys. Bytes 0x11 0x11
                    // give 0x1111, so discoverable and inPairingMode are true and the other two
                    // false.
                    flags.put("discoverable", (deviceFlags & 0x0001) > 0).put("authEnabled", (deviceFlags & 0x0002) > 0)
                            .put("buzzerEnabled", (deviceFlags & 0x0008) > 0).put("inPairingMode", (deviceFlags & 0x0010) > 0);
                } catch (Exception ignored) {
                }
                // Only the first tag found is read.
                break;
            }
        }
        return flags;
    }

    public static int calculatePercentage(int part, int total) {
        // Integer division truncates: 1 of 3 gives 33 and 2 of 3 gives 66. A total of zero or less
        // gives 0 instead of dividing.
        return total > 0 ? part * 100 / total : 0;
    }

    public static String byteArrayToHex(byte[] bytes) {
        // Delegates to the BLE library's hex formatter.
        return com.weldalia.rpcgatt.BleUtils.byteArrayToHex(bytes);
    }
}
