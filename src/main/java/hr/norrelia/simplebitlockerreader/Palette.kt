package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.graphics.Color

/** The app's colours for one theme, in the order that DARK_PALETTE and LIGHT_PALETTE give them. */
data class Palette(
    val dark: Boolean,
    val background: Color,
    val text: Color,
    val accent: Color,
    val divider: Color,
    val surface: Color,
    val error: Color,
    val highlight: Color,
    val folder: Color,
)
