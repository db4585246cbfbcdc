package com.garletro.clone.data.repository

import com.garletro.clone.core.ApiConfig
import com.garletro.clone.data.local.ChatDao
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.model.ChatMessage
import com.garletro.clone.data.model.ChatRequest
import com.garletro.clone.data.remote.DeepSeekApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Context handling for chats.
 *
 *  - Rolling compression: once a conversation grows past [COMPRESS_TRIGGER] messages the
 *    older part is folded into a running summary and only [KEEP_RECENT] messages, plus any turns
 *    not yet summarized, are sent verbatim.
 *  - Persistent memory: small durable facts about the user are distilled and reused
 *    across conversations.
 *
 * Auxiliary work (summaries / fact extraction) uses the flash model.
 */
class ContextEngine(
    private val api: DeepSeekApi,
    private val store: SecureStore,
    private val dao: ChatDao,
) {
    private val gson = Gson()

    // ---------- Persistent memory ----------

    fun memoryEnabled(): Boolean = store.memoryEnabled
    fun memoryFacts(): List<String> = readFacts()

    fun setMemoryFacts(list: List<String>) {
        val clean = list.map { it.trim() }.filter { it.isNotEmpty() }.take(MAX_FACTS)
        store.memoryFactsJson = gson.toJson(clean)
    }

    fun clearMemory() { store.memoryFactsJson = "[]" }

    private fun readFacts(): List<String> = try {
        // A missing or malformed stored value yields an empty list instead of an error.
        gson.fromJson<List<String>?>(store.memoryFactsJson, object : TypeToken<List<String>>() {}.type)
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Builds the system persona, appending memory + a stored summary when present. */
    fun buildSystemPrompt(contextSummary: String?): String {
        val sb = StringBuilder(BASE_PERSONA)
        if (store.memoryEnabled) {
            val facts = readFacts()
            if (facts.isNotEmpty()) {
                sb.append("\n\n# 关于用户的长期记忆\n")
                sb.append("以下是跨会话积累的用户信息，请在相关时自然参考，不要生硬复述，也不要向用户声明记忆的存在。\n")
                facts.forEach { sb.append("- ").append(it).append('\n') }
            }
        }
        if (!contextSummary.isNullOrBlank()) {
            sb.append("\n\n# 更早对话的压缩摘要\n")
            sb.append("以下是本次会话较早轮次的摘要，用于保持上下文连续性；最近的对话原文会附在后面。\n")
            sb.append(contextSummary.trim())
        }
        return sb.toString()
    }

    // ---------- Automatic learning ----------

    /**
     * Distill durable user facts from the latest exchange and merge into memory.
     */
    suspend fun learn(userText: String, assistantText: String): List<String> = withContext(Dispatchers.IO) {
        // When learning is skipped, the current facts are returned unchanged.
        if (!store.memoryEnabled || userText.isBlank() || assistantText.isBlank()) return@withContext readFacts()
        val existing = readFacts()
        val instruction = """
你是「长期记忆提取器」。从下面这一轮对话中，抽取值得跨会话长期记住的【关于用户】的稳定信息，例如：身份/职业、明确偏好、长期目标、常用技术栈、反复出现的设定、重要决定。
不要抽取：一次性问题、寒暄、临时数据、助手自己的话、猜测。
已有记忆里已经出现过的内容不要重复。

严格只输出一个 JSON 字符串数组，例如 ["用户偏好简洁回答","用户是大二学生"]。若没有值得记住的新信息，输出 []。不要输出解释、Markdown 或代码块。

已有记忆（避免重复）：
${gson.toJson(existing)}
""".trimIndent()
        // Each side is capped at 1500 characters to keep the extraction prompt bounded.
        val input = "用户：${userText.take(1500)}\n\n助手：${assistantText.take(1500)}"
        val raw = oneShot(instruction, input, maxTokens = 300) ?: return@withContext existing
        val newFacts = parseFacts(raw)
        if (newFacts.isEmpty()) return@withContext existing
        // Existing facts come first, so once 40 are stored, newly learned facts are cut by take
        // and never added. distinct runs after trimming, so facts that differ only in surrounding
        // whitespace merge.
        val merged = (existing + newFacts).map { it.trim() }.distinct().take(MAX_FACTS)
        setMemoryFacts(merged)
        merged
    }

    private fun parseFacts(raw: String): List<String> {
        // Code fences are stripped because the model may wrap the array in a json block despite
        // the instruction.
        val s = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // Try strict JSON array
        try {
            val list: List<String> = gson.fromJson(s, object : TypeToken<List<String>>() {}.type)
            return list.map { it.trim() }.filter { it.isNotEmpty() && it.length < 200 }
        } catch (_: Exception) { /* fall through */ }
        // Fallback: bullet or numbered lines
        return s.lines()
            .map { it.trim().removePrefix("- ").removePrefix("* ").removePrefix("• ").replace(Regex("^\\d+[.、]\\s*"), "").trim().trim('"', ',') }
            .filter { it.isNotEmpty() && it.length < 200 && it != "[]" }
    }

    // ---------- Rolling compression ----------

    /**
     * Returns the session's stored summary together with the messages to actually send:
     * when compression is enabled and the history is long, those the summary doesn't cover yet
     * (at least the most recent [KEEP_RECENT]), otherwise at most the last [MAX_RAW_HISTORY].
     */
    suspend fun prepareHistory(
        sessionId: String,
        history: List<MessageEntity>,
    ): Pair<String?, List<MessageEntity>> = withContext(Dispatchers.IO) {
        val session = dao.getSession(sessionId)
        val summary = session?.contextSummary

        // With 31 messages, compression on and the first 7 summarized, the last 24 are sent.
        // Turns that no summary covers yet (before the first one, or after a failed request) are
        // sent too, up to 60 like the raw cap. With compression off or 30 or fewer messages, up to
        // 60 are sent raw.
        if (!store.compressionEnabled || history.size <= COMPRESS_TRIGGER) {
            return@withContext summary to history.takeLast(MAX_RAW_HISTORY)
        }
        val uncovered = history.count { it.messageId > (session?.summaryUpToMessageId ?: 0) }
        val recent = history.takeLast(uncovered.coerceIn(KEEP_RECENT, MAX_RAW_HISTORY))
        summary to recent
    }

    /** Folds older messages not yet covered by the session's summary into it. */
    suspend fun compressInBackground(sessionId: String, history: List<MessageEntity>): Unit = withContext(Dispatchers.IO) {
        if (!store.compressionEnabled || history.size <= COMPRESS_TRIGGER) return@withContext
        val session = dao.getSession(sessionId) ?: return@withContext
        val older = history.dropLast(KEEP_RECENT)
        if (older.isEmpty()) return@withContext
        // Only summarize turns not already covered by [summaryUpToMessageId], and only as many as
        // fit whole in the summary input's 6000 characters (each line is a 3-character speaker
        // prefix, at most 500 characters and a newline); the rest wait for the next run.
        var inputChars = 0
        val newSlice = older.filter { it.messageId > session.summaryUpToMessageId }
            .takeWhile { inputChars += it.content.take(500).length + 4; inputChars <= 6000 }
        if (newSlice.isEmpty()) return@withContext

        val newSummary = requestSummary(session.contextSummary, newSlice) ?: return@withContext
        // The coverage mark is set to the newest summarized message, so the next run picks up the
        // turns after it that have left the verbatim window. It is written only after a summary
        // comes back, so a failed or empty request leaves the mark unchanged and the same slice is
        // retried later.
        val coverId = newSlice.last().messageId
        dao.updateSummary(sessionId, newSummary, coverId)
    }

    private suspend fun requestSummary(previous: String?, olderSlice: List<MessageEntity>): String? {
        // Newlines are flattened so each message stays on one speaker-prefixed line. Each message
        // is capped at 500 characters and the whole transcript at 6000.
        val convo = olderSlice.joinToString("") { e ->
            val who = if (e.role == "user") "用户" else "助手"
            "$who：${e.content.replace('\n',' ').take(500)}\n"
        }.take(6000)

        val instruction = buildString {
            append("你是「上下文压缩器」。请把下面的对话记录压缩成一份简洁的中文摘要。\n")
            append("必须保留：用户提出的目标与约束、已确认的事实与数据、做出的决定、重要结论、未完成事项、涉及的专有名词与文件名。\n")
            append("丢弃：寒暄、重复表述、冗长推理过程。\n")
            append("只输出摘要正文，不要输出解释、标题或 Markdown 代码块，控制在 600 字以内。\n")
            if (!previous.isNullOrBlank()) {
                append("\n这是已有摘要，请在此基础上合并更新（去重、保留最新结论）：\n")
                append(previous.take(1200))
            }
        }
        return oneShot(instruction, convo, maxTokens = 700)
    }

    suspend fun clearSummary(sessionId: String): Unit = withContext(Dispatchers.IO) {
        // Resetting the mark to 0 means the next compression re-summarizes every older message
        // with an id above 0.
        dao.updateSummary(sessionId, null, 0)
    }

    // ---------- One-shot non-streaming completion ----------

    private suspend fun oneShot(instruction: String, input: String, maxTokens: Int): String? = try {
        val req = ChatRequest(
            model = ApiConfig.MODEL_FLASH,
            messages = listOf(ChatMessage("system", instruction), ChatMessage("user", input)),
            stream = false,
            maxTokens = maxTokens,
        )
        // A timeout throws inside the try, so it yields null the same way as a failed response or
        // an empty reply.
        withTimeout(AUX_TIMEOUT_MS) {
            val resp = api.chatCompletions(req)
            if (resp.isSuccessful)
                resp.body()?.choices?.firstOrNull()?.message?.content?.trim()?.takeIf { it.isNotEmpty() }
            else null
        }
    } catch (e: Exception) { null }

    companion object {
        /** History size above which compression kicks in. */
        const val COMPRESS_TRIGGER = 30
        /** Most recent turns always sent verbatim. */
        const val KEEP_RECENT = 24
        /** Hard cap of raw turns if compression disabled (older ones dropped). */
        const val MAX_RAW_HISTORY = 60
        /** Cap on persisted memory facts. */
        const val MAX_FACTS = 40

        private const val AUX_TIMEOUT_MS = 25_000L

        private const val BASE_PERSONA = "You are a helpful AI assistant. Answer clearly and concisely in the user's language."
    }
}
