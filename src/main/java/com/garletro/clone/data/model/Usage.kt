package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/**
 * 本次请求的 Token 用量统计，所有字段都可空。
 */
data class Usage(
    @SerializedName("prompt_tokens") val promptTokens: Int? = null,
    @SerializedName("completion_tokens") val completionTokens: Int? = null,
    @SerializedName("total_tokens") val totalTokens: Int? = null
)
