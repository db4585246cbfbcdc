/*
 * Fills a lazy list with one bubble per stored message, followed by an in-progress reply while
 * generation runs, or a hint when there is nothing to show. The object is passed where a
 * LazyListScope block is expected and reads only its constructor values, so callbacks built here
 * capture those values.
 */
package com.garletro.clone.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation

/**
 * Builds the chat list for a lazy list. It is built anew on every recomposition of the list, so
 * the values it holds are the current ones.
 */
internal class ChatListContent(
    private val messages: List<MessageEntity>,
    private val isGenerating: Boolean,
    private val cotVisible: Boolean,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val thinkingEnabled: Boolean,
    private val searchEnabled: Boolean,
    private val liveThinking: String,
    private val liveContent: String,
    private val toolEvents: List<ServerToolEvent>,
    private val citations: List<UrlCitation>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyList: LazyListScope) {
        // The hint is skipped while generating, so an empty history with a running reply shows
        // only the live item.
        if (messages.isEmpty() && !isGenerating) {
            lazyList.item { EmptyChatHint() }
        }
        // Items are keyed by uid, so uids must be unique within messages, since duplicate keys
        // make the lazy list throw. Each composed item rescans the whole list to find the last
        // assistant reply; for roles user, assistant, user, assistant only the fourth gets
        // onRegenerate, and none does while generating.
        lazyList.items(
            count = messages.size,
            key = { i -> messages[i].uid },
            itemContent = { index ->
                val message = messages[index]
                // Only the latest assistant reply offers a retry action.
                val isLastAssistant = message.role == "assistant" &&
                    messages.lastOrNull { it.role == "assistant" }?.uid == message.uid
                MessageBubble(
                    entity = message,
                    cotVisible = cotVisible,
                    parseCitations = viewModel::parseCitations,
                    parseAttachmentNames = viewModel::parseAttachmentNames,
                    onCopy = { copyToClipboard(context, message.content) },
                    onReadAloud = { viewModel.readAloud(message.content) },
                    onRegenerate = if (isLastAssistant && !isGenerating) {
                        { viewModel.regenerate(thinkingEnabled, searchEnabled) }
                    } else null
                )
            }
        )
        // Appended after the stored messages, so the streaming reply always sits at the bottom
        // with its current text and tool events.
        if (isGenerating) {
            lazyList.item {
                LiveResponse(liveThinking, liveContent, toolEvents, citations, cotVisible)
            }
        }
    }

}
