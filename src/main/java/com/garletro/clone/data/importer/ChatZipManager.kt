/*
 * Saves chats to a zip backup and restores them. exportAll serializes every session with its
 * messages into one JSON array under the single entry ENTRY. importFromUri finds that entry and
 * rebuilds each chat by laying its JSON over freshly made defaults with fill. It then writes each
 * chat through the DAO. Both run on Dispatchers.IO and report errors through Result, not by
 * throwing.
 */
package com.garletro.clone.data.importer

import android.app.Application
import android.net.Uri
import com.garletro.clone.data.local.ChatDao
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.local.SessionEntity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chat backup as a zip holding one JSON entry, [ENTRY]: an array of {"session": …, "messages": […]}
 * with the entities as ChatDao stores them.
 */
class ChatZipManager(private val app: Application, private val dao: ChatDao) {

    /**
     * Counts from one import: chats written, messages stored, and message items dropped for
     * lacking an object shape, a non-blank role or content.
     */
    data class ImportResult(val sessions: Int, val messages: Int, val skipped: Int)

    private val gson = Gson()

    /** Writes every chat with its messages to [uri]; returns the number of chats written. */
    suspend fun exportAll(uri: Uri): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val sessions = dao.getSessions(Int.MAX_VALUE)
            val chats = JsonArray()
            for (s in sessions) {
                chats.add(JsonObject().apply {
                    add("session", gson.toJsonTree(s))
                    add("messages", gson.toJsonTree(dao.getMessages(s.id)))
                })
            }
            val out = app.contentResolver.openOutputStream(uri) ?: error("无法写入所选文件")
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry(ENTRY))
                zip.write(gson.toJson(chats).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
            sessions.size
        }
    }

    /**
     * Reads a zip written by [exportAll] back. Each chat replaces a stored chat with the same id;
     * messages without a role or content are skipped and counted.
     */
    suspend fun importFromUri(uri: Uri): Result<ImportResult> = withContext(Dispatchers.IO) {
        runCatching {
            val input = app.contentResolver.openInputStream(uri) ?: error("无法读取所选文件")
            // Entries are scanned in order until one is named ENTRY, and any others are skipped; a
            // zip without it fails the Result. readBytes then reads just that entry up to its end.
            val json = ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.firstOrNull { it.name == ENTRY }
                    ?: error("不是有效的对话备份（缺少 $ENTRY）")
                zip.readBytes().toString(Charsets.UTF_8)
            }
            var sessions = 0
            var messages = 0
            var skipped = 0
            for (item in JsonParser.parseString(json).asJsonArray) {
                val chat = item.asJsonObject
                val s = chat.getAsJsonObject("session") ?: JsonObject()
                val now = System.currentTimeMillis()
                // A session with no id gets a fresh random one, so it is added as a new chat
                // instead of replacing a stored one. The fixed title and the import time below are
                // used only where the stored JSON lacks them.
                val id = s.string("id") ?: "chat-" + UUID.randomUUID()
                val session = fill(gson.toJsonTree(SessionEntity(id, "导入的对话", now, now)).asJsonObject, s, SessionEntity::class.java)
                val list = ArrayList<MessageEntity>()
                chat.getAsJsonArray("messages")?.forEach { m ->
                    val o = m.takeIf { it.isJsonObject }?.asJsonObject
                    val role = o?.string("role")
                    val content = o?.string("content")
                    // Content may be an empty string and still be kept; only a missing object, a
                    // missing or blank role, or missing content counts as skipped. Example: three
                    // messages, one with role "", give messages 2 and skipped 1.
                    if (o == null || role.isNullOrBlank() || content == null) {
                        skipped++
                    } else {
                        val base = gson.toJsonTree(MessageEntity(sessionId = id, role = role, content = content)).asJsonObject
                        list += fill(base, o, MessageEntity::class.java)
                    }
                }
                // Each chat is written as soon as it is read, so a failure in a later chat leaves
                // the earlier ones stored while the Result reports failure.
                dao.upsertSession(session)
                dao.replaceMessages(id, list)
                sessions++
                messages += list.size
            }
            ImportResult(sessions, messages, skipped)
        }
    }

    /** Lays [given]'s non-null fields over the defaults in [base], so missing fields keep them. */
    private fun <T> fill(base: JsonObject, given: JsonObject, type: Class<T>): T {
        // JSON nulls are skipped so they cannot erase a default; every other value, of any shape,
        // replaces the base entry with the same key.
        for ((k, v) in given.entrySet()) if (!v.isJsonNull) base.add(k, v)
        return gson.fromJson(base, type)
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        const val ENTRY = "chats.json"
    }
}
