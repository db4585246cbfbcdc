package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 引用链接 */
data class UrlCitation(
    val title: String? = null,
    val url: String? = null,
    @SerializedName("start_index") val startIndex: Int? = null,
    @SerializedName("end_index") val endIndex: Int? = null
)
