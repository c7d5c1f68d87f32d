package ui

import androidx.compose.ui.graphics.Color

/**
 * ARGB order: the 0xCC alpha makes this surface partly see-through, unlike the opaque colors
 * below.
 */
val DarkSurface = Color(0xCC1A1A1A)
val PrimaryAccent = Color(0xFFFFC107)
val SecondaryAccent = Color(0xFF03A9F4)
val TextPrimary = Color.White
val TextSecondary = Color(0xFFB3B3B3)
/**
 * An alias, so section backgrounds follow any change to DarkSurface.
 */
val sectionBackgroundColor = DarkSurface
