package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 多模态内容部件：text / image_url / file（引用已上传的 file_id，或内联 file_data）。 */
data class ContentPart(
    val type: String,
    val text: String? = null,
    @SerializedName("image_url") val imageUrl: Map<String, String>? = null,
    @SerializedName("file_id") val fileId: String? = null,
    @SerializedName("file_data") val fileData: String? = null,
    val filename: String? = null
)
