/*
 * Lays out the icon, then a column with the title and any subtitle. titleColor colors the title
 * and, when it differs from the default, the icon as well.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors

/** A tappable settings row: icon, title and an optional subtitle. */
@Composable
internal fun SettingItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    titleColor: Color = AppColors.textPrimary
) {
    // clickable comes before padding, so taps on the padded edges count too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tint rule: with the default titleColor the icon takes textSecondary, a softer color than
        // the title. Any other color, such as AppColors.error, tints the icon and the title alike.
        Icon(icon, contentDescription = null, tint = if (titleColor == AppColors.textPrimary) AppColors.textSecondary else titleColor, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = titleColor, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle leaves a row with only the title.
            subtitle?.let {
                Text(it, color = AppColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
