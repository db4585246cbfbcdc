package com.garletro.clone

import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.remote.DeepSeekApi
import com.garletro.clone.data.repository.ContextEngine
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Tests ContextEngine's trimming of history around a stored summary, its summarising, and its
 * learning of memory facts. The first test uses the app's own engine. The others build an engine
 * on a MockWebServer, sharing the app's store and dao, whose queued replies supply each summary or
 * fact response.
 */
class ContextEngineTest : AppTest() {
    private fun engineAt(server: MockWebServer) = ContextEngine(Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(DeepSeekApi::class.java), app.services.store, app.services.dao)
    /**
     * Wraps text as a non-streaming chat completion body; Gson quotes and escapes it.
     */
    private fun reply(text: String) = MockResponse().setBody("""{"choices":[{"message":{"content":${com.google.gson.Gson().toJson(text)}}}]}""")
    private fun history(n: Int) = (1..n).map { MessageEntity(sessionId = "s", messageId = it, role = "user", content = "m$it") }

    @Test
    fun historyIsCutToWhatTheSummaryDoesNotCoverOnlyWhenLongAndCompressionOn() = runBlocking {
        val engine = app.services.repository.context
        val id = app.services.repository.createLocalSession()
        // With no summary yet, all 31 messages stay.
        assertEquals(31, engine.prepareHistory(id, history(31)).second.size)
        app.services.dao.updateSummary(id, "旧摘要", 7)
        // Even with a summary through message 7, 30 messages are still short enough to send whole.
        assertEquals(30, engine.prepareHistory(id, history(30)).second.size)
        val (summary, window) = engine.prepareHistory(id, history(31))
        // At 31 messages the covered ones drop, leaving ids 8 to 31, which is 24 messages.
        assertEquals("旧摘要" to (8..31).toList(), summary to window.map { it.messageId })
        // At 33 messages the window is 8 to 33, which is 26 messages.
        assertEquals((8..33).toList(), engine.prepareHistory(id, history(33)).second.map { it.messageId })
        // 70 messages are capped at 60, since the summary covers only the first 7.
        assertEquals(60, engine.prepareHistory(id, history(70)).second.size)
        app.services.store.compressionEnabled = false
        // With compression off the summary is ignored, and the last 60 messages are kept: ids 11
        // to 70.
        assertEquals((11..70).toList(), engine.prepareHistory(id, history(70)).second.map { it.messageId })
    }

    @Test
    fun summaryCoversOnlyTheTurnsThatFitItsInput() = runBlocking {
        val server = MockWebServer()
        repeat(2) { server.enqueue(reply("摘要$it")) }
        val engine = engineAt(server)
        val id = app.services.repository.createLocalSession()
        // Padding each message with 600 characters means only part of the history fits into one
        // summary input.
        val long = history(40).map { it.copy(content = "${it.content} " + "长".repeat(600)) }
        engine.compressInBackground(id, long)
        // The first pass summarises through message 11.
        assertEquals(11, app.services.dao.getSession(id)!!.summaryUpToMessageId)
        engine.compressInBackground(id, long)
        // The second pass goes on from message 12 to message 16 and stores the second queued
        // reply.
        assertEquals("摘要1" to 16, app.services.dao.getSession(id)!!.let { it.contextSummary to it.summaryUpToMessageId })
        // takeRequest returns requests in order: the first input holds m11, and the second holds
        // m12.
        assertTrue(server.takeRequest().body.readUtf8().contains("用户：m11 ") && server.takeRequest().body.readUtf8().contains("用户：m12 "))
        server.shutdown()
    }

    @Test
    fun learnedFactsAreParsedFromFencesOrBulletsAndMergedWithoutRepeats() = runBlocking {
        val server = MockWebServer()
        // The first reply is a fenced JSON array: the padded fact is trimmed, and the empty item
        // is dropped.
        server.enqueue(reply("```json\n[\" 用户是学生 \", \"\"]\n```"))
        // The second reply uses a bullet and a numbered line. The repeated fact is merged, and the
        // [] line adds nothing.
        server.enqueue(reply("- 用户是学生\n2. 用户喜欢猫\n[]"))
        val engine = engineAt(server)
        assertEquals(listOf("用户是学生"), engine.learn("我是学生", "好"))
        assertEquals(listOf("用户是学生", "用户喜欢猫"), engine.learn("我喜欢猫", "好"))
        app.services.store.memoryEnabled = false
        // With memory off, learn returns the stored facts without a request, so the server count
        // stays at 2.
        assertEquals(listOf("用户是学生", "用户喜欢猫"), engine.learn("我住在上海", "好"))
        assertEquals(2, server.requestCount)
        server.shutdown()
    }
}
