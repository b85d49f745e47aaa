/*
 * Opens a FAT32 or NTFS image, walks its folders, and checks the on-screen order under each sort.
 * A second test checks selection by long press.
 */
package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5: folders, Up, sorting, the empty folder and Close drive, on FAT32 and NTFS. */
@RunWith(AndroidJUnit4::class)
class BrowseTest : AppHarness() {
    private val files = listOf("big.bin", "broken.png", "notes.txt", "photo.png", "second.jpg")

    /**
     * Lists the rows from top to bottom by their y position on screen; folders show in brackets.
     */
    private fun order(): List<String> =
        (listOf("[Docs]", "[Empty]") + files).sortedBy { node(it).fetchSemanticsNode().positionInRoot.y }

    private fun browse(volume: String) {
        check(TestDrives.mbr(0x07 to TestDrives.volume(volume)))
        // By default folders come first, then files by name.
        assertEquals(listOf("[Docs]", "[Empty]") + files, order())
        // Only files count, not the two folders.
        assertTrue(shows("5 files"))
        click("[Docs]")
        settle()
        assertTrue(shows("A long file name report.txt") && shows("/Docs"))
        click("[Sub]")
        settle()
        // data.bin holds 3000 bytes: 3000 / 1024 = 2.93, shown as 2.9 KB.
        assertTrue(shows("data.bin") && shows("2.9 KB"))
        click("Up"); settle()
        // Two Ups lead from /Docs/Sub back to the root.
        click("Up"); settle()
        click("[Empty]"); settle()
        assertTrue(shows("(empty folder)"))
        click("Up"); settle()
        click("Date")
        // Folders stay first, in their own date order.
        assertEquals(listOf("big.bin", "notes.txt", "broken.png", "second.jpg", "photo.png"), order().drop(2))
        click("Size")
        // Smallest first, so big.bin ends the list.
        assertEquals(listOf("broken.png", "notes.txt", "photo.png", "second.jpg", "big.bin"), order().drop(2))
        click("Close drive")
        assertFalse(shows("[Docs]"))
        assertTrue(shows("Check USB drive"))
    }

    @Test fun browseFat32() = browse("fat32")

    @Test fun browseNtfs() = browse("ntfs")

    /**
     * Once something is selected, a tap toggles selection instead of opening: tapping [Docs]
     * selects it, tapping notes.txt again deselects it, and the folder never opens.
     */
    @Test fun longPressSelectsAndATapThenToggles() {
        check(TestDrives.mbr(0x0C to TestDrives.volume("fat32")))
        node("notes.txt").performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals(listOf("notes.txt"), activity.selected.map { it.name })
        click("[Docs]")
        click("✓ notes.txt")
        assertEquals(listOf("Docs"), activity.selected.map { it.name })
        assertFalse(shows("A long file name report.txt"))
    }
}
