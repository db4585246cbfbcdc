package com.garletro.clone

import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.ContentPart
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Calls the repository's request-building helpers directly, without the network. It checks
 * buildRequest's optional fields, sanitizeParts' filtering of content parts, and buildMessages'
 * turning of stored history into API messages.
 */
class RepositoryTest : AppTest() {
    private val repo get() = app.services.repository

    @Test
    fun requestCarriesSearchToolsThinkingAndTitleOnlyWhenAsked() {
        val on = repo.buildRequest("deepseek-flash", emptyList(), thinkingEnabled = true, searchEnabled = true, autoTitle = true)
        assertEquals(listOf("deepseek_web_search", "deepseek_read_url"), on.tools?.map { it.name })
        // Turning thinking on also sets the reasoning effort to high.
        assertEquals("enabled" to "high", on.thinking?.type to on.reasoningEffort)
        assertEquals(true, on.titleOptions?.enabled)
        val off = repo.buildRequest("deepseek-flash", emptyList(), thinkingEnabled = false, searchEnabled = false)
        assertEquals("disabled", off.thinking?.type)
        // This Elvis chain passes only if tools, reasoningEffort and titleOptions are all null.
        assertNull(off.tools ?: off.reasoningEffort ?: off.titleOptions)
        // Nulls stay out of the JSON that is sent.
        assertEquals(false, Gson().toJson(off).contains("tools"))
    }

    @Test
    fun partsAreFilteredAndMessagesBuiltFromHistory() {
        val parts = repo.sanitizeParts(listOf(
            ContentPart(type = "text", text = "x", fileId = "file-1"),
            ContentPart(type = "text", text = " "),
            ContentPart(type = "file", fileData = "ZGF0YQ=="),
            ContentPart(type = "image_url"),
            ContentPart(type = "video", text = "v"),
        ))
        // A text part carrying a fileId becomes a file part holding just that id. Blank text, a
        // bare image_url and the unknown video type are dropped, and inline file data gets the
        // filename attachment.
        assertEquals(listOf(ContentPart(type = "file", fileId = "file-1"), ContentPart(type = "file", fileData = "ZGF0YQ==", filename = "attachment")), parts)

        val history = listOf(
            MessageEntity(sessionId = "s", role = "user", content = "看这个", fileRefsJson = Gson().toJson(listOf(ContentPart(type = "file", fileId = "file-2")))),
            MessageEntity(sessionId = "s", role = "system", content = "skip"),
            MessageEntity(sessionId = "s", role = "user", content = "broken refs", fileRefsJson = "not json"),
            MessageEntity(sessionId = "s", role = "assistant", content = "好的"),
        )
        // The blank first argument adds no message, and the system row is skipped. The last entry
        // is the new user turn with empty text, because the bare image part is filtered out.
        val messages = repo.buildMessages(" ", history, "", listOf(ContentPart(type = "image_url")))
        assertEquals(listOf("user", "user", "assistant", "user"), messages.map { it.role })
        // Stored file refs turn a user message into a list of parts: the text first, then the
        // file.
        assertEquals(listOf(ContentPart(type = "text", text = "看这个"), ContentPart(type = "file", fileId = "file-2")), messages[0].content)
        // Refs that cannot be parsed leave the message as plain text.
        assertEquals(listOf("broken refs", "好的", ""), messages.drop(1).map { it.content })
    }
}
