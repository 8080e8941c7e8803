/*
 * Runs user authentication for one activity. It uses FingerprintManagerCompat below API 28, the
 * system BiometricPrompt from API 28 on, and the device PIN or pattern screen through the
 * keyguard. Construction creates an AES key in the Android keystore that requires user
 * authentication and initialises a cipher with it; the fingerprint path needs that cipher wrapped
 * as a crypto object. When the needed permission is missing, the auth methods request it and park
 * a retry in a static Runnable. getStatus summarises what blocks authentication.
 */
package cloud.elrarex.smartcontrol.biometryauth;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometryUtils {
    private static final String TAG = "BiometryUtils";
    public static final String KEY_NAME = "keybiometricutils";
    /**
     * Held weakly so this helper does not keep the activity alive; every method reads it back with
     * get().
     */
    private WeakReference<Activity> mWeakActivity;
    private KeyguardManager mKeyguardManager;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;
    private FingerprintManagerCompat.CryptoObject mCryptoObject;
    /**
     * Single background thread on which the biometric prompt delivers its callbacks and the
     * cancel-button click; code reacting to them that touches UI must move to the main thread.
     */
    private Executor mExecutor;
    private BiometricPrompt mBiometricPrompt;
    /**
     * Platform signal of the latest authentication attempt, replaced on every attempt, with the
     * caller's cancel listener attached.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintManagerCompat.AuthenticationCallback mFingerprintAuthenticationCallback;
    private BiometricPrompt.AuthenticationCallback mAuthenticationCallback;
    private FingerprintManagerCompat mFingerprintManager;

    /**
     * Retry for the latest permission request made by authBiometricPrompt or authFingerprint; each
     * request overwrites it, so only the most recent one is kept. It is static and outlives the
     * instance, so the runnable holds only weak references.
     */
    public static Runnable onRequestPermissionsResult = null;

    public BiometryUtils(Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
        mKeyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        mFingerprintManager = FingerprintManagerCompat.from(activity);
        mExecutor = Executors.newSingleThreadExecutor();
        // Builds the key and cipher with the default keystore, generator and cipher.
        init(null, null, null);
    }

    /**
     * Null arguments keep the current fields, so callers can substitute only some parts. The key
     * is generated before the cipher is initialised because cipherInit loads the key by KEY_NAME.
     * If cipherInit fails, mCryptoObject keeps its previous value, null on first use, and
     * authFingerprint then does nothing.
     */
    public void init(KeyStore keyStore, KeyGenerator keyGenerator, Cipher cipher) {
        if (keyStore != null) mKeyStore = keyStore;
        if (keyGenerator != null) mKeyGenerator = keyGenerator;
        if (cipher != null) mCipher = cipher;
        generateKey();
        if (cipherInit()) {
            mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);
        }
    }

    public boolean isShowDialog() {
        // True before API 28, the same boundary authBiometry uses to choose the fingerprint path.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * Collects every blocking condition found. Enabled is added only when the lock-screen and
     * permission checks pass, but the hardware and enrollment checks come afterwards and can
     * follow it. Example: on API 30 with a secure lock screen and the permission granted but no
     * enrolled finger, the result is [Enabled, No_Enrolled_Fingerprints].
     */
    public ArrayList<BiometryStatus> getStatus() {
        ArrayList<BiometryStatus> resultList = new ArrayList<>();
        Activity activity = mWeakActivity.get();

        if (!mKeyguardManager.isKeyguardSecure()) {
            resultList.add(BiometryStatus.Enable_KeyGuard_in_Settings);
        }

        // Exactly one of the two permission checks runs, chosen by API level: USE_BIOMETRIC from
        // 28, USE_FINGERPRINT before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_BIOMETRIC);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                resultList.add(BiometryStatus.RequestPermission_Use_Biometric);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            final int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT);
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                resultList.add(BiometryStatus.RequestPermission_Use_Fingerprint);
            }
        }

        if (resultList.isEmpty()) {
            resultList.add(BiometryStatus.Enabled);
        }

        // check hardware
        if (!mFingerprintManager.isHardwareDetected()) {
            resultList.add(BiometryStatus.No_Hardware_Fingerprint);
        }

        // check enroll biometry
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            resultList.add(BiometryStatus.No_Enrolled_Fingerprints);
        }

        return resultList;
    }

    /**
     * Chooses the path by API level and wraps the platform callback so the caller sees only the
     * shared callback interface, dropping the result objects. The fingerprint path takes no title
     * or text, so those arguments matter only from API 28.
     */
    public void authBiometry(String title,
                             String subTitle,
                             String description,
                             String cancelButtonLabel,
                             BiometryAuthenticationCallback callback,
                             CancellationSignal.OnCancelListener onCancelListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {//版本号小于28
            // Stored in a field, replacing any earlier callback.
            mFingerprintAuthenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                    callback.onAuthenticationError(errMsgId, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                    callback.onAuthenticationHelp(helpMsgId, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    callback.onAuthenticationSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    callback.onAuthenticationFailed();
                }
            };

            authFingerprint(mFingerprintAuthenticationCallback, onCancelListener);
        } else {
            mAuthenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    callback.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                    callback.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    callback.onAuthenticationSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    callback.onAuthenticationFailed();
                }
            };
            authBiometricPrompt(title,
                    subTitle,
                    description,
                    cancelButtonLabel,
                    mAuthenticationCallback,
                    onCancelListener);
        }
    }

    /**
     * Does nothing before API 28. With permission, it builds and shows the system prompt, and both
     * the cancel button and the cancellation signal call onCancelListener. Without permission, it
     * parks a runnable that repeats this call with the same arguments and requests USE_BIOMETRIC.
     */
    public void authBiometricPrompt(final String title,
                                    final String subTitle,
                                    final String description,
                                    final String cancelButtonLabel,
                                    final BiometricPrompt.AuthenticationCallback authenticationCallback,
                                    final CancellationSignal.OnCancelListener onCancelListener) {
        final Activity activity = mWeakActivity.get();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {//版本号小于28
            return;
        }

        final int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_BIOMETRIC);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity);
            builder.setTitle(title);
            builder.setSubtitle(subTitle);
            builder.setDescription(description);
            builder.setNegativeButton(cancelButtonLabel, mExecutor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelListener.onCancel();
                }
            });
            // A fresh signal per prompt; cancelling it ends this authentication and triggers the
            // listener.
            mCancellationSignal = new CancellationSignal();
            mCancellationSignal.setOnCancelListener(onCancelListener);
            mBiometricPrompt = builder.build();
            mBiometricPrompt.authenticate(mCancellationSignal, mExecutor, authenticationCallback);
        } else {
            final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
            final WeakReference<BiometryUtils> weakThis = new WeakReference<>(this);
            onRequestPermissionsResult = new Runnable() {
                @Override
                public void run() {
                    Activity activity = weakActivity.get();
                    // Either referent may have been collected by the time the permission is
                    // answered, and the retry then does nothing.
                    if (activity == null) return;
                    BiometryUtils biometryUtils = weakThis.get();
                    if (biometryUtils == null) return;
                    biometryUtils.authBiometricPrompt(title,
                            subTitle,
                            description,
                            cancelButtonLabel,
                            authenticationCallback,
                            onCancelListener);
                }
            };
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.USE_BIOMETRIC},
                    115
            );
        }
    }

    /**
     * Starts a fingerprint scan with the keystore-backed crypto object, and returns without
     * scanning when that object could not be built.
     */
    public void authFingerprint(final FingerprintManagerCompat.AuthenticationCallback authenticationCallback,
                                final CancellationSignal.OnCancelListener onCancelListener) {
        final Activity activity = mWeakActivity.get();
        final int checkSelfPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            if (mCryptoObject == null) return;
            // The compat signal wraps the platform one the fingerprint manager is given.
            androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
            // Keeping the platform object lets the cancel listener fire when the compat signal
            // handed to the fingerprint manager is cancelled.
            mCancellationSignal = (CancellationSignal) signal.getCancellationSignalObject();
            mCancellationSignal.setOnCancelListener(onCancelListener);
            mFingerprintManager.authenticate(mCryptoObject, 0, signal, authenticationCallback, null);
        } else {
            final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
            final WeakReference<BiometryUtils> weakThis = new WeakReference<>(this);
            onRequestPermissionsResult = new Runnable() {
                @Override
                public void run() {
                    Activity activity = weakActivity.get();
                    if (activity == null) return;
                    BiometryUtils biometryUtils = weakThis.get();
                    if (biometryUtils == null) return;
                    // Retries with the same callback and cancel listener once the permission has
                    // been answered.
                    biometryUtils.authFingerprint(authenticationCallback, onCancelListener);
                }
            };
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    114
            );
        }
    }

    /**
     * 使用设备的 Pin 码 登录验证
     *
     * @param launcher        launcher for the verification screen
     * @param titleText       验证界面的 title
     * @param descriptionText 验证界面的 description
     * @return Error 或者 BiometryStatus.Enable_KeyGuard_in_Settings
     * or null ( if verification interface is launched successfully )
     */
    public String authPinCode(ActivityResultLauncher<Intent> launcher,
                              String titleText,
                              String descriptionText) {
        if (mKeyguardManager == null) return "Error";
        if (!mKeyguardManager.isKeyguardSecure()) {
            return BiometryStatus.Enable_KeyGuard_in_Settings.name();
        }
        // A null intent is reported with the same status as an unsecured device; only a non-null
        // intent is launched.
        final Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                titleText,
                descriptionText
        );
        if (intent == null) {
            return BiometryStatus.Enable_KeyGuard_in_Settings.name();
        } else {
            launcher.launch(intent);
        }
        return null;
    }

    /**
     * Creates an AES key under KEY_NAME for CBC with PKCS7 padding that can only be used after
     * user authentication. Any failure is printed and ignored, so cipherInit may then find no key
     * and return false.
     */
    private void generateKey() {
        try {
            if (mKeyGenerator == null) {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            builder.setUserAuthenticationRequired(true);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            KeyGenParameterSpec build = builder.build();
            mKeyGenerator.init(build);
            mKeyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the AES/CBC/PKCS7 cipher if none was supplied, loads the keystore and initialises
     * the cipher for encryption with the stored key. It returns false when the algorithm is
     * unavailable or any keystore or init step throws; true means the cipher is ready to become a
     * crypto object.
     */
    private boolean cipherInit() {
        if (mCipher == null) {
            try {
                mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                return false;
            }
        }

        try {
            if (mKeyStore == null) {
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            }
            // load(null) is required before an AndroidKeyStore instance can be read.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
