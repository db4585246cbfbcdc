/*
 * Sits between the UI and three collaborators: the remote DeepSeekApi, the local ChatDao and the
 * SecureStore that holds the API key. All DAO access and the key check, upload and session helpers
 * move onto Dispatchers.IO with withContext, so callers can invoke them from the main thread. A
 * chat turn goes through buildMessages, which merges stored history with the new input, then
 * buildRequest, which wraps it as a streaming ChatRequest, then sendStream, which returns the raw
 * response with its SSE event flow. Stored attachments are JSON columns, and the parse helpers
 * turn them back into lists.
 */
package com.garletro.clone.data.repository

import com.garletro.clone.core.ApiConfig
import com.garletro.clone.data.local.ChatDao
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.data.model.BuiltinTool
import com.garletro.clone.data.model.ChatMessage
import com.garletro.clone.data.model.ChatRequest
import com.garletro.clone.data.model.ContentPart
import com.garletro.clone.data.model.ModelInfo
import com.garletro.clone.data.model.StreamOptions
import com.garletro.clone.data.model.Thinking
import com.garletro.clone.data.model.TitleOption
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.data.remote.DeepSeekApi
import com.garletro.clone.data.remote.SseParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

class Repository(
    private val api: DeepSeekApi,
    private val dao: ChatDao,
    private val store: SecureStore
) {
    /**
     * Built from the same api, store and dao instances as this repository, so both share them.
     */
    val context = ContextEngine(api, store, dao)

    // -------- 密钥 --------
    fun saveApiKey(key: String) { store.token = key.trim() }
    fun getApiKey(): String? = store.token
    /**
     * Null and blank both count as missing; because saveApiKey trims, a whitespace-only key is
     * saved as empty and reports false here.
     */
    fun hasApiKey(): Boolean = !store.token.isNullOrBlank()

    /** 用模型列表接口校验密钥是否可用 */
    suspend fun validateApiKey(): Result<List<ModelInfo>> = withContext(Dispatchers.IO) {
        try {
            val resp = api.listModels()
            // Success needs both a 2xx status and a non-null body; otherwise the failure message
            // keeps at most 200 characters of the error body.
            if (resp.isSuccessful && resp.body() != null) Result.success(resp.body()!!.data)
            else Result.failure(Exception("验证失败 HTTP ${resp.code()}: ${resp.errorBody()?.string()?.take(200)}"))
        } catch (e: Exception) { Result.failure(e) }
    }

    fun clearApiKey() = store.clearAll()

    // -------- 本地会话/消息 --------
    fun observeSessions() = dao.observeSessions()
    fun observeMessages(sessionId: String) = dao.observeMessages(sessionId)

    /**
     * The id is "chat-" plus a random UUID, and both timestamps get the same current time; the new
     * id is returned for navigation or later calls.
     */
    suspend fun createLocalSession(title: String = "新对话", modelType: String = ApiConfig.MODEL_FLASH): String =
        withContext(Dispatchers.IO) {
            val id = "chat-" + UUID.randomUUID()
            val now = System.currentTimeMillis()
            dao.upsertSession(SessionEntity(id, title, now, now, modelType = modelType))
            id
        }

    suspend fun renameSession(id: String, title: String) = withContext(Dispatchers.IO) {
        // Passes true as the edited flag, which is the titleEdited value applyAutoTitle checks
        // before overwriting.
        dao.updateTitle(id, title, true)
    }

    /** 由 AI 生成的自动标题应用；若用户已手动改名则不覆盖 */
    suspend fun applyAutoTitle(id: String, title: String) = withContext(Dispatchers.IO) {
        // Trims and caps the title at 60 characters, so an 80-character suggestion keeps its first
        // 60; whitespace-only input becomes empty and is ignored.
        val t = title.trim().take(60)
        if (t.isEmpty()) return@withContext
        // A missing session or a user-renamed one makes this a silent no-op.
        val cur = dao.getSession(id) ?: return@withContext
        if (cur.titleEdited) return@withContext
        dao.updateTitle(id, t, false)
    }

    suspend fun setPinned(id: String, pinned: Boolean) = withContext(Dispatchers.IO) {
        dao.setPinned(id, pinned)
    }

    suspend fun deleteSession(id: String) = withContext(Dispatchers.IO) { dao.deleteSession(id) }

    suspend fun upsertMessageLocal(message: MessageEntity): Long = withContext(Dispatchers.IO) {
        dao.insertMessage(message)
    }

    suspend fun updateMessageLocal(message: MessageEntity) = withContext(Dispatchers.IO) {
        dao.updateMessage(message)
    }

    suspend fun getSession(id: String): SessionEntity? =
        withContext(Dispatchers.IO) { dao.getSession(id) }

    suspend fun getModelForSession(id: String): String =
        withContext(Dispatchers.IO) {
            val s = dao.getSession(id)
            // A missing session passes null, leaving the fallback model to
            // ApiConfig.normalizeModel.
            ApiConfig.normalizeModel(s?.modelType)
        }

    suspend fun setSessionModel(id: String, model: String) = withContext(Dispatchers.IO) {
        // Returns null when the session is absent; otherwise copy keeps every other field and only
        // swaps modelType.
        val s = dao.getSession(id) ?: return@withContext null
        dao.upsertSession(s.copy(modelType = model))
    }

    // -------- 内容部件过滤 --------
    fun sanitizeParts(parts: List<ContentPart>): List<ContentPart> {
        // Branch order matters: any part with a non-blank fileId becomes a bare file reference
        // whatever its type, so a text part carrying fileId "f1" loses its text. Text needs
        // non-blank text, image_url a non-null imageUrl, and inline files need fileData, with
        // filename defaulting to "attachment". Order is preserved, and anything else is dropped.
        val out = arrayListOf<ContentPart>()
        for (p in parts) {
            when {
                !p.fileId.isNullOrBlank() -> out += ContentPart(type = "file", fileId = p.fileId)
                p.type == "text" && !p.text.isNullOrBlank() -> out += ContentPart(type = "text", text = p.text)
                p.type == "image_url" && p.imageUrl != null -> out += ContentPart(type = "image_url", imageUrl = p.imageUrl)
                p.type == "file" && !p.fileData.isNullOrBlank() -> {
                    out += ContentPart(type = "file", fileData = p.fileData, filename = p.filename ?: "attachment")
                }
                else -> { /* 丢弃不合规部件 */ }
            }
        }
        return out
    }

    fun buildMessages(
        systemPrompt: String,
        history: List<MessageEntity>,
        userText: String,
        userParts: List<ContentPart>? = null
    ): List<ChatMessage> {
        val list = arrayListOf<ChatMessage>()
        // The system prompt, when present, is always the first message.
        if (systemPrompt.isNotBlank()) list.add(ChatMessage("system", systemPrompt))
        // Roles other than user and assistant are skipped, so they never reach the request.
        for (m in history) when (m.role) {
            "user" -> {
                // Blank, malformed or fully filtered fileRefsJson falls back to a plain string
                // message; otherwise the text part goes first, followed by the stored parts.
                val stored = parseContentParts(m.fileRefsJson)?.let { sanitizeParts(it) }
                if (stored.isNullOrEmpty()) list.add(ChatMessage("user", m.content))
                else {
                    val mixed = arrayListOf<ContentPart>()
                    if (m.content.isNotBlank()) mixed += ContentPart(type = "text", text = m.content)
                    mixed += stored
                    list.add(ChatMessage("user", mixed))
                }
            }
            "assistant" -> list.add(ChatMessage("assistant", m.content))
        }
        // The new turn is always appended last as a user message, even when userText is blank and
        // no parts survive sanitizing.
        val cleaned = userParts?.let { sanitizeParts(it) }
        if (cleaned.isNullOrEmpty()) {
            list.add(ChatMessage("user", userText))
        } else {
            val mixed = arrayListOf<ContentPart>()
            if (userText.isNotBlank()) mixed += ContentPart(type = "text", text = userText)
            mixed += cleaned
            list.add(ChatMessage("user", mixed))
        }
        return list
    }

    // -------- 流式请求 --------
    fun buildRequest(
        model: String,
        messages: List<ChatMessage>,
        thinkingEnabled: Boolean,
        searchEnabled: Boolean,
        effort: String = ApiConfig.EFFORT_HIGH,
        autoTitle: Boolean = false
    ): ChatRequest {
        // Enabling search attaches both built-in tools, each using its ApiConfig name for both
        // constructor arguments; without search, tools is null.
        val tools = if (searchEnabled) {
            listOf(
                BuiltinTool(ApiConfig.TOOL_WEB_SEARCH, ApiConfig.TOOL_WEB_SEARCH),
                BuiltinTool(ApiConfig.TOOL_READ_URL, ApiConfig.TOOL_READ_URL)
            )
        } else null
        // Streaming and stream options are always on, and reasoningEffort is sent only when
        // thinking is enabled, so effort is ignored otherwise. titleOptions appears only for
        // autoTitle.
        return ChatRequest(
            model = model,
            messages = messages,
            stream = true,
            streamOptions = StreamOptions(true),
            thinking = Thinking(if (thinkingEnabled) ApiConfig.THINK_ENABLED else ApiConfig.THINK_DISABLED),
            reasoningEffort = if (thinkingEnabled) effort else null,
            tools = tools,
            titleOptions = if (autoTitle) TitleOption(true) else null
        )
    }

    /** 返回 (HTTP 响应, SSE 事件流) */
    suspend fun sendStream(request: ChatRequest): Pair<Response<ResponseBody>, Flow<SseParser.Event>> {
        // Unlike the other network calls, this one runs on the caller's dispatcher and is not
        // wrapped in Result, so failures propagate as exceptions.
        val resp = api.chatCompletionsStream(request)
        // Retrofit gives a null body for non-2xx responses, which becomes an exception carrying
        // the status and up to 300 characters of the error body.
        val body = resp.body()
            ?: throw IllegalStateException("请求失败 HTTP ${resp.code()}: ${resp.errorBody()?.string()?.take(300)}")
        return resp to SseParser.parse(body)
    }

    // -------- 文件上传 --------
    suspend fun uploadFile(file: File, purpose: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The purpose goes as a text/plain form field, and the file part is named "file" with
            // a MIME type guessed from the extension.
            val purposeBody = purpose.toRequestBody("text/plain".toMediaTypeOrNull())
            val mime = guessMime(file)
            val part = MultipartBody.Part.createFormData(
                "file", file.name, file.asRequestBody(mime.toMediaTypeOrNull())
            )
            val resp = api.uploadFile(purposeBody, part)
            // Only a body with an id counts as success; a 2xx response without one is still a
            // failure.
            val id = resp.body()?.id
            if (id != null) Result.success(id)
            else Result.failure(Exception("上传失败 HTTP ${resp.code()}: ${resp.errorBody()?.string()?.take(200)}"))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Matches the extension case-insensitively, so "PNG" maps like "png"; md, csv and json upload
     * as text/plain, and unknown extensions as application/octet-stream.
     */
    private fun guessMime(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        "pdf" -> "application/pdf"
        "txt" -> "text/plain"; "md" -> "text/plain"; "csv" -> "text/plain"; "json" -> "text/plain"
        "doc", "docx" -> "application/msword"
        "xls", "xlsx" -> "application/vnd.ms-excel"
        "ppt", "pptx" -> "application/vnd.ms-powerpoint"
        else -> "application/octet-stream"
    }

    /** 按扩展名选择上传 purpose：user_data / rich_layout_recognition */
    fun purposeFor(file: File): String = when (file.extension.lowercase()) {
        "png", "jpg", "jpeg", "gif", "webp", "txt", "md", "csv", "json" -> ApiConfig.PURPOSE_USER_DATA
        else -> ApiConfig.PURPOSE_RICH_LAYOUT
    }

    // -------- JSON 解析 --------
    private val gson = Gson()

    /**
     * Returns null for blank or malformed JSON; a literal JSON null also comes back as null, which
     * buildMessages treats the same as no attachments.
     */
    fun parseContentParts(json: String?): List<ContentPart>? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson<List<ContentPart>>(
                json,
                object : TypeToken<List<ContentPart>>() {}.type
            )
        } catch (e: Exception) { null }
    }
    /**
     * Never returns null: blank, malformed or JSON-null input all give an empty list.
     */
    fun parseCitations(json: String?): List<UrlCitation> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<UrlCitation>>(
                json,
                object : TypeToken<List<UrlCitation>>() {}.type
            ) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }
    /**
     * Same contract as parseCitations, but for plain attachment name strings.
     */
    fun parseAttachmentNames(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try { gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList() } catch (e: Exception) { emptyList() }
    }

    // -------- 删除操作 --------
    suspend fun deleteMessage(uid: Long) = withContext(Dispatchers.IO) { dao.deleteMessage(uid) }
    /**
     * Removes messages by session id, while deleteMessage targets a single message by its Long
     * uid.
     */
    suspend fun clearMessages(sessionId: String) = withContext(Dispatchers.IO) { dao.deleteMessages(sessionId) }
}
