/*
 * Runs the chat screen for one stored session. It mirrors that session's messages from the
 * repository and keeps the attachments picked for the next message. It sends the user's text with
 * a trimmed history as a streaming request, and gathers the streamed thinking, content, tool
 * events and citations into state flows the UI reads. `loadSession` must run first, because
 * sending, regenerating and renaming all need `currentSessionId`. `send` and `regenerate` both go
 * through `sendCore`, which launches a collector coroutine and a watchdog coroutine that share the
 * event counters and `streamBody`. The collector's `finally` stores the assistant reply whether
 * the stream ends normally, fails, times out or is stopped.
 */
package com.garletro.clone.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garletro.clone.DeepSeekApp
import com.garletro.clone.core.ApiConfig
import com.garletro.clone.core.ModelOption
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.ContentPart
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.data.remote.SseParser
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ResponseBody

/**
 * The flows are written from coroutines launched on `viewModelScope`. Those run on the main
 * dispatcher, so the watchdog and the collector take turns on one thread instead of running in
 * parallel.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast fails when the object is built if the application class is not `DeepSeekApp`.
     */
    private val repo = (app as DeepSeekApp).services.repository

    private val _messages = MutableStateFlow<List<MessageEntity>>(emptyList())
    val messages: StateFlow<List<MessageEntity>> = _messages.asStateFlow()
    /**
     * Holds the collection of the current session's messages, so it can be cancelled when another
     * session is loaded.
     */
    private var messagesJob: Job? = null
    /**
     * Stays null until `loadSession` runs, and while it is null `send`, `regenerate`,
     * `renameTitle` and `setModel` persist nothing.
     */
    private var currentSessionId: String? = null

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()
    private val _liveThinking = MutableStateFlow("")
    val liveThinking: StateFlow<String> = _liveThinking.asStateFlow()
    private val _liveContent = MutableStateFlow("")
    val liveContent: StateFlow<String> = _liveContent.asStateFlow()
    private val _toolEvents = MutableStateFlow<List<ServerToolEvent>>(emptyList())
    val toolEvents: StateFlow<List<ServerToolEvent>> = _toolEvents.asStateFlow()
    private val _liveCitations = MutableStateFlow<List<UrlCitation>>(emptyList())
    val liveCitations: StateFlow<List<UrlCitation>> = _liveCitations.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _currentModel = MutableStateFlow(ApiConfig.MODEL_FLASH)
    val currentModel: StateFlow<String> = _currentModel.asStateFlow()

    /** Model ids offered in the chat's model menu. */
    val availableModels: List<String> = ModelOption.ALL.map { it.id }

    /**
     * Shown until the stored session row is read in `loadSession`.
     */
    private val _sessionTitle = MutableStateFlow("新对话")
    val sessionTitle: StateFlow<String> = _sessionTitle.asStateFlow()

    // 附件
    private val _pendingParts = MutableStateFlow<List<ContentPart>>(emptyList())
    /**
     * `pendingParts` and `pendingNames` are parallel lists: index i of one describes index i of
     * the other, and only the add, remove and clear methods below change them.
     */
    val pendingParts: StateFlow<List<ContentPart>> = _pendingParts.asStateFlow()
    private val _pendingNames = MutableStateFlow<List<String>>(emptyList())
    val pendingNames: StateFlow<List<String>> = _pendingNames.asStateFlow()

    // 思维链显示开关
    private val _cotVisible = MutableStateFlow(true)
    val cotVisible: StateFlow<Boolean> = _cotVisible.asStateFlow()

    // 流式接收控制（看门狗）
    private var eventCount = 0
    /**
     * Set when the response starts and on every event, and read by the watchdog to decide which
     * timeout applies.
     */
    private var streamStartedAt = 0L
    private var lastEventAt = 0L
    private var watchdogJob: Job? = null
    /**
     * Set by `stop`, so the cancellation it causes is not reported as a stream error.
     */
    private var aborted = false

    private var collectJob: Job? = null
    /**
     * Kept so `stop` and `onCleared` can close the response and end a blocked read.
     */
    private var streamBody: ResponseBody? = null
    private val gson = Gson()

    /**
     * Calling this again for the same session keeps the running observation and the list already
     * shown. Model and title are always reloaded.
     */
    fun loadSession(sessionId: String) {
        refreshCotVisible()
        // The observation is restarted when the session changes, or when the previous job has
        // finished or was never started.
        if (currentSessionId != sessionId || messagesJob?.isActive != true) {
            currentSessionId = sessionId
            _messages.value = emptyList()
            messagesJob?.cancel()
            messagesJob = viewModelScope.launch {
                repo.observeMessages(sessionId).collect {
                    _messages.value = it
                }
            }
        }
        viewModelScope.launch {
            repo.getSession(sessionId)?.let {
                // 旧模型一次性迁移到新代码，保证“下次进入保持”。
                val normalized = ApiConfig.normalizeModel(it.modelType)
                if (normalized != it.modelType) repo.setSessionModel(sessionId, normalized)
                // The normalized model becomes the current model even before the stored row is
                // updated.
                _currentModel.value = normalized
                _sessionTitle.value = it.title
            }
        }
    }

    /** 用户重命名立即落库。 */
    fun renameTitle(title: String) {
        val sessionId = currentSessionId ?: return
        // For example, `"  Trip plan  "` is stored as `"Trip plan"`, and anything past 60
        // characters is dropped.
        val trimmed = title.trim().take(60)
        // A title that is blank after trimming is ignored, and the old title stays.
        if (trimmed.isEmpty()) return
        _sessionTitle.value = trimmed
        viewModelScope.launch { repo.renameSession(sessionId, trimmed) }
    }

    fun refreshCotVisible() {
        // Read from the app's settings store each time a session is loaded, so a changed setting
        // shows on the next visit.
        _cotVisible.value = getApplication<DeepSeekApp>().services.store.cotVisible
    }

    /**
     * The UI sees the new model at once. It is stored only when a session is loaded.
     */
    fun setModel(model: String) {
        _currentModel.value = model
        currentSessionId?.let { sid ->
            viewModelScope.launch { repo.setSessionModel(sid, model) }
        }
    }

    fun addPendingPart(part: ContentPart, name: String) {
        _pendingParts.value = _pendingParts.value + part
        _pendingNames.value = _pendingNames.value + name
    }

    fun removePendingPart(index: Int) {
        // An index outside the list removes nothing, and both lists keep the same length.
        _pendingParts.value = _pendingParts.value.filterIndexed { i, _ -> i != index }
        _pendingNames.value = _pendingNames.value.filterIndexed { i, _ -> i != index }
    }

    fun clearPendingParts() { _pendingParts.value = emptyList(); _pendingNames.value = emptyList() }

    /**
     * Changes only the shown title. Unlike `renameTitle`, it writes nothing to the repository.
     */
    fun onTitleManuallyEdited(title: String) {
        _sessionTitle.value = title
    }

    /**
     * 发送消息并流式生成。
     */
    fun send(text: String, thinkingEnabled: Boolean, searchEnabled: Boolean, effort: String = ApiConfig.EFFORT_HIGH) {
        val sessionId = currentSessionId ?: return
        val parts = _pendingParts.value.toList()
        // A message with attachments but no text is still sent. With neither, nothing happens.
        if (text.isBlank() && parts.isEmpty()) return
        // Snapshots of the pending lists are passed on. The pending lists themselves are cleared
        // only after the user row is stored.
        sendCore(sessionId, text, parts, _pendingNames.value.toList(), thinkingEnabled, searchEnabled, effort, historyOverride = null, reuseUser = false, existingUserMsgId = 0)
    }

    /** 重新生成：删除最后一条用户消息之后的助手消息（若有）后，以「最后一条用户消息」为输入重发。 */
    fun regenerate(thinkingEnabled: Boolean, searchEnabled: Boolean) {
        val sessionId = currentSessionId ?: return
        // Returns early while a reply is streaming, so two collectors never write replies for the
        // same turn.
        if (_isGenerating.value) return
        val snapshot = _messages.value
        // Both an assistant row and a user row must already exist, so a session whose first send
        // failed with no reply cannot be regenerated.
        val lastAssistant = snapshot.lastOrNull { it.role == "assistant" } ?: return
        val lastUser = snapshot.lastOrNull { it.role == "user" } ?: return
        // Only a reply after the last user message is replaced. When that message has none (its
        // send failed), the earlier reply stays stored and in the history.
        val replaced = lastAssistant.takeIf { snapshot.indexOf(it) > snapshot.indexOf(lastUser) }
        // The last user row is left out, because its text is sent again as the new input.
        val history = snapshot.filterNot { it.uid == replaced?.uid || it.uid == lastUser.uid }
        // Attachments come back from the stored user row. Names are passed empty because no new
        // user row is written.
        val parts = repo.parseContentParts(lastUser.fileRefsJson) ?: emptyList()
        // The history above already leaves out the replaced row, so the request does not wait for
        // this delete to finish.
        if (replaced != null) viewModelScope.launch { repo.deleteMessage(replaced.uid) }
        sendCore(
            sessionId,
            lastUser.content,
            parts,
            emptyList(),
            thinkingEnabled,
            searchEnabled,
            ApiConfig.EFFORT_HIGH,
            historyOverride = history,
            reuseUser = true,
            existingUserMsgId = lastUser.messageId,
        )
    }

    /**
     * The live flows are reset synchronously, before the coroutine starts, so the UI switches to
     * the generating state at once and shows no text from the previous reply.
     */
    private fun sendCore(
        sessionId: String,
        text: String,
        parts: List<ContentPart>,
        names: List<String>,
        thinkingEnabled: Boolean,
        searchEnabled: Boolean,
        effort: String,
        historyOverride: List<MessageEntity>?,
        reuseUser: Boolean,
        existingUserMsgId: Int,
    ) {
        _error.value = null
        aborted = false
        _isGenerating.value = true
        _liveThinking.value = ""
        _liveContent.value = ""
        _liveCitations.value = emptyList()
        _toolEvents.value = emptyList()

        viewModelScope.launch {
            try {
                // 用 Unix 秒（带小数）做 insertedAt
                val nowSec = System.currentTimeMillis() / 1000.0
                // messageId 取 latestId+1
                val latestId = _messages.value.maxOfOrNull { it.messageId } ?: 0
                // For example, stored ids 1 to 4 give a new user id of 5. When regenerating, the
                // existing user id is kept, so the new reply points at the same question.
                val userMsgId = if (reuseUser) existingUserMsgId else latestId + 1
                // This is taken before the user row is inserted, so the new text is not in the
                // history. `buildMessages` adds it separately as the latest turn.
                val history = historyOverride ?: _messages.value.toList()

                val userRow = if (reuseUser) null else MessageEntity(
                    sessionId = sessionId,
                    messageId = userMsgId,
                    role = "user",
                    content = text,
                    modelType = _currentModel.value,
                    thinkingEnabled = thinkingEnabled,
                    searchEnabled = searchEnabled,
                    insertedAt = nowSec,
                    fileRefsJson = if (parts.isEmpty()) null else gson.toJson(parts),
                    attachmentNamesJson = if (names.isEmpty()) null else gson.toJson(names),
                )

                if (userRow != null) {
                    repo.upsertMessageLocal(userRow)
                    // Attachments are cleared only once the user message is stored. If an earlier
                    // step throws, they stay pending for a retry.
                    clearPendingParts()
                }

                // `summary` goes into the system prompt, and `window` is the part of the history
                // sent as messages.
                val (summary, window) = repo.context.prepareHistory(sessionId, history)
                val systemContent = repo.context.buildSystemPrompt(summary)
                // 自动命名触发仅看 `titleEdited`，不看内存里的会话列表是否已加载。
                val currentSession = repo.getSession(sessionId)
                // For example, the first message of a new, never-renamed session asks for a title.
                // A regenerate or any later message does not.
                val shouldAutoTitle = !reuseUser && history.isEmpty() && currentSession?.titleEdited != true

                val messages = repo.buildMessages(systemContent, window, text, parts)
                val model = ApiConfig.normalizeModel(_currentModel.value)
                val request = repo.buildRequest(model, messages, thinkingEnabled, searchEnabled, effort, shouldAutoTitle)
                val (response, eventFlow) = repo.sendStream(request)

                // A failed response becomes an exception such as "HTTP 401", which the outer catch
                // turns into a readable error.
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code()}")
                }

                streamBody = response.body()
                streamStartedAt = System.currentTimeMillis()
                lastEventAt = streamStartedAt
                // Zero events means the watchdog applies the first-byte timeout.
                eventCount = 0

                // 看门狗：首字节 60s / 后续 120s
                watchdogJob?.cancel()
                // Polls every 10 s, so a timeout is noticed up to one interval late. For example,
                // with no event at all, the 60 s limit is first exceeded at the 70 s check.
                watchdogJob = launch {
                    while (true) {
                        delay(WATCHDOG_INTERVAL_MS)
                        val now = System.currentTimeMillis()
                        // After the first event, the limit is measured from the latest event
                        // instead of the start.
                        val stale = if (eventCount == 0) {
                            now - streamStartedAt > FIRST_BYTE_TIMEOUT_MS
                        } else {
                            now - lastEventAt > STALL_TIMEOUT_MS
                        }
                        // The error is set before `stop`, so the partial reply the collector then
                        // saves is marked FAILED.
                        if (stale) { _error.value = "服务长时间无响应，已中断（请检查网络后重试）"; stop(); return@launch }
                    }
                }

                collectJob?.cancel()
                collectJob = launch {
                    // Stays null unless content arrives after some thinking has streamed. For
                    // example, if the first content delta comes 8.5 s after the collector starts,
                    // it is 8.5.
                    var thinkDuration: Double? = null
                    val thinkStart = System.currentTimeMillis()
                    try {
                        // Every event, whatever its type, refreshes `eventCount` and `lastEventAt`
                        // for the watchdog.
                        eventFlow.collect { e ->
                            eventCount++
                            lastEventAt = System.currentTimeMillis()
                            when (e) {
                                is SseParser.Event.ThinkingDelta -> {
                                    _liveThinking.value = _liveThinking.value + e.text
                                }
                                is SseParser.Event.ContentDelta -> {
                                    if (thinkDuration == null && _liveThinking.value.isNotEmpty())
                                        thinkDuration = (System.currentTimeMillis() - thinkStart) / 1000.0
                                    _liveContent.value = _liveContent.value + e.text
                                }
                                is SseParser.Event.ToolEvent -> _toolEvents.value = _toolEvents.value + e.event
                                is SseParser.Event.Citations -> _liveCitations.value = e.list
                                is SseParser.Event.Title -> {
                                    // Server titles are used only when this request asked for one.
                                    // They are cut to 60 characters like a manual rename.
                                    if (shouldAutoTitle) {
                                        repo.applyAutoTitle(sessionId, e.title)
                                        _sessionTitle.value = e.title.trim().take(60)
                                    }
                                }
                                is SseParser.Event.Error -> _error.value = e.message
                                is SseParser.Event.Finished -> { /* 由 collect 结束统一落库 */ }
                            }
                        }
                    } catch (ex: Exception) {
                        // A `CancellationException` is an `Exception`, so the cancellation caused
                        // by `stop` also lands here. `aborted` keeps it from showing as an error.
                        if (!aborted) { Log.e("ChatViewModel", "stream collect", ex); _error.value = ex.message ?: "流式接收失败" }
                    } finally {
                        val finalText = _liveContent.value
                        val finalThinking = _liveThinking.value
                        // 取消后仍须落库，故在 NonCancellable 中执行。
                        withContext(NonCancellable) {
                            // Computed at finish time from the observed list, which by then may
                            // include the new user row. For example, a user row with id 5 gives 6.
                            // An empty list gives 2.
                            val assistantId = (_messages.value.maxOfOrNull { it.messageId } ?: 1) + 1
                            // When nothing at all was received, for example after an immediate
                            // failure, no assistant row is written.
                            if (finalText.isNotEmpty() || finalThinking.isNotEmpty()) {
                                val row = MessageEntity(
                                    sessionId = sessionId,
                                    messageId = assistantId,
                                    role = "assistant",
                                    content = finalText,
                                    thinking = finalThinking.ifEmpty { null },
                                    thinkingElapsed = thinkDuration,
                                    searchResultsJson = if (_liveCitations.value.isEmpty()) null else gson.toJson(_liveCitations.value),
                                    modelType = model,
                                    thinkingEnabled = thinkingEnabled,
                                    searchEnabled = searchEnabled,
                                    parentId = userMsgId,
                                    status = if (_error.value != null) "FAILED" else "FINISHED",
                                    insertedAt = System.currentTimeMillis() / 1000.0 + 0.001,
                                    isError = _error.value != null,
                                )
                                repo.upsertMessageLocal(row)
                            }
                            // Reached on normal end, error and cancellation alike, so the
                            // generating flag, watchdog and response are always cleaned up here.
                            _isGenerating.value = false
                            watchdogJob?.cancel()
                            runCatching { streamBody?.close() }
                            streamBody = null
                        }
                        // 生成结束后后台压缩摘要 + 学习记忆（不阻塞 UI）
                        if (finalText.isNotEmpty()) {
                            // Launched in `viewModelScope`, not in the collector, so it outlives
                            // the finished stream. `runCatching` discards any failure, so it never
                            // sets the error.
                            viewModelScope.launch {
                                runCatching {
                                    repo.context.compressInBackground(sessionId, history)
                                    repo.context.learn(text, finalText)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures before streaming starts, such as building the request, the
                // network or a non-success status. Failures while streaming are handled inside the
                // collector.
                Log.e("ChatViewModel", "send failed", e)
                _error.value = when {
                    // For example, "HTTP 401" contains "401" and is shown as an invalid key.
                    e.message?.contains("401") == true -> "API Key 无效"
                    e.message?.contains("402") == true -> "账户余额不足"
                    else -> e.message ?: "发送失败"
                }
                _isGenerating.value = false
            }
        }
    }

    fun stop() {
        // Must be set before the collector is cancelled, so its catch block sees that the stop was
        // requested.
        aborted = true
        watchdogJob?.cancel()
        // Closing the body ends a read that is blocked in the stream, instead of waiting for the
        // next chunk.
        runCatching { streamBody?.close() }
        // 取消 collectJob 后，其 finally 仍在 NonCancellable 中落库
        collectJob?.cancel()
        // Set here at once. The collector's `finally` sets it again after saving.
        _isGenerating.value = false
    }

    /**
     * Turns a stored citations column back into a list, through the repository.
     */
    fun parseCitations(json: String?): List<UrlCitation> = repo.parseCitations(json)

    /**
     * Turns a stored attachment-names column back into a list, through the repository.
     */
    fun parseAttachmentNames(json: String?): List<String> = repo.parseAttachmentNames(json)

    fun clearError() { _error.value = null }

    /**
     * Reads the text aloud with the app-wide `readAloud` object.
     */
    fun readAloud(text: String) {
        getApplication<DeepSeekApp>().readAloud.speak(text)
    }

    override fun onCleared() {
        super.onCleared()
        messagesJob?.cancel()
        // The collector's `finally` still runs its `NonCancellable` block, so a partial reply is
        // stored when the screen is torn down.
        collectJob?.cancel()
        watchdogJob?.cancel()
        runCatching { streamBody?.close() }
    }

    companion object {
        // 流式会话安全网
        private const val FIRST_BYTE_TIMEOUT_MS = 60_000L
        private const val STALL_TIMEOUT_MS = 120_000L
        private const val WATCHDOG_INTERVAL_MS = 10_000L
    }
}
