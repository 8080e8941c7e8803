/*
 * Turns six line kinds into the phone's hardware state and its user's answers to what the app
 * shows. The handlers drive Robolectric's shadows of the package manager, fingerprint, keyguard,
 * biometric prompt, activity, dialog and WebView. Each handler reads the session's app, its
 * MainActivity controller or its WebView and reports through s.emit. The prompt, dialog, result
 * and permission handlers act on whatever the app showed or asked for last, so an earlier line
 * must have brought it up. When nothing waits, they print a "none" or ERROR line and return
 * without acting.
 */
package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone and its user, as lines of the start command:
 * <ul>
 * <li>{@code phone key=value ...}: the phone's state: fingerprint=none|hardware|enrolled (sensor, then one finger
 * enrolled), lock=secure|none (screen lock), grant=PERMISSION[,...], deny=PERMISSION[,...] (short names, e.g. CAMERA),
 * bluetooth=on|off, location=on|off (GPS and network providers);</li>
 * <li>{@code prompt [succeed|fail|cancel|error code text]}: the user at the biometric prompt (cancel presses its cancel
 * button); alone, prints the prompt's texts (PROMPT title | subtitle | description | cancel label);</li>
 * <li>{@code result ok|cancel [uri]}: the user leaves the screen the app started last for a result (printed as
 * STARTED; a PendingIntent started for a result too), with the uri as the result's data;</li>
 * <li>{@code permission grant|deny}: the user answers the app's last permission request (printed as ASKED);</li>
 * <li>{@code dialog [ok|cancel|back|type text|pick n]}: the user at the app's dialog; alone, prints its texts (DIALOG title |
 * message | ok | cancel, then PROMPT-TEXT or ITEM n text lines);</li>
 * <li>{@code chooser}: the page's file input is tapped (the WebView's file chooser); what the page gets is printed as CHOSEN.</li>
 * </ul>
 * All of Robolectric's shadows.
 */
final class Phone {

    private Phone() {
    }

    /**
     * Session.kinds keeps insertion order, so this order is the order in which the kinds appear in
     * the "known:" list of an unknown-kind error. A later put under the same word replaces the
     * handler.
     */
    static void kinds(Map<String, Session.LineKind> kinds) {
        kinds.put("phone", Phone::phone);
        kinds.put("prompt", Phone::prompt);
        kinds.put("result", Phone::result);
        kinds.put("permission", Phone::permission);
        kinds.put("dialog", Phone::dialog);
        kinds.put("chooser", Phone::chooser);
    }

