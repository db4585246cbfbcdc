/*
 * Shows a captioned radio list of every ModelOption so the user can pick the default model kept in
 * SecureStore. The composable reads the stored id once into local state, and each tap writes the
 * chosen id to both the store and that state, keeping the saved value and the highlighted button
 * in step.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garletro.clone.core.ModelOption
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.ui.theme.AppColors

internal class SettingsModelOptionsContent(
    private val store: SecureStore
) {
    /**
     * As a ColumnScope extension it can only be invoked where a column receiver is in scope, and
     * its caption and rows become children of that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            // With no remember key, the stored id is read only on first composition, so a change
            // made to the store elsewhere is not shown while this stays composed.
            val selected = remember { mutableStateOf(store.defaultModelType) }
            Text(
                "\u9ed8\u8ba4\u6a21\u578b",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.labelMedium
            )
            // Rows appear in the order ModelOption.ALL gives; the row's click and the radio
            // button's click run the same two writes, so tapping anywhere on a row selects it.
            ModelOption.ALL.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { store.defaultModelType = option.id; selected.value = option.id }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection starts from the store and follows each tap; a stored id matching no
                    // option leaves every button unselected.
                    RadioButton(
                        selected = selected.value == option.id,
                        onClick = { store.defaultModelType = option.id; selected.value = option.id }
                    )
                    // The label sits above its description.
                    Column {
                        Text(option.label)
                        Text(
                            option.desc,
                            color = AppColors.textSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
    }
}
