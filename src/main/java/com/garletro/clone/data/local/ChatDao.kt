/*
 * Keeps chat sessions and their messages in memory and persists each whole list as one Gson JSON
 * string in SharedPreferences. Both lists are read once at construction. Each mutating method
 * edits the in-memory list under a shared lock, then rewrites the affected key or keys and
 * republishes state. Session changes refresh one flow sorted pinned-first, then newest-first.
 * Message changes refresh every per-session flow that observeMessages has created, ordered by
 * messageId then uid.
 */
package com.garletro.clone.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SharedPreferences + Gson 持久化的本地 DAO。
 * 对外暴露 Flow 以便 UI 响应式更新。
 */
class ChatDao(context: Context) {

    private val prefs = context.getSharedPreferences("deepseek_chat_db", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val sessionListType = object : TypeToken<MutableList<SessionEntity>>() {}.type
    private val messageListType = object : TypeToken<MutableList<MessageEntity>>() {}.type

    /**
     * If a key is missing, blank or unparsable, load returns null and the list starts empty, so
     * the next save overwrites the stored value.
     */
    private var sessions: MutableList<SessionEntity> = load(KEY_SESSIONS, sessionListType) ?: mutableListOf()
    private var messages: MutableList<MessageEntity> = load(KEY_MESSAGES, messageListType) ?: mutableListOf()

    /**
     * Starts in the pinned/updatedAt order that saveSessions emits.
     */
    private val sessionsFlow = MutableStateFlow(sortedSessions())
    /**
     * Keyed by session id and filled only by observeMessages. Entries stay after deletion, so a
     * deleted session's flow just receives an empty list.
     */
    private val messageFlows = mutableMapOf<String, MutableStateFlow<List<MessageEntity>>>()

    private val lock = Any()

    /**
     * Any exception, including a Gson parse failure, becomes null rather than propagating.
     */
    private fun <T> load(key: String, type: Type): T? {
        return try {
            val json = prefs.getString(key, null)
            if (json.isNullOrBlank()) null else gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * apply() writes to disk asynchronously, but the flow is set at once from memory. Callers
     * invoke this while holding lock.
     */
    private fun saveSessions() {
        prefs.edit().putString(KEY_SESSIONS, gson.toJson(sessions)).apply()
        sessionsFlow.value = sortedSessions()
    }

    private fun sortedSessions() = sessions.sortedWith(
        compareByDescending<SessionEntity> { it.pinned }.thenByDescending { it.updatedAt }
    )

    private fun saveMessages() {
        prefs.edit().putString(KEY_MESSAGES, gson.toJson(messages)).apply()
        val flows = messageFlows.keys.toList()
        for (sid in flows) {
            val flow = messageFlows[sid] ?: continue
            // Recomputed for every observed session on each message change. For example, two
            // messages with messageId 2 and uids 7 and 5 emit uid 5 first.
            flow.value = messages.filter { it.sessionId == sid }
                .sortedWith(compareBy<MessageEntity> { it.messageId }.thenBy { it.uid })
        }
    }

    // ── Sessions ───────────────────────────────────────────────────
    fun observeSessions(): Flow<List<SessionEntity>> = sessionsFlow.asStateFlow()

    /**
     * Unlike observeSessions, this ignores pinned. A negative limit makes take throw.
     */
    suspend fun getSessions(limit: Int): List<SessionEntity> = synchronized(lock) {
        sessions.sortedByDescending { it.updatedAt }.take(limit)
    }

    suspend fun getSession(id: String): SessionEntity? = synchronized(lock) {
        sessions.firstOrNull { it.id == id }
    }

    suspend fun upsertSession(session: SessionEntity) = synchronized(lock) {
        val idx = sessions.indexOfFirst { it.id == session.id }
        if (idx >= 0) sessions[idx] = session else sessions.add(session)
        saveSessions()
    }

    /**
     * Once titleEdited is true, a later non-manual rename keeps it true. An unknown id still
     * triggers a save and re-emit.
     */
    suspend fun updateTitle(id: String, title: String, manual: Boolean = false) = synchronized(lock) {
        val idx = sessions.indexOfFirst { it.id == id }
        if (idx >= 0) {
            sessions[idx] = sessions[idx].copy(
                title = title,
                updatedAt = System.currentTimeMillis(),
                titleEdited = manual || sessions[idx].titleEdited
            )
        }
        saveSessions()
    }

    /**
     * updatedAt is left unchanged here, so the session keeps its place in the sorted flow.
     */
    suspend fun updateSummary(id: String, summary: String?, upToMessageId: Int) = synchronized(lock) {
        val idx = sessions.indexOfFirst { it.id == id }
        if (idx >= 0) {
            sessions[idx] = sessions[idx].copy(contextSummary = summary, summaryUpToMessageId = upToMessageId)
        }
        saveSessions()
    }

    suspend fun setPinned(id: String, pinned: Boolean) = synchronized(lock) {
        val idx = sessions.indexOfFirst { it.id == id }
        if (idx >= 0) {
            sessions[idx] = sessions[idx].copy(pinned = pinned)
        }
        saveSessions()
    }

    /**
     * Removes the session's messages as well, so both keys are rewritten.
     */
    suspend fun deleteSession(id: String) = synchronized(lock) {
        sessions.removeAll { it.id == id }
        messages.removeAll { it.sessionId == id }
        saveSessions()
        saveMessages()
    }

    // ── Messages ───────────────────────────────────────────────────
    fun observeMessages(sessionId: String): Flow<List<MessageEntity>> = synchronized(lock) {
        messageFlows.getOrPut(sessionId) {
            MutableStateFlow(
                messages.filter { it.sessionId == sessionId }
                    .sortedWith(compareBy<MessageEntity> { it.messageId }.thenBy { it.uid })
            )
        }.asStateFlow()
    }

    suspend fun getMessages(sessionId: String): List<MessageEntity> = synchronized(lock) {
        messages.filter { it.sessionId == sessionId }
            .sortedWith(compareBy<MessageEntity> { it.messageId }.thenBy { it.uid })
    }

    /**
     * A uid of 0 means unassigned: with a current maximum of 41 the message gets 42, and in an
     * empty store it gets 1. A nonzero uid is kept as given, unchecked for duplicates.
     */
    suspend fun insertMessage(message: MessageEntity): Long = synchronized(lock) {
        val newUid = if (message.uid == 0L) {
            (messages.maxOfOrNull { it.uid } ?: 0L) + 1L
        } else message.uid
        val saved = message.copy(uid = newUid)
        messages.add(saved)
        saveMessages()
        return newUid
    }

    suspend fun updateMessage(message: MessageEntity) = synchronized(lock) {
        // Matches by uid only. An unknown uid leaves the list unchanged but still re-emits.
        val idx = messages.indexOfFirst { it.uid == message.uid }
        if (idx >= 0) messages[idx] = message
        saveMessages()
    }

    suspend fun deleteMessage(uid: Long) = synchronized(lock) {
        messages.removeAll { it.uid == uid }
        saveMessages()
    }

    suspend fun deleteMessages(sessionId: String) = synchronized(lock) {
        messages.removeAll { it.sessionId == sessionId }
        saveMessages()
    }

    /**
     * Null when the session has no messages.
     */
    suspend fun maxMessageId(sessionId: String): Int? = synchronized(lock) {
        messages.filter { it.sessionId == sessionId }.maxOfOrNull { it.messageId }
    }

    suspend fun replaceMessages(sessionId: String, list: List<MessageEntity>) = synchronized(lock) {
        messages.removeAll { it.sessionId == sessionId }
        // The maximum is taken after removal, so uids freed by this session can be reused. For
        // example, if other sessions top out at 10, three incoming messages get 11, 12 and 13, and
        // their own uids and sessionId are overwritten.
        var uid = messages.maxOfOrNull { it.uid } ?: 0L
        for (m in list) {
            uid++
            messages.add(m.copy(uid = uid, sessionId = sessionId))
        }
        saveMessages()
    }

    companion object {
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_MESSAGES = "messages"
    }
}
