package com.garletro.clone.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors

// Draws a small rounded badge with a glyph for the user or the model.
@Composable
private fun Avatar(isUser: Boolean) {
    val c = AppColors
    // clip comes before background so the fill is cut to the 10dp rounded shape; in the other
    // order the background would paint a square.
    Box(
        Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isUser) c.surfaceVariant else c.primary),
        contentAlignment = Alignment.Center,
    ) {
        // Each text colour is paired with its badge fill: onPrimary on primary, textSecondary on
        // surfaceVariant.
        Text(if (isUser) "我" else "🐋", color = if (isUser) c.textSecondary else c.onPrimary, fontWeight = if (isUser) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}
