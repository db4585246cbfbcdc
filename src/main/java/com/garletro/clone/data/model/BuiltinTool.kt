package com.garletro.clone.data.model

/** 服务端内置工具（联网搜索 / 读取网页）。 */
data class BuiltinTool(
    val type: String,
    val name: String
)
