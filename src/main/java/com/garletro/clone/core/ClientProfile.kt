package com.garletro.clone.core

/**
 * A no-argument instance uses ApiConfig.DEFAULT_USER_AGENT.
 */
data class ClientProfile(
    /** 对外 User-Agent，默认与 [ApiConfig.DEFAULT_USER_AGENT] 一致。 */
    val userAgent: String = ApiConfig.DEFAULT_USER_AGENT
)
