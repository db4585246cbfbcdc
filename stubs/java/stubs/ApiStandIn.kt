/*
 * ApiStandIn: a stand-in for the chat API server (OpenAI-style), which can't be had here.
 * It answers the four calls of DeepSeekApi on 127.0.0.1: GET models, POST files and
 * POST chat/completions, streamed (server-sent events) or not. Every answer is computed
 * from the request: the reply echoes the last user message and names its attachments, the
 * memory extractor picks facts out of the user's words, the summarizer condenses the sent
 * transcript. Tests and the app's launcher reach it through the app's own setting, [NetworkModule.BASE_URL_PROPERTY].
 */
package stubs

import com.garletro.clone.core.ApiConfig
import com.garletro.clone.core.ModelOption
import com.garletro.clone.data.model.ChatChunk
import com.garletro.clone.data.model.ChatRequest
import com.garletro.clone.data.model.ChatResponse
import com.garletro.clone.data.model.CitationAnnotation
import com.garletro.clone.data.model.ContentPart
import com.garletro.clone.data.model.Delta
import com.garletro.clone.data.model.FileObject
import com.garletro.clone.data.model.ResponseMessage
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.data.model.Usage
import com.garletro.clone.data.remote.NetworkModule.BASE_URL_PROPERTY
import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class ApiStandIn private constructor(private var port: Int) {

    companion object {
        private val instance by lazy {
            // A base URL already pointing at loopback keeps its port, so a launcher can choose it.
            val preset = System.getProperty(BASE_URL_PROPERTY)?.toHttpUrlOrNull()
                ?.takeIf { it.host == "127.0.0.1" || it.host == "localhost" }?.port ?: 0
            ApiStandIn(preset).apply { start() }
        }

        /** One server per JVM. First call picks a free port on 127.0.0.1 (or reuses the port of an already set property), starts it, and sets System property NetworkModule.BASE_URL_PROPERTY to "http://127.0.0.1:PORT/". */
        fun shared(): ApiStandIn = instance
    }

    /** The key it accepts, as `Authorization: Bearer <apiKey>`. */
    @Volatile var apiKey: String = "sk-test"

    /** Pause between streamed events, in milliseconds. */
    @Volatile var eventDelayMs: Long = 0

    /** Raw JSON bodies of every POST chat/completions received, in order. */
    val chatRequests: List<String> get() = recorded.toList()

    private class Upload(val filename: String, val bytes: ByteArray, val purpose: String)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val recorded = CopyOnWriteArrayList<String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val ids = AtomicLong()
    @Volatile private var server: MockWebServer? = null

    /** Clears recorded requests and uploads, sets [key], delay 0, and starts again if stopped. */
    fun reset(key: String = "sk-test") {
        recorded.clear()
        uploads.clear()
        apiKey = key
        eventDelayMs = 0
        start()
    }

    /** Shuts the server down; connections are refused after this. */
    @Synchronized fun stop() {
        server?.shutdown()
        server = null
    }

    /** Starts again on the same port after [stop]; does nothing while running. */
    @Synchronized fun start() {
        if (server != null) return
        val loopback = InetAddress.getByName("127.0.0.1")
        // MockWebServer binds with SO_REUSEADDR only for a given port, so a free one is picked
        // first; a restart then binds again even while old connections sit in TIME_WAIT.
        if (port == 0) port = ServerSocket(0, 1, loopback).use { it.localPort }
        server = MockWebServer().also { it.dispatcher = router; it.start(loopback, port) }
        System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:$port/")
    }

    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer queues every request for takeRequest(); drain it so a long run keeps nothing.
            server?.run { while (takeRequest(0, TimeUnit.MILLISECONDS) != null) { /* drop */ } }
            val route = "${request.method} ${request.requestUrl?.encodedPath}"
            val chatBody = if (route == "POST /chat/completions") request.body.readUtf8().also { recorded += it } else null
            if (route !in setOf("GET /models", "POST /files", "POST /chat/completions")) {
                return error(404, "Not found: $route", "invalid_request_error")
            }
            if (request.getHeader("Authorization") != "Bearer $apiKey") {
                return error(401, "Authentication Fails, invalid api key", "authentication_error")
            }
            return try {
                when {
                    chatBody != null -> chat(gson.fromJson(chatBody, ChatRequest::class.java))
                    route == "POST /files" -> upload(request)
                    else -> json(200, mapOf("object" to "list", "data" to ModelOption.ALL.map {
                        mapOf("id" to it.id, "object" to "model", "owned_by" to "garletro")
                    }))
                }
            } catch (e: Exception) {
                error(400, "Invalid request: ${e.message}", "invalid_request_error")
            }
        }
    }

    // ---------- POST files ----------

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return error(400, "Expected multipart/form-data", "invalid_request_error")
        val parts = MultipartReader(request.body, boundary).use { reader ->
            generateSequence { reader.nextPart() }.associate { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                fun attr(name: String) = Regex("""\b$name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                (attr("name") ?: "") to (attr("filename") to part.body.readByteArray())
            }
        }
        val (filename, bytes) = parts["file"]?.takeIf { it.first != null }
            ?: return error(400, "Missing file part with a filename", "invalid_request_error")
        val purpose = parts["purpose"]?.second?.decodeToString().orEmpty()
        val id = "file-${ids.incrementAndGet()}"
        uploads[id] = Upload(filename!!, bytes, purpose)
        return json(200, gson.toJsonTree(FileObject(id, filename, purpose, bytes.size.toLong()))
            .asJsonObject.apply { addProperty("object", "file") })
    }

    // ---------- POST chat/completions ----------

    /** The last user message: its text, the names of its attachments, one line per content part. */
    private inner class Turn(content: Any?) {
        private val parts = if (content is List<*>) content.map { gson.fromJson(gson.toJsonTree(it), ContentPart::class.java) }
            else listOf(ContentPart("text", text = content?.toString().orEmpty()))
        val text = parts.filter { it.type == "text" }.joinToString("\n") { it.text.orEmpty() }.trim()
        val chars = text.codePointCount(0, text.length)
        val attachments = parts.mapNotNull { attachmentName(it) }
        val items = if (content is List<*>) parts.map { p -> attachmentName(p)?.let { "附件：$it" } ?: "文本：${p.text.orEmpty().oneLine()}" } else emptyList()
        val query = text.oneLine().ifEmpty { attachments.joinToString(" ") }
    }

    private fun attachmentName(p: ContentPart): String? = when (p.type) {
        "file" -> p.fileId?.let { uploads[it]?.filename ?: "未知文件 $it" } ?: p.filename ?: "attachment"
        "image_url" -> "图片 " + p.imageUrl?.get("url").orEmpty().head(40)
        else -> null
    }

    private fun chat(req: ChatRequest): MockResponse {
        val turn = Turn(req.messages.lastOrNull { it.role == "user" }?.content)
        val search = req.tools.orEmpty().any { it.type == ApiConfig.TOOL_WEB_SEARCH || it.name == ApiConfig.TOOL_WEB_SEARCH }
        val system = req.messages.firstOrNull { it.role == "system" }?.content as? String
        val reply = reply(turn, if (search) 2 + turn.query.length % 2 else 0)
        val prompt = req.messages.sumOf { Turn(it.content).text.length }
        if (!req.stream) {
            val answer = when {
                system == null -> reply
                "JSON" in system && "数组" in system -> gson.toJson(facts(turn.text, known = system))
                else -> summary(turn.text)
            }
            val choice = ChatResponse.Choice(0, ResponseMessage(content = answer), "stop")
            val usage = Usage(prompt, answer.length, prompt + answer.length)
            return json(200, tagged(ChatResponse("chatcmpl-${ids.incrementAndGet()}", listOf(choice), usage), "chat.completion", req.model))
        }
        val id = "chatcmpl-${ids.incrementAndGet()}"
        fun chunk(delta: Delta = Delta(), finish: String? = null, usage: Usage? = null) = gson.toJson(tagged(
            ChatChunk(id, if (usage == null) listOf(ChatChunk.Choice(0, delta, finish)) else emptyList(), usage),
            "chat.completion.chunk", req.model))
        val thinking = if (req.thinking?.type == ApiConfig.THINK_ENABLED) listOf(
            "最后一条用户消息有 ${turn.chars} 个字符",
            if (turn.attachments.isEmpty()) "，没有附件" else "，附件 ${turn.attachments.size} 个：${turn.attachments.joinToString("、")}",
            if (search) "；先联网搜索「${turn.query}」" else "；不需要联网",
            "。回复先用粗体复述原话${if (turn.items.isEmpty()) "" else "，再逐条列出 ${turn.items.size} 个部分"}。",
        ) else emptyList()
        val events = buildList {
            thinking.forEach { add(chunk(Delta(reasoningContent = it))) }
            if (search) {
                add(chunk(Delta(serverToolEvent = ServerToolEvent("search", "running", "搜索：${turn.query}"))))
                add(chunk(Delta(annotations = citations(turn.query, reply))))
            }
            Regex("(?s).{1,6}").findAll(reply).forEach { add(chunk(Delta(content = it.value))) }
            if (req.titleOptions?.enabled == true) add(chunk(Delta(title = turn.query.head(12).ifEmpty { "新对话" })))
            add(chunk(finish = "stop"))
            val completion = reply.length + thinking.sumOf { it.length }
            add(chunk(usage = Usage(prompt, completion, prompt + completion)))
            add("[DONE]")
        }
        return sse(events.map { "data: $it\n\n".encodeUtf8() })
    }

    /**
     * With a delay, every event is padded to one size with a leading SSE comment line (": …"),
     * and the body is throttled to one event per period, so MockWebServer writes and flushes one
     * event, sleeps [eventDelayMs], writes the next; nothing is held back after the last one.
     */
    private fun sse(frames: List<ByteString>): MockResponse {
        val delay = eventDelayMs
        val size = frames.maxOf { it.size } + 2
        val body = Buffer()
        frames.forEach { if (delay > 0) body.writeUtf8(":" + " ".repeat(size - it.size - 2) + "\n"); body.write(it) }
        return MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8")
            .setHeader("Cache-Control", "no-cache").setBody(body)
            .apply { if (delay > 0) throttleBody(size.toLong(), delay, TimeUnit.MILLISECONDS) }
    }

    private fun reply(turn: Turn, sources: Int) = buildString {
        append(if (turn.text.isEmpty()) "你没有输入文字。" else "你说的是：**${turn.text.oneLine()}**（${turn.chars} 个字符）。")
        if (turn.items.isNotEmpty()) append("\n\n消息共 ${turn.items.size} 个部分：\n").append(turn.items.joinToString("\n") { "- $it" })
        if (sources > 0) append("\n\n已参考 $sources 条关于「${turn.query}」的搜索结果。")
    }

    /** 2 or 3 sources for [query]; each marks the bold echo in [reply] (UTF-16 offsets). */
    private fun citations(query: String, reply: String): List<CitationAnnotation> {
        val start = reply.indexOf("**").let { if (it < 0) 0 else it + 2 }
        val end = reply.indexOf("**", start).let { if (it < 0) reply.length else it }
        val q = URLEncoder.encode(query, "UTF-8")
        return (1..2 + query.length % 2).map {
            CitationAnnotation("url_citation", UrlCitation("$query 相关资料 $it", "https://search.invalid/?q=$q&n=$it", start, end))
        }
    }

    /** Memory facts from the "用户：" line: clauses that start with 我 or mention 喜欢, minus known ones. */
    private fun facts(input: String, known: String): List<String> {
        val existing = runCatching { gson.fromJson(known.trim().lines().last(), Array<String>::class.java).toSet() }
            .getOrDefault(emptySet())
        return input.substringAfter("用户：").substringBefore("\n\n助手：")
            .split(Regex("[，。！？；,.!?;\\n]")).map { it.trim() }
            .mapNotNull { c ->
                when {
                    c.startsWith("我") -> "用户" + c.removePrefix("我")
                    "喜欢" in c -> if (c.startsWith("用户")) c else "用户$c"
                    else -> null
                }
            }
            .filter { it.length > 2 && it !in existing }.distinct()
    }

    private fun summary(transcript: String): String {
        val lines = transcript.lines().map { it.trim() }.filter { it.isNotEmpty() }
        return "摘要：共 ${lines.size} 条消息；" + lines.joinToString("；") { it.head(15) }
    }

    // ---------- helpers ----------

    private fun tagged(payload: Any, kind: String, model: String?) =
        gson.toJsonTree(payload).asJsonObject.apply { addProperty("object", kind); addProperty("model", model) }

    private fun json(code: Int, payload: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(payload))

    private fun error(code: Int, message: String, type: String) =
        json(code, mapOf("error" to mapOf("message" to message, "type" to type)))

    private fun String.oneLine() = replace(Regex("\\s+"), " ").trim()

    /** At most [n] characters, never splitting a surrogate pair. */
    private fun String.head(n: Int) = Regex("(?s)^.{0,$n}").find(this)!!.value
}
