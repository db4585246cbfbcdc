package com.garletro.clone.data.model

/** 请求消息：[content] 为纯文本 String，或多模态的 List<ContentPart>。 */
data class ChatMessage(
    val role: String,
    val content: Any
)
