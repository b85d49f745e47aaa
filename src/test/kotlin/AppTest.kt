/*
 * Checks the terms screen, Exit, the Log tab, and that language and theme survive the activity
 * being recreated.
 */
package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1, 10 and 11: the terms, the Log tab and the settings, kept across starts. */
@RunWith(AndroidJUnit4::class)
class AppTest : AppHarness() {
    /**
     * Starts on the terms screen, so each test accepts them itself or not at all.
     */
    override val acceptTerms = false

    /**
     * Recreating the activity drops its state, so whatever shows afterwards was read back from
     * storage.
     */
    private fun restart() { rule.activityRule.scenario.recreate(); rule.waitForIdle() }

    @Test fun theTermsAreAcceptedOnceAndShownAgainFromAbout() {
        assertTrue(shows("Simple USB only reads data"))
        click("I accept")
        restart()
        assertFalse(shows("I accept"))
        click("Settings")
        click("About")
        // Reopened from About, the terms come without an Exit button.
        assertTrue(shows("Terms of use") && !shows("Exit"))
        click("Close")
        assertTrue(shows("Language"))
    }

    @Test fun exitClosesTheApp() {
        click("Exit")
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun theLogShowsAddedLinesUntilCleared() {
        click("I accept")
        // With no drive plugged in, this only adds a log line.
        click("Check USB drive")
        click("Log")
        assertTrue(shows("No USB mass-storage device found"))
        click("Clear log")
        assertFalse(shows("No USB mass-storage device found"))
    }

    @Test fun languageAndThemeAreKeptAcrossStarts() {
        click("I accept")
        click("Settings")
        click("Hrvatski")
        click("Svijetla")
        restart()
        // Croatian labels after the restart show that the language choice was read back at start.
        assertTrue(shows("Disk") && shows("Dnevnik"))
        click("Postavke")
        rule.onNodeWithText("Svijetla").assertIsSelected()
        rule.onNodeWithText("Hrvatski").assertIsSelected()
    }
}
