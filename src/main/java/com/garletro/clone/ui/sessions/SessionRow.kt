package com.garletro.clone.ui.sessions

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.core.ModelOption
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One chat in the list: pin mark, title, last update and model, and the button that opens its menu. */
@Composable
fun SessionRow(session: SessionEntity, onClick: () -> Unit, onMenu: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(null, LocalIndication.current, onClick = onClick)
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (session.pinned) {
            Icon(Icons.Default.PushPin, contentDescription = "已置顶", tint = AppColors.primary, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(session.title, color = AppColors.textPrimary, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(session.updatedAt))
            Text(
                "$time · ${ModelOption.find(session.modelType).label}",
                color = AppColors.textSecondary,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        IconButton(onClick = onMenu) {
            Icon(Icons.Default.MoreVert, contentDescription = "更多操作", tint = AppColors.textSecondary)
        }
    }
}
