package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/**
 * 响应消息。
 *
 * 字段契约：
 * - [reasoningContent]：思考过程（可选）。
 * - [annotations]：引用标注（可选）。
 * - [serverToolCalls]：服务端工具步骤（可选）。
 *
 * Gson 按字段名映射，无法识别的字段会被自动忽略。
 */
data class ResponseMessage(
    val role: String? = "assistant",
    val content: String? = null,
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    val annotations: List<CitationAnnotation>? = null,
    @SerializedName("server_tool_calls") val serverToolCalls: List<ServerToolStep>? = null,
    val title: String? = null,
    val refusal: String? = null
)
