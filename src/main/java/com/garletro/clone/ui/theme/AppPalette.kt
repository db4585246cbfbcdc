/*
 * Groups the sixteen colors the custom UI draws with into one value. Theme.kt builds a light and a
 * dark instance, and AppColors reads fields from whichever one is active.
 */
package com.garletro.clone.ui.theme

import androidx.compose.ui.graphics.Color

data class AppPalette(
    val primary: Color,
    val primaryDark: Color,
    val primaryLight: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val bubbleUser: Color,
    val bubbleAI: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val divider: Color,
    val error: Color,
    val success: Color,
    val onPrimary: Color,
    val onBubbleUser: Color,
)
