// The start command's runner, standing in for the person holding the phone: starts MainActivity
// in Robolectric with the stand-in USB drive holding -Ddrive.image, does the steps of -Dsteps and
// prints the texts on the screen after each one. Not part of the app, and not in the test run.
package hr.norrelia.simplebitlockerreader.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import hr.norrelia.simplebitlockerreader.MainActivity
import java.io.File
import java.util.zip.GZIPInputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        StandInKeyStore.install()
        StandInMediaStore.install()
        val activity = rule.activity
        val image = System.getProperty("drive.image").orEmpty()
        val device = if (image.isEmpty()) null else {
            val file = File(image).let { f ->
                if (!f.name.endsWith(".gz")) f
                else File.createTempFile("drive", ".img").apply { deleteOnExit(); writeBytes(GZIPInputStream(f.inputStream()).readBytes()) }
            }
            UsbDrive.plugIn(activity, file, permitted = false)
        }
        screen("start")
        for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> find(arg).performClick()
                "hold" -> find(arg).performTouchInput { longClick() }
                "type" -> rule.onNode(hasSetTextAction()).performTextReplacement(arg)
                "swipe" -> rule.onRoot().performTouchInput { if (arg == "right") swipeRight() else swipeLeft() }
                "back" -> rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
                "unplug" -> device?.let { UsbDrive.unplug(activity, it) }
                "deny" -> UsbDrive.allowPermission = false
                "finger" -> if (arg == "error") ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled") else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                "shot" -> rule.runOnUiThread {
                    val view = activity.window.decorView
                    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bmp))
                    File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                else -> error("Unknown step \"$step\": tap, hold, type, swipe, back, unplug, deny, finger, shot")
            }
            screen(step)
        }
    }

    /** The node showing [text]: the exact text first, else the first that contains it. */
    private fun find(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().let { exact ->
        if (exact.isNotEmpty()) rule.onAllNodesWithText(text)[0] else rule.onAllNodesWithText(text, substring = true)[0]
    }

    private fun screen(step: String) {
        rule.waitForIdle()
        rule.waitUntil(60_000) { !rule.activity.busy && !rule.activity.copying }
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("== after $step:\n" + texts.joinToString("\n") { "  $it" })
    }
}
