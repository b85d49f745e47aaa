/*
 * Drives NativeBridge directly. Each test builds a BitLocker image, reaches it through
 * UsbMassStorage and VolumeScanner, hands its place to NativeBridge, and then unlocks and reads.
 * NativeBridge keeps the volume between calls, so close() resets it after each test.
 */
package hr.norrelia.simplebitlockerreader

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hr.norrelia.simplebitlockerreader.stubs.UsbDrive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NativeBridgeTest {
    /**
     * Kept so close() can release the connection that setVolume opened.
     */
    private var usb: UsbMassStorage? = null

    @After fun close() { NativeBridge.close(); usb?.close() }

    /** Puts [volume] in an MBR partition of the stand-in drive and sets it as NativeBridge's volume. */
    private fun setVolume(volume: ByteArray) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val device = UsbDrive.plugIn(context, TestDrives.file(TestDrives.mbr(0x07 to volume)))
        val ms = UsbMassStorage.open(context.getSystemService(UsbManager::class.java)!!, device).also { usb = it }
        // The MBR holds exactly one partition, and it must be recognised as BitLocker before its
        // start, length and block size go to NativeBridge.
        val v = VolumeScanner.scan(ms).single()
        assertEquals("BitLocker", v.fileSystem)
        NativeBridge.setVolume(v.startLba, v.sectorCount, ms.blockSize)
    }

    @Test fun xtsVolumeUnlocksWithThePasswordAndReadsThePlainVolume() {
        val plain = TestDrives.volume("ntfs")
        setVolume(TestDrives.bitLocker(plain, 0x8005, "pässword 1"))
        // The password goes in as UTF-8 bytes and contains an ä, while TestDrives hashed its
        // UTF-16LE form; 0 means unlocked.
        assertEquals(0, NativeBridge.unlock("pässword 1".toByteArray(), false))
        assertTrue(NativeBridge.isUnlocked())
        assertEquals(0x8005, NativeBridge.encryptionMethod())
        assertEquals(plain.size.toLong(), NativeBridge.decryptedSize())
        assertArrayEquals(plain, NativeBridge.readDecrypted(0, plain.size))
        // A read of 100 bytes at byte 1000 starts and ends inside a sector.
        assertArrayEquals(plain.copyOfRange(1000, 1100), NativeBridge.readDecrypted(1000, 100))
    }

    @Test fun cbcDiffuserVolumeUnlocksWithTheRecoveryKey() {
        val plain = TestDrives.volume("fat16")
        setVolume(TestDrives.bitLocker(plain, 0x8000, "other"))
        // The second argument marks the bytes as a recovery key.
        assertEquals(0, NativeBridge.unlock(TestDrives.RECOVERY.toByteArray(), true))
        assertArrayEquals(plain, NativeBridge.readDecrypted(0, plain.size))
    }

    @Test fun aWrongPasswordFailsCleanly() {
        setVolume(TestDrives.bitLocker(TestDrives.volume("fat16"), 0x8003, "right"))
        // 1 is the result for a wrong password, against 0 for success.
        assertEquals(1, NativeBridge.unlock("wrong".toByteArray(), false))
        assertFalse(NativeBridge.isUnlocked())
        assertTrue(NativeBridge.lastError(), NativeBridge.lastError().contains("Wrong password"))
        // While the volume is locked, a read gives null.
        assertNull(NativeBridge.readDecrypted(0, 512))
    }
}
