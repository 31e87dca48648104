/*
 * Builds light and dark Material 3 color schemes and a rounded shape set. The theme wrapper picks
 * a scheme by dark mode and passes it, the shapes and Typography to MaterialTheme around the
 * content. Roles not set here keep the library defaults.
 */
package com.example.myfirstapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Plum on cream, with gold tones for secondary roles; the two highest surface containers use Card,
 * which is lighter than the cream surface.
 */
private val LightColors = lightColorScheme(
    primary = Plum,
    onPrimary = Cream,
    primaryContainer = Sand,
    onPrimaryContainer = Plum,
    secondary = GoldDeep,
    onSecondary = Color.White,
    secondaryContainer = GoldPale,
    onSecondaryContainer = Color(0xFF4A3820),
    tertiary = Rose,
    onTertiary = Color.White,
    background = Cream,
    onBackground = Plum,
    surface = Cream,
    onSurface = Plum,
    surfaceVariant = Color(0xFFEDE3DC),
    onSurfaceVariant = Muted,
    outline = Color(0xFF9C8C86),
    outlineVariant = Line,
    error = Color(0xFFB3261E),
    surfaceContainer = Color(0xFFF8F2EE),
    surfaceContainerHigh = Card,
    surfaceContainerHighest = Card,
    surfaceContainerLow = Color(0xFFFAF5F1),
    surfaceContainerLowest = Color.White,
)

/**
 * The pairing is inverted: gold primary on plum, with PlumDeep as background and surface. Error is
 * left at the library default.
 */
private val DarkColors = darkColorScheme(
    primary = Gold,
    onPrimary = Plum,
    primaryContainer = Color(0xFF4A3A3E),
    onPrimaryContainer = Cream,
    secondary = Color(0xFFD9C29B),
    onSecondary = Color(0xFF3A2C1A),
    secondaryContainer = Color(0xFF4D3F2C),
    onSecondaryContainer = Color(0xFFF3E4C8),
    tertiary = Color(0xFFE3B8BF),
    onTertiary = Plum,
    background = PlumDeep,
    onBackground = Cream,
    surface = PlumDeep,
    onSurface = Color(0xFFF1E8E3),
    surfaceVariant = PlumSoft,
    onSurfaceVariant = CreamSoft,
    outline = Color(0xFF9A8A86),
    outlineVariant = Color(0xFF4A3D40),
    surfaceContainer = Color(0xFF2A2023),
    surfaceContainerHigh = Plum,
    surfaceContainerHighest = Plum,
    surfaceContainerLow = Color(0xFF241B1E),
    surfaceContainerLowest = Color(0xFF160F11),
)

/**
 * Corner radii grow with component size, from 8 dp to 28 dp.
 */
private val BrandShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(20.dp),
    large      = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun MyFirstAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme falls back to the system setting, so callers pass it only to force one mode.
    val colorScheme = if (darkTheme) DarkColors else LightColors

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = BrandShapes,
        typography = Typography,
        content = content
    )
}
