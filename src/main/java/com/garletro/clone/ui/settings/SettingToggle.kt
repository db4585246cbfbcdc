/*
 * Draws a row whose switch shows only the checked argument. Nothing here stores state, so the
 * caller must save the value passed to onChange and recompose with it, or the switch stays put.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors

/** A settings row with a switch; tapping the row or the switch reports the flipped value. */
@Composable
internal fun SettingToggle(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the texts take the free width, keeping the switch at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = AppColors.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = AppColors.primary, checkedThumbColor = AppColors.onPrimary)
        )
    }
}
