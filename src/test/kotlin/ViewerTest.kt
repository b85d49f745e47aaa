/*
 * Robolectric tests of the picture viewer and of handing other files to another app, each run on a
 * drive image made by TestDrives. The picture tests click a file, wait for viewerLoading to clear,
 * then check the title text and the bitmap width. The other tests read the intent that Robolectric
 * recorded in place of starting another app.
 */
package hr.norrelia.simplebitlockerreader

import android.content.Intent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: the picture viewer, and opening other files in another app. */
@RunWith(AndroidJUnit4::class)
class ViewerTest : AppHarness() {
    private fun open() = check(TestDrives.mbr(0x0C to TestDrives.volume("fat32")))

    /**
     * Polls for up to 20 seconds until viewerLoading is false, so the title and width checks that
     * follow see the picture just chosen.
     */
    private fun loaded() = rule.waitUntil(20_000) { !activity.viewerLoading }

    @Test fun aPictureOpensAndASwipeShowsTheNextOne() {
        open()
        click("photo.png")
        loaded()
        // The title is position/total, two spaces, then the name: photo.png is the second of three
        // pictures.
        assertTrue(shows("2/3  photo.png"))
        assertEquals(64, activity.viewerBitmap!!.width)
        node("2/3  photo.png").assertExists()
        rule.onRoot().performTouchInput { swipeLeft() }
        loaded()
        assertTrue(shows("3/3  second.jpg"))
        assertEquals(40, activity.viewerBitmap!!.width)
        rule.onRoot().performTouchInput { swipeLeft() } // no picture after the last
        assertTrue(shows("3/3  second.jpg"))
        click("Close")
        assertTrue(shows("notes.txt"))
    }

    @Test fun aBrokenPictureSaysItCannotBeShown() {
        open()
        click("broken.png")
        loaded()
        assertTrue(shows("Error: This picture cannot be shown."))
    }

    @Test fun anotherFileGoesToAnAppThroughTheFileProvider() {
        open()
        click("notes.txt")
        settle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("text/plain", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = activity.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes() }
        assertArrayEquals("Hello from the USB drive.\n".toByteArray(), bytes)
    }

    @Test fun withNoAppTheFileSaysSo() {
        open()
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches the intent, which leads the app to its no-app message.
        shadowOf(activity.application).checkActivities(true)
        click("notes.txt")
        settle()
        assertTrue(shows("No app on the phone can open this file."))
    }
}
