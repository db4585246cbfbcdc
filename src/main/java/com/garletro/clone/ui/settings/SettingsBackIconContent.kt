/*
 * Draws a back-arrow icon button tinted with the theme's primary text color; tapping it calls the
 * supplied onBack callback directly.
 */
package com.garletro.clone.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.garletro.clone.ui.theme.AppColors

internal class SettingsBackIconContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The null content description leaves the arrow without its own spoken label.
            Icon(Icons.Rounded.ArrowBack, null, tint = AppColors.textPrimary)
        }
    }
}
