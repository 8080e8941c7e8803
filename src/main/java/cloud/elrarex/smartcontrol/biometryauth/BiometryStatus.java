/*
 * Conditions reported by the biometric status check; one check may return several of them
 * together.
 */
package cloud.elrarex.smartcontrol.biometryauth;

public enum BiometryStatus {
    Enabled,
    Enable_KeyGuard_in_Settings,
    RequestPermission_Use_Biometric,
    RequestPermission_Use_Fingerprint,
    No_Feature_Fingerprint,
    No_Hardware_Fingerprint,
    No_Enrolled_Fingerprints,
}
