/*
 * Unlocks BitLocker images through the UI with a password or the recovery key. Also checks the
 * wrong-password message and the message for an unknown inner file system. It checks too that a
 * plain NTFS asks for nothing and that the password shows only while the eye is held.
 */
package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 3, 4 and 13: unlock BitLocker, open plain volumes, show the password while held. */
@RunWith(AndroidJUnit4::class)
class UnlockTest : AppHarness() {
    @Test fun thePasswordUnlocksAndShowsTheRootOfTheInnerNtfs() {
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(TestDrives.volume("ntfs"), 0x8004, "correct horse")))
        assertTrue(shows("BitLocker drive found. Enter the password."))
        unlock("correct horse")
        waitFor("Drive: NTFSVOL")
        assertTrue(shows("notes.txt"))
        // 0x8004 is XTS with 16-byte keys in TestDrives, which the log names AES-128-XTS.
        assertTrue(log, log.contains("AES-128-XTS") && log.contains("Inner file system: NTFS (unencrypted)"))
    }

    @Test fun theRecoveryKeyUnlocksAFatVolume() {
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(TestDrives.volume("fat16"), 0x8001, "unused")))
        unlock(TestDrives.RECOVERY)
        waitFor("Drive: F16VOL")
        // 0x8001 is CBC with 32-byte keys and the diffuser.
        assertTrue(log, log.contains("Unlocked with recovery key") && log.contains("AES-256-CBC + Diffuser"))
    }

    @Test fun aWrongPasswordKeepsTheFieldAndAnEmptyOneStartsNothing() {
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(TestDrives.volume("fat16"), 0x8002, "right")))
        // Unlock stays disabled while the field is empty.
        node("Unlock").assertIsNotEnabled()
        unlock("wrong")
        assertTrue(shows("Wrong password or recovery key."))
        // The field is still shown after the failure, so another try can follow.
        assertTrue(shows("Password or recovery key"))
    }

    @Test fun anUnknownInnerFileSystemIsNotRecognised() {
        // Overwriting the first sector with 0x11 leaves the inner boot sector unrecognisable while
        // decryption still succeeds.
        val plain = TestDrives.volume("fat16").also { it.fill(0x11, 0, 512) }
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(plain, 0x8003, "pw")))
        unlock("pw")
        assertTrue(shows("Unlocked, but the file system was not recognised."))
    }

    @Test fun plainNtfsOpensWithoutPassword() {
        check(TestDrives.mbr(0x07 to TestDrives.volume("ntfs")))
        assertTrue(shows("Drive: NTFSVOL"))
        assertFalse(shows("Password or recovery key"))
    }

    @Test fun thePasswordShowsOnlyWhileTheEyeIsHeld() {
        check(TestDrives.mbr(0x07 to TestDrives.bitLocker(TestDrives.volume("fat16"), 0x8004, "pw")))
        node("Password or recovery key").performTextInput("pw")
        // Only the touch down here; the lift comes later.
        rule.onNodeWithText("Show password", useUnmergedTree = true).performTouchInput { down(center) }
        // Held past the long-press timeout, as a user holds it.
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        assertTrue(activity.showPassword)
        assertTrue(shows("Hide password"))
        // The label is now Hide password, so the node is found by its new text before lifting.
        rule.onNodeWithText("Hide password", useUnmergedTree = true).performTouchInput { up() }
        rule.waitForIdle()
        assertFalse(activity.showPassword)
        // The typed password survived being shown, so Unlock still opens the drive.
        click("Unlock")
        settle()
        waitFor("Drive: F16VOL")
    }
}
