/*
 * Reads a FAT32 image through FatVolume without the app, checking the label, long names, the date
 * format and the date order.
 */
package hr.norrelia.simplebitlockerreader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** FatVolume's names, label and dates on a FAT32 volume. */
class FatVolumeTest {
    @Test fun namesLabelAndDatesReadRight() {
        val image = TestDrives.volume("fat32")
        val vol = FatVolume.open { off, len -> image.copyOfRange(off.toInt(), off.toInt() + len) }
        val root = vol.list(null)
        assertEquals("FATVOL", vol.label)
        val big = root.single { it.name == "big.bin" }
        assertEquals("08.07.2019 09:10", big.modified)
        assertTrue(big.sortTime < root.single { it.name == "photo.png" }.sortTime)
        val docs = vol.list(root.single { it.name == "Docs" })
        // Entries come in on-disk order, not by name: Sub comes before a name starting with A.
        assertEquals(listOf("Sub", "A long file name report.txt"), docs.map { it.name })
    }
}
