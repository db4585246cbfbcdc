/*
 * Lists the selectable models with display text and a flag for image support.
 */
package com.garletro.clone.core

data class ModelOption(val id: String, val label: String, val desc: String, val supportsVision: Boolean) {
    companion object {
        val ALL = listOf(
            ModelOption(ApiConfig.MODEL_FLASH, "DeepSeek Fast", "V4.1 Flash · 快速，支持图片", true),
            ModelOption(ApiConfig.MODEL_PRO, "DeepSeek Expert", "V4 Pro · 深度推理", false)
        )
        /**
         * Unknown ids fall back to the first entry, the Flash model, so a lookup never returns
         * null.
         */
        fun find(id: String) = ALL.find { it.id == id } ?: ALL[0]
    }
}
