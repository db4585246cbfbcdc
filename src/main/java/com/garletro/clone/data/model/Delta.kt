package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 流式增量：正文、思考、服务端工具事件、引用标注、自动标题，均可空。 */
data class Delta(
    val content: String? = null,
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    @SerializedName("server_tool_event") val serverToolEvent: ServerToolEvent? = null,
    val annotations: List<CitationAnnotation>? = null,
    val title: String? = null
)
