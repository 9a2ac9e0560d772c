/*
 * Declares a fixed light palette, maps part of it into a Material 3 color scheme, and wraps
 * composable content in MaterialTheme using that scheme.
 */
package com.aa.splitbill.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val AaBg = Color(0xFFF2F0EA)
val AaSurface = Color(0xFFFAFAF7)
val AaInk = Color(0xFF20221E)
val AaMuted = Color(0xFF72736D)
val AaLine = Color(0xFFDDD9CF)
val AaTeal = Color(0xFF0F6E56)
val AaTealSoft = Color(0xFFE4EDE7)
val AaAmber = Color(0xFFA9782D)
val AaCoral = Color(0xFFB85A4E)
val AaGreen = Color(0xFF0F6E56)
val AaGreenSoft = Color(0xFFE6EDE5)

/**
 * Unlisted roles keep lightColorScheme defaults, and the theme passes this scheme regardless of
 * the system's dark-mode setting.
 */
private val Colors = lightColorScheme(
    primary = AaTeal,
    onPrimary = Color.White,
    background = AaBg,
    onBackground = AaInk,
    surface = AaSurface,
    onSurface = AaInk,
    surfaceVariant = AaTealSoft,
    onSurfaceVariant = AaMuted,
    error = AaCoral,
    outline = AaLine
)

@Composable
fun AaSplitBillTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Colors,
        typography = MaterialTheme.typography,
        content = content
    )
}
