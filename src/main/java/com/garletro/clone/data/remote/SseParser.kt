/*
 * Reads a server-sent-event response body line by line and decodes each data payload as a
 * ChatChunk with Gson. It turns each choice delta into Events on a cold Flow. Each collection
 * builds one StreamResult that accumulates content, thinking, tool events, citations, title, usage
 * and finish reason as events go out. Citations are emitted once, after the body ends, followed by
 * a Finished event carrying that same result. Reading runs on Dispatchers.IO through flowOn.
 */
package com.garletro.clone.data.remote

import com.garletro.clone.data.model.ChatChunk
import com.garletro.clone.data.model.ServerToolEvent
import com.garletro.clone.data.model.UrlCitation
import com.garletro.clone.data.model.Usage
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody

/**
 * 将 ResponseBody 的 SSE 流按行解析为 Flow<Event>。
 * 同时累计 thinking / content / citations。
 */
object SseParser {

    sealed class Event {
        data class ThinkingDelta(val text: String) : Event()
        data class ContentDelta(val text: String) : Event()
        data class ToolEvent(val event: ServerToolEvent) : Event()
        data class Citations(val list: List<UrlCitation>) : Event()
        data class Title(val title: String) : Event()
        data class Finished(val result: StreamResult) : Event()
        data class Error(val message: String) : Event()
    }

    /**
     * Mutable accumulator; the instance handed out in Finished is the one built during parsing,
     * not a snapshot.
     */
    data class StreamResult(
        val thinking: StringBuilder = StringBuilder(),
        val content: StringBuilder = StringBuilder(),
        val citations: MutableList<UrlCitation> = mutableListOf(),
        val toolEvents: MutableList<ServerToolEvent> = mutableListOf(),
        var finished: Boolean = false,
        var finishReason: String? = null,
        var title: String? = null,
        var error: String? = null,
        var usage: Usage? = null
    )

    private val gson = Gson()

    /** 解析一段 ResponseBody（在 IO 调度器中执行） */
    fun parse(body: ResponseBody): Flow<Event> = flow {
        val result = StreamResult()
        /**
         * use closes the body stream whether the loop ends by break, end of input or an exception.
         */
        val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
        reader.use { br ->
            while (true) {
                val raw = br.readLine() ?: break
                // Lines without the data: prefix, such as event or id fields and blank separators,
                // are skipped.
                if (!raw.startsWith("data:")) continue
                val dataStr = raw.removePrefix("data:").trim()
                if (dataStr.isEmpty()) continue
                // The [DONE] sentinel stops reading immediately, so any later lines are never
                // read.
                if (dataStr == "[DONE]") {
                    result.finished = true
                    break
                }
                try {
                    // A chunk that Gson decodes to null is skipped without an error.
                    val chunk = gson.fromJson(dataStr, ChatChunk::class.java) ?: continue
                    chunk.usage?.let { result.usage = it }
                    for (choice in chunk.choices) {
                        // A finish reason marks the result finished, but reading continues until
                        // [DONE] or end of stream.
                        choice.finishReason?.let {
                            result.finishReason = it
                            result.finished = true
                        }
                        val delta = choice.delta
                        delta.content?.let {
                            result.content.append(it)
                            emit(Event.ContentDelta(it))
                        }
                        delta.reasoningContent?.let {
                            result.thinking.append(it)
                            emit(Event.ThinkingDelta(it))
                        }
                        delta.serverToolEvent?.let {
                            result.toolEvents.add(it)
                            emit(Event.ToolEvent(it))
                        }
                        // Delta annotation citations are only collected here and surface later in
                        // the single Citations event.
                        delta.annotations?.forEach { ann ->
                            ann.urlCitation?.let { result.citations.add(it) }
                        }
                        delta.title?.let {
                            result.title = it
                            emit(Event.Title(it))
                        }
                        // message 中的引用也一并收集
                        choice.message?.annotations?.forEach { ann ->
                            ann.urlCitation?.let { result.citations.add(it) }
                        }
                    }
                } catch (e: Exception) {
                    // A malformed line emits an Error and parsing continues with the next line;
                    // deltas already emitted from that chunk stay emitted.
                    emit(Event.Error("解析流数据失败：${e.message}"))
                }
            }
        }
        if (result.citations.isNotEmpty()) {
            emit(Event.Citations(result.citations))
        }
        /**
         * Forced true even when the stream ended without [DONE] or a finish reason, so
         * finishReason is what distinguishes a normal end.
         */
        result.finished = true
        emit(Event.Finished(result))
    }.flowOn(Dispatchers.IO)
}
