/*
 * Draws one radio row for each mode in ThemeMode.ALL and marks as selected the row whose mode
 * equals themeMode. Selection is not stored here; a tap reports the mode through
 * onThemeModeChange, and the mark moves only after the caller passes the new themeMode back in.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garletro.clone.ui.theme.AppColors
import com.garletro.clone.ui.theme.ThemeMode

@Composable
internal fun ColumnScope.ThemeModeContent(themeMode: String, onThemeModeChange: (String) -> Unit) {
    // Rows follow the order of ThemeMode.ALL; if themeMode matches none, no button is selected.
    ThemeMode.ALL.forEach { mode ->
        Row(
            Modifier.fillMaxWidth().clickable { onThemeModeChange(mode) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The radio has its own onClick, so a tap on the button reports the same mode as a tap
            // on the row.
            RadioButton(selected = themeMode == mode, onClick = { onThemeModeChange(mode) })
            Spacer(Modifier.width(8.dp))
            Column {
                // The label and the description are looked up separately from ThemeMode for each
                // mode.
                Text(ThemeMode.label(mode))
                Text(ThemeMode.description(mode), color = AppColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
