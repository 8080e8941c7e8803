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
 * enrolled), lock=secure|none (screen lock), grant=PERMISSION[,...], deny=PERMISSION[,...] (short names, e.g. CAMERA);</li>
 * <li>{@code prompt [succeed|fail|cancel|error code text]}: the user at the biometric prompt (cancel presses its cancel
 * button); alone, prints the prompt's texts (PROMPT title | subtitle | description | cancel label);</li>
 * <li>{@code result ok|cancel [uri]}: the user leaves the screen the app started last for a result (printed as
 * STARTED), with the uri as the result's data;</li>
 * <li>{@code permission grant|deny}: the user answers the app's last permission request (printed as ASKED).</li>
 * </ul>
 * All of Robolectric's shadows.
 */
final class Phone {

    private Phone() {
    }

    static void kinds(Map<String, Session.LineKind> kinds) {
        kinds.put("phone", Phone::phone);
        kinds.put("prompt", Phone::prompt);
        kinds.put("result", Phone::result);
        kinds.put("permission", Phone::permission);
    }

    static void phone(Session s, String rest) {
        for (String kv : rest.trim().split("\\s+")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            switch (k) {
                case "fingerprint" -> {
                    shadowOf(s.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, !v.equals("none"));
                    ShadowFingerprintManager fm = Shadow.extract(s.app.getSystemService(FingerprintManager.class));
                    fm.setIsHardwareDetected(!v.equals("none"));
                    fm.setDefaultFingerprints(v.equals("enrolled") ? 1 : 0);
                }
                case "lock" -> {
                    ShadowKeyguardManager km = Shadow.extract(s.app.getSystemService(KeyguardManager.class));
                    km.setIsKeyguardSecure(v.equals("secure"));
                    km.setIsDeviceSecure(v.equals("secure"));
                }
                case "grant" -> shadowOf(s.app).grantPermissions(permissions(v));
                case "deny" -> shadowOf(s.app).denyPermissions(permissions(v));
                default -> s.emit("ERROR unknown phone state: " + k);
            }
        }
    }

    private static String[] permissions(String names) {
        String[] p = names.split(",");
        for (int i = 0; i < p.length; i++) if (!p[i].contains(".")) p[i] = "android.permission." + p[i];
        return p;
    }

    static void prompt(Session s, String rest) {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt == null) {
            s.emit("PROMPT none");
            return;
        }
        String[] w = rest.trim().split("\\s+", 3);
        switch (w[0]) {
            case "" -> s.emit("PROMPT " + prompt.getTitle() + " | " + prompt.getSubtitle() + " | " + prompt.getDescription() + " | " + prompt.getNegativeButtonText());
            case "succeed" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            case "fail" -> ShadowBiometricPrompt.failCurrentSessionOnce();
            case "error" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
            case "cancel" -> {
                // the prompt's cancel button: its listener runs on its executor and the prompt goes away
                Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                Executor executor = ReflectionHelpers.getField(button, "executor");
                android.content.DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                ShadowBiometricPrompt.reset();
                executor.execute(() -> listener.onClick(null, android.content.DialogInterface.BUTTON_NEGATIVE));
            }
            default -> s.emit("ERROR unknown prompt action: " + w[0]);
        }
    }

    static void permission(Session s, String rest) {
        ShadowActivity activity = shadowOf(s.controller.get());
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        if (asked == null) {
            s.emit("ERROR no permission request waits");
            return;
        }
        ReflectionHelpers.setField(activity, "lastRequestedPermission", null);
        s.emit("ASKED " + String.join(",", asked.requestedPermissions) + " request=" + asked.requestCode);
        boolean grant = rest.trim().equals("grant");
        if (grant) shadowOf(s.app).grantPermissions(asked.requestedPermissions);
        else shadowOf(s.app).denyPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        s.controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    static void result(Session s, String rest) {
        String[] w = rest.trim().split("\\s+", 2);
        ShadowActivity activity = shadowOf(s.controller.get());
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        if (started == null) {
            s.emit("ERROR no screen waits for a result");
            return;
        }
        s.emit("STARTED " + Session.describe(started.intent) + " request=" + started.requestCode);
        Intent data = w.length > 1 ? new Intent().setData(Uri.parse(w[1])) : null;
        activity.receiveResult(started.intent, w[0].equals("ok") ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, data);
    }
}
