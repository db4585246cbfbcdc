/*
 * Holds one stored chat message: its session, ids with an optional parent, role, text, optional
 * thinking data, JSON-encoded search results, file references and attachment names.
 */
package com.garletro.clone.data.local

/**
 * Defaults give uid 0, status FINISHED and no error.
 */
data class MessageEntity(
    val uid: Long = 0,
    val sessionId: String,
    val messageId: Int = 0,
    val parentId: Int? = null,
    val role: String,
    val content: String,
    val thinking: String? = null,
    val thinkingElapsed: Double? = null,
    val searchResultsJson: String? = null,
    val modelType: String? = null,
    val thinkingEnabled: Boolean = false,
    val searchEnabled: Boolean = false,
    val status: String = "FINISHED",
    val insertedAt: Double = 0.0,
    val fileRefsJson: String? = null,
    val attachmentNamesJson: String? = null,
    val isError: Boolean = false,
)
