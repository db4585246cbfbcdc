/*
 * Defines the light and dark color sets and the theme composable that chooses between them.
 * DeepSeekTheme works out the dark flag from the stored mode string and the system setting. It
 * pushes that flag into AppColors after composition and gives the matching Material scheme to
 * MaterialTheme, so both kinds of UI follow one flag. The palette and scheme values are declared
 * separately, so a shared color has to be changed in both places to stay consistent.
 */
package com.garletro.clone.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color

/**
 * Used by AppColors. Several values repeat in LightColors, for example primary 0xFF4D6BFE, but the
 * roles differ: this surface is the scheme's surfaceVariant.
 */
internal val LightPalette = AppPalette(
    primary = Color(0xFF4D6BFE),
    primaryDark = Color(0xFF3A54D6),
    primaryLight = Color(0xFFEBEEFF),
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF7F8FA),
    surfaceVariant = Color(0xFFEFF1F5),
    bubbleUser = Color(0xFF4D6BFE),
    bubbleAI = Color(0xFFF4F5F7),
    textPrimary = Color(0xFF1A1A1A),
    textSecondary = Color(0xFF6B7280),
    textHint = Color(0xFF9CA3AF),
    divider = Color(0xFFE9EAEC),
    error = Color(0xFFE5484D),
    success = Color(0xFF30A46C),
    onPrimary = Color(0xFFFFFFFF),
    onBubbleUser = Color(0xFFFFFFFF),
)

internal val DarkPalette = AppPalette(
    primary = Color(0xFF8FA3FF),
    primaryDark = Color(0xFFB7C5FF),
    primaryLight = Color(0xFF2A3A7A),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
    surfaceVariant = Color(0xFF2A2A2A),
    bubbleUser = Color(0xFF3A54D6),
    bubbleAI = Color(0xFF1E1E1E),
    textPrimary = Color(0xFFECECEC),
    textSecondary = Color(0xFFB0B0B0),
    textHint = Color(0xFF808080),
    divider = Color(0xFF3A3A3A),
    error = Color(0xFFFF6B6B),
    success = Color(0xFF4CC38A),
    onPrimary = Color(0xFF101442),
    onBubbleUser = Color(0xFFFFFFFF),
)

/**
 * Material scheme for light mode; roles not listed keep lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF4D6BFE),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEBEEFF),
    onPrimaryContainer = Color(0xFF3A54D6),
    secondary = Color(0xFF4D6BFE),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1A1A1A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1A1A),
    surfaceVariant = Color(0xFFF7F8FA),
    onSurfaceVariant = Color(0xFF6B7280),
    error = Color(0xFFE5484D),
    outline = Color(0xFFE9EAEC),
)

/**
 * Mostly mirrors DarkPalette, but onPrimaryContainer here has no counterpart in the palette.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF8FA3FF),
    onPrimary = Color(0xFF101442),
    primaryContainer = Color(0xFF2A3A7A),
    onPrimaryContainer = Color(0xFFDCE4FF),
    secondary = Color(0xFF8FA3FF),
    background = Color(0xFF121212),
    onBackground = Color(0xFFECECEC),
    surface = Color(0xFF1E1E1E),
    onSurface = Color(0xFFECECEC),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFB0B0B0),
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF3A3A3A),
)

@Composable
fun DeepSeekTheme(
    themeMode: String = ThemeMode.SYSTEM,
    content: @Composable () -> Unit
) {
    val systemInDark = isSystemInDarkTheme()
    // Example: with themeMode "dark" and the system in light mode, isDark is true; with "system"
    // it simply takes systemInDark.
    val isDark = ThemeMode.isDark(themeMode, systemInDark)

    // Runs after each successful composition. On a switch, children that read AppColors during
    // this pass still see the old palette and recompose once the state write lands.
    SideEffect {
        AppColors.applyDark(isDark)
    }

    // Material components take their colors from this scheme and custom UI takes them from
    // AppColors. Both follow the same isDark. Material3 1.2's ripple is not the IndicationNodeFactory
    // that foundation's Modifier.clickable needs, so foundation's own indication is kept inside.
    val indication = LocalIndication.current
    MaterialTheme(
        colorScheme = if (isDark) DarkColors else LightColors,
        typography = Typography(),
        content = { CompositionLocalProvider(LocalIndication provides indication, content = content) }
    )
}
