package hr.norrelia.simplebitlockerreader

import android.hardware.usb.UsbDevice
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import hr.norrelia.simplebitlockerreader.stubs.StandInKeyStore
import hr.norrelia.simplebitlockerreader.stubs.StandInMediaStore
import hr.norrelia.simplebitlockerreader.stubs.UsbDrive
import org.junit.Before
import org.junit.Rule
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity as a user does: the phone's stand-ins installed, the terms accepted. */
abstract class AppHarness {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val activity: MainActivity get() = rule.activity
    /** Whether the test starts past the terms, as a user who accepted them earlier. */
    open val acceptTerms = true

    @Before fun phone() {
        StandInKeyStore.install()
        StandInMediaStore.install()
        UsbDrive.allowPermission = true
        // FileProvider keeps each authority's roots in a static cache; every test has a new cache folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        if (acceptTerms) click("I accept")
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring = substring)

    fun click(text: String) { node(text).performClick(); rule.waitForIdle() }

    fun shows(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = true) = rule.waitUntil(20_000) { shows(text, substring) }

    /** Waits until the app is no longer busy with work off the UI thread. */
    fun settle() { rule.waitUntil(20_000) { !activity.busy }; rule.waitForIdle() }

    /** Plugs in a drive holding [image] and checks it with the Drive tab's button. */
    fun check(image: ByteArray, permitted: Boolean = true): UsbDevice {
        val device = UsbDrive.plugIn(activity, TestDrives.file(image), permitted)
        click("Check USB drive")
        settle()
        return device
    }

    fun unlock(secret: String) {
        node("Password or recovery key").performTextInput(secret)
        click("Unlock")
        settle()
    }

    val log: String get() = activity.logText()
}

/** The lines given to addLog(), as the Log tab holds them. */
fun MainActivity.logText(): String = javaClass.getDeclaredField("log").let {
    it.isAccessible = true
    (it.get(this) as List<*>).joinToString("\n")
}
