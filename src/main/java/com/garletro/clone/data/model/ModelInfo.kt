package com.garletro.clone.data.model

import com.google.gson.annotations.SerializedName

/** 模型列表中的一项 */
data class ModelInfo(
    val id: String = "",
    @SerializedName("owned_by") val ownedBy: String? = null
)