    /**
     * Each whitespace-separated token must hold '='. The value is everything after the first '=',
     * so "lock=a=b" gives key lock and value "a=b". Tokens are applied left to right, so a later
     * token for the same key wins.
     */
    static void phone(Session s, String rest) {
        for (String kv : rest.trim().split("\\s+")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            switch (k) {
                case "fingerprint" -> {
                    // Any value other than "none" turns the feature and the sensor on. Only
                    // "enrolled" adds a finger, so "hardware" gives a sensor with zero fingers.
                    shadowOf(s.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, !v.equals("none"));
                    ShadowFingerprintManager fm = Shadow.extract(s.app.getSystemService(FingerprintManager.class));
                    fm.setIsHardwareDetected(!v.equals("none"));
                    fm.setDefaultFingerprints(v.equals("enrolled") ? 1 : 0);
                }
                case "lock" -> {
                    ShadowKeyguardManager km = Shadow.extract(s.app.getSystemService(KeyguardManager.class));
                    // Both the keyguard flag and the device flag follow the same value. Anything
                    // but "secure" means no screen lock.
                    km.setIsKeyguardSecure(v.equals("secure"));
                    km.setIsDeviceSecure(v.equals("secure"));
                }
                case "grant" -> shadowOf(s.app).grantPermissions(permissions(v));
                case "deny" -> shadowOf(s.app).denyPermissions(permissions(v));
                case "bluetooth" -> {
                    // Any value other than "on" turns the adapter off.
                    if (v.equals("on")) android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
                    else android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
                }
                case "location" -> {
                    org.robolectric.shadows.ShadowLocationManager lm = shadowOf(s.app.getSystemService(android.location.LocationManager.class));
                    // Both providers get the same state, so a page or app cannot see GPS on and
                    // network off.
                    lm.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, v.equals("on"));
                    lm.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, v.equals("on"));
                }
                // An unknown key is reported, and the loop goes on with the remaining tokens.
                default -> s.emit("ERROR unknown phone state: " + k);
            }
        }
    }

    /**
     * Prefixes only names without a dot and changes the split array in place. For example,
     * "CAMERA,com.x.READ" gives android.permission.CAMERA and com.x.READ unchanged.
     */
    private static String[] permissions(String names) {
        String[] p = names.split(",");
        for (int i = 0; i < p.length; i++) if (!p[i].contains(".")) p[i] = "android.permission." + p[i];
        return p;
    }

    static void prompt(Session s, String rest) {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // With no prompt showing, every action, including succeed, only prints this line.
        if (prompt == null) {
            s.emit("PROMPT none");
            return;
        }
        // The limit of 3 keeps the error text whole. "error 7 Too many tries" gives ["error", "7",
        // "Too many tries"], and an empty rest gives [""], which selects the printing case.
        String[] w = rest.trim().split("\\s+", 3);
        switch (w[0]) {
            case "" -> s.emit("PROMPT " + prompt.getTitle() + " | " + prompt.getSubtitle() + " | " + prompt.getDescription() + " | " + prompt.getNegativeButtonText());
            case "succeed" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            case "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce();
            // The code must be an integer and is required, while the text defaults to empty.
            case "error" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
            case "cancel" -> {
                // the prompt's cancel button: its listener runs on its executor and the prompt goes away
                Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                // These are the framework BiometricPrompt's private field names, read by
                // reflection because the shadow offers no way to press the negative button.
                Executor executor = ReflectionHelpers.getField(button, "executor");
                android.content.DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                // The shadow's current prompt is cleared before the listener runs, so a prompt the
                // listener shows again remains the current one.
                ShadowBiometricPrompt.reset();
                executor.execute(() -> listener.onClick(null, android.content.DialogInterface.BUTTON_NEGATIVE));
            }
            default -> s.emit("ERROR unknown prompt action: " + w[0]);
        }
    }

    static void permission(Session s, String rest) {
        // Only MainActivity's requests are seen here, not those of a screen opened with the screen
        // line.
        ShadowActivity activity = shadowOf(s.controller.get());
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        if (asked == null) {
            s.emit("ERROR no permission request waits");
            return;
        }
        // Clearing the shadow's last request means each request is answered once. A second
        // permission line without a new request gets the ERROR above.
        ReflectionHelpers.setField(activity, "lastRequestedPermission", null);
        s.emit("ASKED " + String.join(",", asked.requestedPermissions) + " request=" + asked.requestCode);
        // Any word other than "grant", including an empty one, denies.
        boolean grant = rest.trim().equals("grant");
        if (grant) shadowOf(s.app).grantPermissions(asked.requestedPermissions);
        else shadowOf(s.app).denyPermissions(asked.requestedPermissions);
        // One result per requested permission, all the same. The app cannot receive a mixed answer
        // from one line.
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // as the system answers: the permission screen's result, which also closes the activity's pending request
        activity.internalCallDispatchActivityResult(ReflectionHelpers.getStaticField(android.app.Activity.class, "REQUEST_PERMISSIONS_WHO_PREFIX"), asked.requestCode,
            android.app.Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static void dialog(Session s, String rest) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it shows, so a dismissed dialog prints DIALOG none.
        if (dialog == null || !dialog.isShowing()) {
            s.emit("DIALOG none");
            return;
        }
        // The limit of 2 keeps spaces in typed text, so "type my home net" types "my home net".
        String[] w = rest.trim().split("\\s+", 2);
        switch (w[0]) {
            case "" -> {
                s.emit("DIALOG " + text(dialog, "title") + " | " + text(dialog, "message") + " | " + text(dialog, "btn_ok") + " | " + text(dialog, "btn_cancel"));
                // Views are looked up by resource name in the dialog context's package. For
                // example, a plain text dialog has no prompt_text, so no PROMPT-TEXT line is
                // printed.
                android.widget.EditText prompt = dialog.findViewById(id(dialog, "prompt_text"));
                if (prompt != null) s.emit("PROMPT-TEXT " + prompt.getText());
                androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(id(dialog, "list"));
                // Only rows the RecyclerView currently has as child views are listed, and n is the
                // child index, not the adapter position. Each row must hold a wifiName TextView.
                for (int i = 0; list != null && i < list.getChildCount(); i++)
                    s.emit("ITEM " + i + " " + ((android.widget.TextView) list.getChildAt(i).findViewById(id(dialog, "wifiName"))).getText());
            }
            case "ok" -> dialog.findViewById(id(dialog, "btn_ok")).performClick();
            case "cancel" -> dialog.findViewById(id(dialog, "btn_cancel")).performClick();
            case "back" -> dialog.onBackPressed();
            case "type" -> ((android.widget.EditText) dialog.findViewById(id(dialog, "prompt_text"))).setText(w.length > 1 ? w[1] : "");
            // n uses the same child index as the ITEM lines, so pick 2 taps the row printed as
            // ITEM 2.
            case "pick" -> ((androidx.recyclerview.widget.RecyclerView) dialog.findViewById(id(dialog, "list"))).getChildAt(Integer.parseInt(w[1])).performClick();
            default -> s.emit("ERROR unknown dialog action: " + w[0]);
        }
    }

    /**
     * getIdentifier returns 0 when the package has no id of that name.
     */
    private static int id(android.app.Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    private static String text(android.app.Dialog dialog, String name) {
        android.view.View v = dialog.findViewById(id(dialog, name));
        // A missing view, a view that is not a TextView, or one that is INVISIBLE or GONE all
        // print "-". The DIALOG line therefore keeps its four fields.
        return v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE ? ((android.widget.TextView) v).getText().toString() : "-";
    }

    static void chooser(Session s, String rest) {
        // Calls the app's WebChromeClient directly, as the WebView does when a file input is
        // tapped. The app must have set a client, and the client's boolean answer is not used.
        android.webkit.WebChromeClient client = shadowOf(s.webView).getWebChromeClient();
        // The callback prints whatever the client finally hands back, including "null" when it
        // answers with null.
        client.onShowFileChooser(s.webView, uris -> s.emit("CHOSEN " + (uris == null ? "null" : java.util.Arrays.toString(uris))),
                new android.webkit.WebChromeClient.FileChooserParams() {
                    // These parameters describe a plain single-file input that accepts any type
                    // and does not ask for capture.
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"*/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
                });
    }

    static void result(Session s, String rest) {
        String[] w = rest.trim().split("\\s+", 2);
        ShadowActivity activity = shadowOf(s.controller.get());
        // Taking the next activity started for a result removes it from the shadow's queue, so
        // each one is answered once.
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        ShadowActivity.IntentSenderRequest sent = activity.getLastIntentSenderRequest();
        // An activity started for a result takes precedence. A PendingIntent request is answered
        // only when no such activity waits.
        if (started == null && sent != null) {
            // a PendingIntent started for a result (Play services' resolution screens)
            ReflectionHelpers.setField(activity, "lastIntentSenderRequest", null);
            // The cast assumes Robolectric's own IntentSender, whose PendingIntent keeps the
            // intent it was made with for printing.
            s.emit("STARTED " + Session.describe(shadowOf(((org.robolectric.fakes.RoboIntentSender) sent.intentSender).getPendingIntent()).getSavedIntent())
                + " request=" + sent.requestCode);
            // onActivityResult is protected on Activity, so it is called by reflection with the
            // sender's request code.
            ReflectionHelpers.callInstanceMethod(android.app.Activity.class, s.controller.get(), "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, sent.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, w[0].equals("ok") ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED),
                ReflectionHelpers.ClassParameter.from(Intent.class, w.length > 1 ? new Intent().setData(Uri.parse(w[1])) : null));
            return;
        }
        if (started == null) {
            s.emit("ERROR no screen waits for a result");
            return;
        }
        s.emit("STARTED " + Session.describe(started.intent) + " request=" + started.requestCode);
        // Without a uri the result carries no data intent.
        Intent data = w.length > 1 ? new Intent().setData(Uri.parse(w[1])) : null;
        // The shadow matches started.intent to its request code and calls MainActivity's
        // onActivityResult with it.
        activity.receiveResult(started.intent, w[0].equals("ok") ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, data);
    }
}
