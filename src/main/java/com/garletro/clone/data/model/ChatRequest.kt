package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 对话补全请求；为 null 的可选字段不会写入 JSON。 */
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = false,
    @SerializedName("max_tokens") val maxTokens: Int? = null,
    @SerializedName("stream_options") val streamOptions: StreamOptions? = null,
    val thinking: Thinking? = null,
    @SerializedName("reasoning_effort") val reasoningEffort: String? = null,
    val tools: List<BuiltinTool>? = null,
    @SerializedName("title_options") val titleOptions: TitleOption? = null
)
