package com.garletro.clone.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation

/**
 * Builds the chat list for a lazy list. State values are read inside invoke, so a change in any of
 * them rebuilds the items.
 */
internal class ChatListContent(
    private val messages: State<List<MessageEntity>>,
    private val isGenerating: State<Boolean>,
    private val cotVisible: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val thinkingEnabled: MutableState<Boolean>,
    private val searchEnabled: MutableState<Boolean>,
    private val liveThinking: State<String>,
    private val liveContent: State<String>,
    private val toolEvents: State<List<ServerToolEvent>>,
    private val citations: State<List<UrlCitation>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyList: LazyListScope) {
        // The placeholder shows only when there are no messages and nothing is streaming, so it
        // never sits above the live reply.
        if (messages.value.isEmpty() && !isGenerating.value) {
            lazyList.item { EmptyPlaceholder() }
        }
        // The list is read once so that count, key and each item index into the same list.
        val snapshotMessages = messages.value
        lazyList.items(
            count = snapshotMessages.size,
            key = { i -> messageKey(snapshotMessages[i]) },
            itemContent = { index ->
                val message = snapshotMessages[index]
                // Only the latest assistant reply offers a retry action.
                val isLastAssistant = message.role == "assistant" &&
                    messages.value.lastOrNull { it.role == "assistant" }?.uid == message.uid
                MessageBubble(
                    message = message,
                    cotVisible = cotVisible.value,
                    onToggleCot = bubbleAction1(viewModel),
                    onRegenerateCot = bubbleAction2(viewModel),
                    onCopy = bubbleCopy(context, message),
                    onRegenerate = bubbleRegenerate(viewModel, message),
                    onRetry = if (isLastAssistant && !isGenerating.value) {
                        bubbleRetry(viewModel, thinkingEnabled, searchEnabled)
                    } else null
                )
            }
        )
        // While generating, the live reply is added after all stored messages, so streamed text
        // always appears last.
        if (isGenerating.value) {
            lazyList.item {
                val streamState = rememberStreamState(
                    liveThinking, liveContent,
                    toolEvents, citations, cotVisible
                )
                LivePlaceholder(
                    streamState = streamState
                )
            }
        }
    }

}
