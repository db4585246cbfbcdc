package com.garletro.clone.data.model

/**
 * 服务端工具调用。
 *
 * @property kind 工具类型。
 * @property status 工具状态。
 * @property action 工具动作描述。
 */
data class ServerToolCall(
    val kind: String? = null,
    val status: String? = null,
    val action: String? = null
)
