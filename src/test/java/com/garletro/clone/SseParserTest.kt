/*
 * Joins the given lines with newlines into a response body, runs SseParser.parse on it and
 * collects every event into a list. The first test shows the expected order: thinking and content
 * deltas, then the title, then citations, and one Finished last whose result holds the joined
 * content and thinking, the finish reason and usage. Data after [DONE] contributes nothing. The
 * second test shows a malformed line yields an Error while parsing goes on.
 */
package com.garletro.clone

import com.garletro.clone.data.remote.SseParser
import com.garletro.clone.data.remote.SseParser.Event
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SseParserTest {
    private fun parse(vararg lines: String) =
        runBlocking { SseParser.parse(lines.joinToString("\n").toResponseBody()).toList() }

    @Test
    fun collectsDeltasKeepsReadingAfterFinishAndStopsAtDone() {
        val events = parse(
            """data: {"choices":[{"delta":{"reasoning_content":"想"}}]}""",
            ": comment",
            """data: {"choices":[{"delta":{"content":"你","annotations":[{"url_citation":{"url":"u1"}}]}}]}""",
            """data: {"choices":[{"delta":{"content":"好","title":"问候"},"finish_reason":"stop"}]}""",
            """data: {"choices":[],"usage":{"total_tokens":7}}""",
            "data: [DONE]",
            """data: {"choices":[{"delta":{"content":"ignored"}}]}""",
        )
        assertEquals(
            listOf(Event.ThinkingDelta("想"), Event.ContentDelta("你"), Event.ContentDelta("好"), Event.Title("问候")),
            events.take(4)
        )
        // Citations come fifth, after the title, although their annotations arrived on the same
        // chunk as the first content delta.
        assertEquals(listOf("u1"), (events[4] as Event.Citations).list.map { it.url })
        val result = (events.last() as Event.Finished).result
        assertEquals("你好" to "想", result.content.toString() to result.thinking.toString())
        assertEquals("stop" to 7, result.finishReason to result.usage?.totalTokens)
    }

    @Test
    fun badLineReportsErrorAndStreamWithoutDoneStillFinishes() {
        val events = parse("data: {oops", """data: {"choices":[{"delta":{"content":"ok"}}]}""")
        assertTrue((events[0] as Event.Error).message.startsWith("解析流数据失败"))
        assertEquals(Event.ContentDelta("ok"), events[1])
        val result = (events.last() as Event.Finished).result
        // With neither [DONE] nor a finish_reason, the stream still ends in Finished, marked
        // finished with a null reason.
        assertTrue(result.finished && result.finishReason == null)
    }
}
