/*
 * Checks partition scanning on MBR and GPT images, the messages for no drive and for an empty
 * drive, a refused and then granted permission, and a drive opened from an attach intent and
 * closed when unplugged.
 */
package hr.norrelia.simplebitlockerreader

import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import hr.norrelia.simplebitlockerreader.stubs.UsbDrive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Jobs 2 and 9: check the USB drive, its volumes, the permission, unplugging. */
@RunWith(AndroidJUnit4::class)
class DriveTest : AppHarness() {
    @Test fun anMbrDriveListsBothPartitionsAndOpensTheFirstPlainVolume() {
        check(TestDrives.mbr(0x0C to TestDrives.volume("fat32"), 0x07 to TestDrives.volume("ntfs")))
        // Partition 2 starts at 2048 + 69632 = 71680, because TestDrives rounds each volume up to
        // a multiple of 2048 sectors and 69632 already is one.
        assertTrue(log, log.contains("MBR partition 1 (type 0x0C): start 2048, 69632 sectors, FAT32 (unencrypted)"))
        assertTrue(log, log.contains("MBR partition 2 (type 0x07): start 71680, 16384 sectors, NTFS (unencrypted)"))
        assertTrue(shows("Drive: FATVOL"))
    }

    @Test fun aGptDriveListsItsNamedPartitionAndOpensExFat() {
        check(TestDrives.gpt("Data" to TestDrives.volume("exfat")))
        // The name Data is read from the GPT entry, where TestDrives wrote it in UTF-16LE.
        assertTrue(log, log.contains("GPT partition 1 \"Data\": start 2048, 16384 sectors, exFAT (unencrypted)"))
        waitFor("Drive: EXVOL")
        assertTrue(shows("(empty folder)"))
    }

    @Test fun noDriveAndAnEmptyDriveSaySo() {
        click("Check USB drive")
        assertTrue(shows("No USB drive found."))
        // A 1 MiB image of zeros is a drive with no table, no volume and no file system.
        check(ByteArray(1 shl 20))
        assertTrue(shows("No BitLocker volume or supported file system"))
    }

    @Test fun aRefusedPermissionSaysSoAndAGrantedOneGoesOn() {
        UsbDrive.allowPermission = false
        // This FAT16 image has no partition table, yet it still opens once access is allowed.
        check(TestDrives.volume("fat16"), permitted = false)
        assertTrue(shows("Access to the USB drive was not allowed."))
        UsbDrive.allowPermission = true
        click("Check USB drive")
        settle()
        assertTrue(shows("Drive: F16VOL"))
    }

    @Test fun anAttachedDriveIsCheckedAndUnpluggingClosesIt() {
        val device = UsbDrive.plugIn(activity, TestDrives.file(TestDrives.volume("fat16")))
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        // onNewIntent is protected, so reflection calls it, on the UI thread as Android would.
        rule.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", from(Intent::class.java, attached)) }
        settle()
        assertTrue(shows("Drive: F16VOL"))
        UsbDrive.unplug(activity, device)
        rule.waitForIdle()
        assertTrue(shows("The drive was disconnected."))
        assertFalse(shows("Drive: F16VOL"))
        // Unplugging also drops the open mass-storage connection.
        assertTrue(UsbMassStorage.activeInstance == null)
    }
}
