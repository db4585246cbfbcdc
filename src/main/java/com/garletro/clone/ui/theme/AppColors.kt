/*
 * Holds the active palette in Compose snapshot state and exposes each color as a getter that reads
 * it. Composables that use these colors therefore recompose when applyDark switches between
 * LightPalette and DarkPalette, which DeepSeekTheme does from a SideEffect.
 */
package com.garletro.clone.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object AppColors {

    /**
     * Starts on LightPalette, so colors read before the first applyDark call are the light ones.
     */
    private val palette = mutableStateOf(LightPalette)

    fun applyDark(dark: Boolean) {
        val target = if (dark) DarkPalette else LightPalette
        // Compares by reference, so the state is written only when a different palette object is
        // chosen.
        if (palette.value !== target) {
            palette.value = target
        }
    }

    val primary: Color get() = palette.value.primary
    val primaryDark: Color get() = palette.value.primaryDark
    val primaryLight: Color get() = palette.value.primaryLight

    val background: Color get() = palette.value.background
    val surface: Color get() = palette.value.surface
    val surfaceVariant: Color get() = palette.value.surfaceVariant

    val bubbleUser: Color get() = palette.value.bubbleUser
    val bubbleAI: Color get() = palette.value.bubbleAI

    val textPrimary: Color get() = palette.value.textPrimary
    val textSecondary: Color get() = palette.value.textSecondary
    val textHint: Color get() = palette.value.textHint
    val divider: Color get() = palette.value.divider
    val error: Color get() = palette.value.error
    val success: Color get() = palette.value.success

    val onPrimary: Color get() = palette.value.onPrimary
    val onBubbleUser: Color get() = palette.value.onBubbleUser
}
