/*
 * Renders a gear icon button for the app bar's action row that passes taps straight to the
 * supplied settings callback.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Settings gear `IconButton` in the app bar actions. */
internal class SettingsAction(
    private val onSettings: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = onSettings) {
            // The description gives screen readers a spoken label, because the button shows only
            // an icon.
            Icon(Icons.Default.Settings, contentDescription = "设置")
        }
    }
}
