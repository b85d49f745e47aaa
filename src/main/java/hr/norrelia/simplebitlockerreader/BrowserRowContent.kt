package hr.norrelia.simplebitlockerreader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Per-row composable invoked from the browser's `LazyList` items lambda. The click and
 * long-click handlers are remembered per activity and entry.
 */
class BrowserRowContent(
    private val items: List<Any?>,
    private val activity: MainActivity,
    private val palette: Palette
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds anything other than FsEntry.
        val e = items[index] as FsEntry
        val isSelected = activity.selected.contains(e)
        // Selection gestures are offered only while the activity is not busy.
        val selectionActive = !activity.busy
        // Keyed on activity and entry so handler instances stay stable across recompositions.
        val onClick = remember(activity, e) { BrowserEntryClick(activity, e) }
        val onLongClick = remember(activity, e) { BrowserEntryLongClick(activity, e) }
        activity.FileRow(
            palette = palette,
            entry = e,
            selected = isSelected,
            selectionActive = selectionActive,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
}
