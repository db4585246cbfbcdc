package com.garletro.clone.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.ui.theme.AppColors

// Live response view: search status, citations, the thinking block and the streamed content.
@Composable
internal fun LiveResponse(
    thinking: String, content: String,
    toolEvents: List<ServerToolEvent>, citations: List<UrlCitation>,
    cotVisible: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Avatar(isUser = false)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the column all the width left after the avatar and spacer, so long text
        // wraps instead of overflowing.
        Column(modifier = Modifier.weight(1f)) {
            // 直播搜索：出一条进行中的搜索条
            val isSearching = toolEvents.any { it.kind in listOf("search", "deep_search", "image_search") }
            // The search notice hides as soon as any content streams. isSearching is true for any
            // event of a search kind, so the notice stays until then.
            if (isSearching && content.isEmpty()) {
                Text("🔍 正在联网搜索…", color = AppColors.primary, style = MaterialTheme.typography.labelMedium)
            }
            if (citations.isNotEmpty()) {
                CitationsCard(citations)
            }
            if (cotVisible && thinking.isNotEmpty()) {
                ThinkingBlock(thinking, null, true)
            }
            if (content.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                MarkdownText(text = content)
            } else if (thinking.isEmpty() && !isSearching) {
                // The spinner appears only when nothing else shows progress: no content, no
                // thinking text and no search event yet.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = AppColors.primary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("思考中…", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
