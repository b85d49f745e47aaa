package hr.norrelia.simplebitlockerreader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Per-row composable invoked from the diagnostics log's `LazyList` items lambda; renders
 * one log line in a small monospace font.
 */
class LogLineContent(
    private val items: List<Any?>,
    private val palette: Palette
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String, or this throws ClassCastException.
        val line = items[index] as String
        // Monospace keeps log columns aligned; 2dp vertical padding separates lines.
        Text(
            line,
            modifier = Modifier.padding(vertical = 2.dp),
            color = palette.text,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
