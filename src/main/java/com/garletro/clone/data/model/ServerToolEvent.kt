/*
 * Holds a server tool event as nullable kind, status and action strings, each null by default.
 */
package com.garletro.clone.data.model

data class ServerToolEvent(
    val kind: String? = null,
    val status: String? = null,
    val action: String? = null
)
