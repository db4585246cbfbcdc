package com.garletro.clone.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.ui.theme.AppColors

// Lays out one chat message: the avatar, the thinking block, the text or markdown,
// attachments, citations and the action buttons.
@Composable
private fun MessageBubble(
    entity: MessageEntity,
    cotVisible: Boolean,
    parseCitations: (String) -> List<UrlCitation>,
    parseAttachmentNames: (String) -> List<String>,
    onCopy: () -> Unit,
    onReadAloud: () -> Unit,
    onRegenerate: (() -> Unit)?
) {
    // Only the exact role "user" is drawn on the right; every other role value is drawn as the
    // assistant, on the left.
    val isUser = entity.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!isUser) {
            Avatar(false)
            Spacer(Modifier.width(8.dp))
        }
        // The user column is capped at 300dp so short messages hug the right edge, while the
        // assistant column takes all width left after the avatar through weight.
        Column(
            modifier = if (isUser) Modifier.widthIn(max = 300.dp) else Modifier.weight(1f),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            // Thinking block (开启深度思考时)
            if (!isUser && cotVisible && !entity.thinking.isNullOrEmpty()) {
                ThinkingBlock(
                    entity.thinking,
                    entity.thinkingElapsed,
                    false
                )
                Spacer(Modifier.height(8.dp))
            }

            val bubbleShape = if (isUser) {
                // The arguments run topStart, topEnd, bottomEnd, bottomStart, so the sharp 4dp
                // corner sits at bottom-right, beside the user avatar.
                RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
            } else {
                RoundedCornerShape(6.dp)
            }
            Box(
                modifier = Modifier
                    .clip(bubbleShape)
                    .background(if (isUser) AppColors.bubbleUser else Color.Transparent)
                    .padding(if (isUser) 12.dp else 0.dp)
            ) {
                if (isUser) {
                    Column {
                        Text(
                            text = entity.content,
                            color = AppColors.onBubbleUser,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // 文件附件chips
                        val names = parseAttachmentNames(entity.attachmentNamesJson)
                        if (names.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            names.forEach { n ->
                                Text(
                                    "📎 $n",
                                    color = AppColors.onBubbleUser,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                } else {
                    // Empty content becomes the failure label only when isError is set; otherwise
                    // an empty markdown block is drawn.
                    val text = entity.content.ifEmpty {
                        if (entity.isError) "生成失败" else ""
                    }
                    MarkdownText(text)
                }
            }

            // Citations card (searchResults)
            val citations = parseCitations(entity.searchResultsJson)
            // Citations are parsed for every message but drawn only under assistant replies.
            if (!isUser && citations.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                CitationsCard(citations)
            }

            // Action row (assistant)
            if (!isUser && entity.content.isNotEmpty()) {
                // The row depends on the raw content, so an errored message with empty content
                // shows its failure label but no copy, read-aloud or retry buttons.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(onClick = onCopy, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.ContentCopy, "复制", modifier = Modifier.size(14.dp))
                    }
                    IconButton(onClick = onReadAloud, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.VolumeUp, "朗读", modifier = Modifier.size(14.dp))
                    }
                    // The retry button is left out entirely when no callback is passed, rather
                    // than shown disabled.
                    if (onRegenerate != null) {
                        IconButton(onClick = onRegenerate, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Reply, "重试", modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
        }
        // The user avatar goes after the column so it sits at the right edge, mirroring the
        // assistant layout.
        if (isUser) {
            Spacer(Modifier.width(8.dp))
            Avatar(true)
        }
    }
}
