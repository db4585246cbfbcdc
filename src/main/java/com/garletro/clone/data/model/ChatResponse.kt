/*
 * Models a non-streamed completion: each choice carries the whole reply in message, with
 * finish_reason read from its snake_case key.
 */
package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 非流式对话补全的响应 */
data class ChatResponse(
    val id: String? = null,
    val choices: List<Choice> = emptyList(),
    val usage: Usage? = null
) {
    data class Choice(
        val index: Int = 0,
        val message: ResponseMessage? = null,
        @SerializedName("finish_reason") val finishReason: String? = null
    )
}
