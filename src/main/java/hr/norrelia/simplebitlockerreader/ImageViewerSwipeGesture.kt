/*
 * Runs per pointer gesture, sharing viewerScale, viewerPanX, viewerPanY and viewerIndex with the
 * activity. Zoom and pan apply on each event, and the swipe is decided only after every pointer
 * lifts.
 */
package hr.norrelia.simplebitlockerreader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Pointer-input gesture for the fullscreen image viewer: two-finger pinch zoom,
 * drag-pan when zoomed in, and a horizontal swipe past [threshold] to advance /
 * retreat the image index when not zoomed.
 */
class ImageViewerSwipeGesture(
    private val activity: MainActivity,
    private val threshold: Float
) {
    suspend fun AwaitPointerEventScope.trackSwipe() {
        awaitFirstDown(requireUnconsumed = false)
        var totalDelta = 0f
        var translation = 0f
        var gesturePinched = false
        do {
            val event = awaitPointerEvent()
            val touchesPressed = event.changes.count { it.pressed }
            val pan = event.calculatePan()
            // Zoom multiplies and clamps to 1..MAX_ZOOM, and any pinch disables the swipe for the
            // whole gesture.
            if (touchesPressed >= 2) {
                activity.viewerScale = (
                    activity.viewerScale *
                        event.calculateZoom()
                    ).coerceIn(1f, MAX_ZOOM)
                gesturePinched = true
            }
            // Zoomed drags pan, and only single-finger drags at scale 1 feed the swipe.
            if (activity.viewerScale > 1f) {
                activity.viewerPanX += pan.x
                activity.viewerPanY += pan.y
            } else if (touchesPressed == 1) {
                totalDelta += pan.x
            }
            // Pan limits: at scale 2 and width 1000, maxX is 500, so panX stays within -500..500;
            // at scale 1 both are 0.
            val maxX = (size.width * (activity.viewerScale - 1f)) / 2f
            val maxY = (size.height * (activity.viewerScale - 1f)) / 2f
            activity.viewerPanX = activity.viewerPanX.coerceIn(-maxX, maxX)
            activity.viewerPanY = activity.viewerPanY.coerceIn(-maxY, maxY)
            // Movement accumulated over the whole gesture, compared against the touch slop
            translation += kotlin.math.abs(pan.x) + kotlin.math.abs(pan.y)
            // After a pinch or movement beyond touch slop, moved changes are consumed so other
            // handlers see them as used.
            if (gesturePinched || translation > viewConfiguration.touchSlop) {
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
        // A leftward drag past threshold (negative totalDelta) shows the next index, and a
        // rightward one shows the previous.
        if (!gesturePinched && activity.viewerScale <= 1f) {
            if (totalDelta < -threshold) activity.showImage(activity.viewerIndex + 1)
            if (totalDelta > threshold) activity.showImage(activity.viewerIndex - 1)
        }
    }
}
