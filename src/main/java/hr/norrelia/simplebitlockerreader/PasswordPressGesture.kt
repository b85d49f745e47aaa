package hr.norrelia.simplebitlockerreader

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * Press gesture for the password-reveal toggle: the password is shown while the
 * pointer is held down and hidden again on release or cancel.
 */
class PasswordPressGesture(
    private val activity: MainActivity
) {
    suspend fun PressGestureScope.onPress(
        @Suppress("UNUSED_PARAMETER") offset: Offset
    ) {
        activity.showPassword = true
        // Returns on release or cancel alike, so the password is hidden after either.
        tryAwaitRelease()
        activity.showPassword = false
    }
}
