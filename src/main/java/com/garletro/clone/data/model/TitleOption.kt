package com.garletro.clone.data.model

/** 标题选项 */
data class TitleOption(
    val enabled: Boolean = true
)
