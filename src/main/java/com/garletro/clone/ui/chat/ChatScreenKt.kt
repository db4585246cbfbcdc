package com.garletro.clone.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors

// Empty-state hint shown before a chat starts.
@Composable
private fun EmptyChatHint() {
    // Top arrangement with a fixed 90dp top padding keeps the hint at the same height whatever
    // space the chat area has, instead of centering it vertically.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "🐋",
            style = MaterialTheme.typography.displayMedium
        )
        // The 12dp gap after the emoji is twice the 6dp gap between the two text lines, so the two
        // lines read as one group.
        Spacer(Modifier.height(12.dp))
        Text(
            text = "我是赛博大鲸鱼，很高兴见到你",
            style = MaterialTheme.typography.titleMedium,
            color = AppColors.textPrimary
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "可以问我任何问题，或开启深度思考 / 联网搜索",
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary
        )
    }
}
