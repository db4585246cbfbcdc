package com.garletro.clone.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors

// This part of the chat screen file holds the collapsible thinking block: a header
// that shows a short summary and an expand toggle, with the full reasoning revealed
// below when the user opens it.
@Composable
private fun ThinkingBlock(
    thinking: String,
    elapsed: Double?,
    live: Boolean
) {
    // The initial state is read only on first composition, so a block that starts live stays open
    // after thinking ends until the user taps it.
    var expanded by remember { mutableStateOf(live) }
    val title = when {
        // A known duration wins over the live flag; 12.34 seconds shows as 12.3, with the decimal
        // mark taken from the default locale.
        elapsed != null -> "已深度思考（用时 %.1f 秒）".format(elapsed)
        live -> "正在深度思考…"
        else -> "已深度思考"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.surface)
            .padding(10.dp)
    ) {
        Row(
            modifier = Modifier.clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Psychology,
                contentDescription = null,
                tint = AppColors.primary,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = AppColors.primary
            )
            // The weighted spacer pushes the toggle icon to the row's far end.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = "展开思维链",
                tint = AppColors.textSecondary,
                modifier = Modifier.size(18.dp)
            )
        }
        if (!expanded) {
            // One-line preview: the first line, cut to 48 characters
            val preview = thinking.lineSequence().firstOrNull().orEmpty().take(48)
            // A blank first line hides the preview even when later lines have text.
            if (preview.isNotEmpty()) {
                Text(
                    text = if (thinking.length > 48) "$preview…" else preview,
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
        // Only the full text animates; the preview above appears and disappears without
        // transition.
        AnimatedVisibility(visible = expanded) {
            Text(
                text = thinking,
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textSecondary,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
