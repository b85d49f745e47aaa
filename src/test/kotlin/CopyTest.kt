/*
 * Copies a folder and a file from a FAT32 image into Download/SimpleUSB and checks their paths and
 * contents. It then checks that a cancelled copy leaves no file behind.
 */
package hr.norrelia.simplebitlockerreader

import android.os.Environment
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Job 8: copy the selected files and folders to Download/SimpleUSB. */
@RunWith(AndroidJUnit4::class)
class CopyTest : AppHarness() {
    private val target get() = File(Environment.getExternalStorageDirectory(), "Download/SimpleUSB")

    @Test fun aFolderAndAFileAreCopiedWithTheirPaths() {
        check(TestDrives.mbr(0x0C to TestDrives.volume("fat32")))
        node("[Docs]").performTouchInput { longClick() }
        click("notes.txt")
        // The button counts selected entries, two here, while the result counts the files inside
        // them too, three.
        click("Copy (2)")
        waitFor("Copy to phone?")
        click("Copy")
        settle()
        waitFor("Copied to Download/SimpleUSB: 3 files")
        assertEquals(listOf("Docs/A long file name report.txt", "Docs/Sub/data.bin", "notes.txt"),
            target.walk().filter { it.isFile }.map { it.relativeTo(target).path }.sorted().toList())
        // data.bin's bytes are i % 251 for i from 0 to 2999.
        assertArrayEquals(ByteArray(3000) { (it % 251).toByte() }, File(target, "Docs/Sub/data.bin").readBytes())
        assertEquals("Hello from the USB drive.\n", File(target, "notes.txt").readText())
        assertEquals(0, activity.selected.size)
    }

    @Test fun aCancelledCopyLeavesNoFile() {
        val image = TestDrives.volume("fat32")
        // The reader lambda returns len bytes from byte offset off of the image.
        val vol = FatVolume.open { off, len -> image.copyOfRange(off.toInt(), off.toInt() + len) }
        val big = vol.list(null).single { it.name == "big.bin" }
        // Set before the copy starts, so saveToDownloads returns false and nothing stays under
        // Part.
        activity.cancelCopy = true
        assertFalse(activity.saveToDownloads(vol, big, "Part") {})
        assertFalse(File(target, "Part/big.bin").exists())
    }
}
