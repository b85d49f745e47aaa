/*
 * Remembers a BitLocker password and checks that a later check unlocks by itself until everything
 * is forgotten. It also checks that the fingerprint gate lets the unlock through only after a
 * successful prompt.
 */
package hr.norrelia.simplebitlockerreader

import android.hardware.biometrics.BiometricPrompt
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

/** Job 12: remembered passwords, the automatic unlock and the fingerprint gate. */
@RunWith(AndroidJUnit4::class)
class RememberTest : AppHarness() {
    private fun rememberAndUnlock() {
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(TestDrives.volume("fat16"), 0x8004, "kept")))
        // Ticked before Unlock, so the password is stored once it works.
        click("Remember on this phone")
        unlock("kept")
        waitFor("Drive: F16VOL")
        click("Close drive")
    }

    private fun checkAgain() { click("Check USB drive"); settle() }

    @Test fun aRememberedDriveUnlocksByItselfUntilForgotten() {
        rememberAndUnlock()
        click("Settings")
        // Settings lists the remembered entry, whose name includes 2048, the partition's start in
        // the MBR layout.
        assertTrue(shows(":2048:32768"))
        click("Drive")
        checkAgain()
        waitFor("Drive: F16VOL")
        click("Close drive")
        click("Settings")
        click("Forget all remembered passwords")
        assertFalse(shows(":2048:32768"))
        click("Drive")
        checkAgain()
        assertTrue(shows("Password or recovery key"))
    }

    @Test fun theFingerprintGateUnlocksOnSuccessAndNotOnError() {
        rememberAndUnlock()
        click("Settings")
        click("Ask for fingerprint before automatic unlock")
        click("Drive")
        checkAgain()
        // With the gate on, nothing opens until the biometric prompt answers.
        assertFalse(shows("Drive: F16VOL"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle(); settle()
        waitFor("Drive: F16VOL")
        click("Close drive")
        checkAgain()
        // A cancelled prompt falls back to the password field and logs the error's text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled")
        rule.waitForIdle(); settle()
        assertTrue(shows("Password or recovery key"))
        assertTrue(log, log.contains("Fingerprint check failed: Cancelled"))
    }
}
