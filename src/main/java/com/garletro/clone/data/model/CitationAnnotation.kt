package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 引用标注：type 为 url_citation 时携带 [urlCitation]。 */
data class CitationAnnotation(
    val type: String? = "url_citation",
    @SerializedName("url_citation") val urlCitation: UrlCitation? = null
)
