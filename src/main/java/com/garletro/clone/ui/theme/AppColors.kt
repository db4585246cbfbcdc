package com.garletro.clone.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object AppColors {

    /**
     * Held in Compose state, so composables reading any getter below recompose when the palette
     * switches.
     */
    private val palette = mutableStateOf(LightPalette)

    fun applyDark(dark: Boolean) {
        val target = if (dark) DarkPalette else LightPalette
        // Writing only when the palette object actually changes avoids invalidating every reader.
        if (palette.value !== target) {
            palette.value = target
        }
    }

    /**
     * Each getter reads the state on every call, so a cached Color will not follow later switches.
     */
    val Primary: Color get() = palette.value.primary
    val PrimaryDark: Color get() = palette.value.primaryDark
    val PrimaryLight: Color get() = palette.value.primaryLight

    val Background: Color get() = palette.value.background
    val Surface: Color get() = palette.value.surface
    val SurfaceVariant: Color get() = palette.value.surfaceVariant

    val BubbleUser: Color get() = palette.value.bubbleUser
    val BubbleAI: Color get() = palette.value.bubbleAI

    val TextPrimary: Color get() = palette.value.textPrimary
    val TextSecondary: Color get() = palette.value.textSecondary
    val Divider: Color get() = palette.value.divider
    val Error: Color get() = palette.value.error
    val Success: Color get() = palette.value.success

    val OnPrimary: Color get() = palette.value.onPrimary
    val OnBubbleUser: Color get() = palette.value.onBubbleUser
}
