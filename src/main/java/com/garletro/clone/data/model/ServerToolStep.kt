package com.garletro.clone.data.model

/** 服务端工具步骤：一次工具调用的集合 */
data class ServerToolStep(
    val calls: List<ServerToolCall>? = null
)
