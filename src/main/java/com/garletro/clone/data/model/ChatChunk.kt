/*
 * Models one streamed chunk as Gson reads it: each choice holds a Delta of new text plus optional
 * finish_reason and full message.
 */
package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 流式响应中的一个 data: 块 */
data class ChatChunk(
    val id: String? = null,
    val choices: List<Choice> = emptyList(),
    val usage: Usage? = null
) {
    data class Choice(
        val index: Int = 0,
        val delta: Delta = Delta(),
        @SerializedName("finish_reason") val finishReason: String? = null,
        val message: ResponseMessage? = null
    )
}
