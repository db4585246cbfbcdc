package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/**
 * 流式响应配置。
 *
 * @property includeUsage 是否返回 token 使用情况。默认 true。
 */
data class StreamOptions(
    @SerializedName("include_usage") val includeUsage: Boolean = true
)
