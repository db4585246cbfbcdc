package com.garletro.clone

import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Imports a hand-built zip holding chats.json through zipManager and checks how malformed entries
 * are counted and filled in.
 */
class ChatZipManagerTest : AppTest() {
    @Test
    fun brokenMessagesAreSkippedAndCountedAndMissingFieldsGetDefaults() = runBlocking {
        val zip = File.createTempFile("chats", ".zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("chats.json"))
            it.write("""[{"session":{"id":"c1"},"messages":[
                {"role":"user","content":"hi","messageId":1},{"content":"no role"},{"role":" ","content":"x"},
                {"role":"assistant"},"not an object"]}]""".toByteArray())
        }
        val result = app.services.zipManager.importFromUri(Uri.fromFile(zip)).getOrThrow()
        // Only the first message has both a role and content. The other four, with no role, a
        // blank role, no content or no object at all, are skipped.
        assertEquals(Triple(1, 1, 4), Triple(result.sessions, result.messages, result.skipped))
        val session = app.services.dao.getSession("c1")!!
        // The session had no title and so gets 导入的对话, and the message had no status and so gets
        // FINISHED.
        assertEquals("导入的对话" to "FINISHED", session.title to app.services.dao.getMessages("c1").single().status)
    }
}
