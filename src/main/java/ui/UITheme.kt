/*
 * Shared colour palette; section backgrounds reuse the partly transparent dark surface colour.
 */
package ui

import androidx.compose.ui.graphics.Color

val DarkSurface = Color(0xCC1A1A1A)
val primaryAccent = Color(0xFFFFC107)
val secondaryAccent = Color(0xFF03A9F4)
val textPrimary = Color.White
val textSecondary = Color(0xFFB3B3B3)
val sectionBackgroundColor = DarkSurface
