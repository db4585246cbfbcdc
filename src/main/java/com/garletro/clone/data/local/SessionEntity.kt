package com.garletro.clone.data.local

/**
 * Only id, title and timestamps are required; the defaults give an unpinned session without a
 * summary.
 */
data class SessionEntity(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pinned: Boolean = false,
    val modelType: String = "default",
    val source: String = "local",
    val titleEdited: Boolean = false,
    val contextSummary: String? = null,  // Compressed summary of older conversation turns
    val summaryUpToMessageId: Int = 0,   // Last messageId that was included in summary
)
