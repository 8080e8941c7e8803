/*
 * Receives authentication outcomes from either the fingerprint path or the biometric prompt path,
 * without their result objects.
 */
package cloud.elrarex.smartcontrol.biometryauth;

public interface BiometryAuthenticationCallback {
    void onAuthenticationError(int errorCode, CharSequence errString);

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationSucceeded();

    void onAuthenticationFailed();
}
