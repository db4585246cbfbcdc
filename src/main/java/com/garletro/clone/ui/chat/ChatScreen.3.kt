package com.garletro.clone.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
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
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.ui.theme.AppColors

// Collapsible card listing the sources cited in a reply; shows at most ten of them.
@Composable
private fun CitationsCard(citations: List<UrlCitation>) {
    // Starts collapsed; plain remember loses this state when the card leaves composition or the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.Surface)
            .padding(10.dp)
    ) {
        // Only the header row toggles expansion; tapping a listed source does nothing.
        Row(
            modifier = Modifier.clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "🔍 引用 ${citations.size} 个来源",
                color = AppColors.Primary,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.weight(1f))
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                "展开",
                modifier = Modifier.size(18.dp),
                tint = AppColors.TextSecondary
            )
        }
        AnimatedVisibility(visible = expanded) {
            Column(verticalArrangement = Arrangement.Top) {
                // Lists only the first ten citations, while the header counts all of them, so 25
                // citations show "25" but list ten.
                citations.take(10).forEach { c ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        // Uses the title, else the url; an entry with neither still takes a blank
                        // row. Long text is cut to one line.
                        Text(
                            c.title ?: c.url ?: "",
                            color = AppColors.Primary,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
