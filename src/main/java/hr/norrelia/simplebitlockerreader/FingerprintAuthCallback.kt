/*
 * Turns a biometric prompt's outcome into one Boolean callback: success reports true, and an error
 * is logged and reports false. There is no override for a single failed attempt, so such attempts
 * report nothing.
 */
package hr.norrelia.simplebitlockerreader

import android.hardware.biometrics.BiometricPrompt

@Suppress("DEPRECATION")
class FingerprintAuthCallback(private val onResult: (Boolean) -> Unit, private val activity: MainActivity) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.addLog("Fingerprint check failed: $errString"); onResult(false)
    }
}
