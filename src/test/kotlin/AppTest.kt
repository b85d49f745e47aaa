package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun termsAcceptedShowTheTabs() {
        rule.onNodeWithText("Terms of use").assertExists()
        rule.onNodeWithText("I accept").performClick()
        rule.onNodeWithText("Check USB drive").assertExists()
        val prefs = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("settings", 0)
        assertTrue(prefs.getBoolean("termsAccepted", false))
    }
}
