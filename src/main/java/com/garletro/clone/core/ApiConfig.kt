/*
 * Holds the string constants used with the backend: endpoints, user agent, upload purposes, model
 * ids, thinking flags, effort levels and tool names, plus a model-id normalizer.
 */
package com.garletro.clone.core

/**
 * 与后端协议对齐：模型名、思考模式、代理工具、处理模式。
 */
object ApiConfig {
    const val BASE_URL = "https://api.garletro.com/"
    const val API_KEY_URL = "https://platform.garletro.com/api_keys"
    const val DEFAULT_USER_AGENT = "CyberWhale/1.0 (Android)"

    const val PURPOSE_USER_DATA = "user_data"
    const val PURPOSE_TEXT_RECOGNITION = "text_recognition"
    const val PURPOSE_RICH_LAYOUT = "rich_layout_recognition"

    const val MODEL_PRO = "deepseek-v4-pro"
    const val MODEL_FLASH = "deepseek-flash"

    /** 思考模式：enabled / disabled。 */
    const val THINK_ENABLED = "enabled"
    const val THINK_DISABLED = "disabled"

    const val EFFORT_MAX = "max"
    const val EFFORT_HIGH = "high"
    const val EFFORT_LOW = "low"

    const val TOOL_WEB_SEARCH = "deepseek_web_search"
    const val TOOL_READ_URL = "deepseek_read_url"

    /**
     * Only the two known ids pass through; null or any other value becomes MODEL_FLASH.
     */
    fun normalizeModel(raw: String?): String = when (raw) {
        MODEL_PRO, MODEL_FLASH -> raw
        else -> MODEL_FLASH
    }
}
