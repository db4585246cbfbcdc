package com.garletro.clone.data.model

/** GET models 的响应 */
data class ModelListResponse(
    val data: List<ModelInfo> = emptyList()
)
