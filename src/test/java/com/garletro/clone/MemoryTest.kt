package com.garletro.clone

import androidx.compose.ui.test.*
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

/**
 * Checks long-term memory and context compression through the UI and through the JSON of the
 * streamed requests that the server records. send types into the input, taps send, and waits until
 * the send button is back and a new streamed request has been recorded. reqs filters the recorded
 * requests by a substring. lastSent reads the message contents of the last streamed request, whose
 * first element carries the memory facts and the summary.
 */
class MemoryTest : AppTest() {
    private fun send(t: String) {
        waitForText("给赛博大鲸鱼发送消息")
        compose.onNodeWithText("给赛博大鲸鱼发送消息").performTextInput(t)
        // The count is taken before the tap so that the wait needs a new request, not an earlier
        // one.
        val n = reqs("\"stream\":true").size
        compose.onNodeWithContentDescription("发送").performClick()
        // The send button comes back once the reply is finished and stored.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() && reqs("\"stream\":true").size > n
        }
    }
    private fun reqs(s: String) = server.chatRequests.filter { s in it }
    private fun waitReqs(s: String, n: Int) = compose.waitUntil(10_000) { compose.waitForIdle(); reqs(s).size >= n }
    private fun lastSent() = JsonParser.parseString(reqs("\"stream\":true").last()).asJsonObject["messages"].asJsonArray
        .map { it.asJsonObject["content"].asString }
    private fun settings() { compose.onNodeWithContentDescription("设置").performClick(); waitForText("长期记忆") }
    private fun summary(id: String) = runBlocking { app.services.repository.getSession(id)!!.contextSummary }

    @Test
    fun learnsFactsShowsThemAndSendsThemNextTime() {
        signedIn()
        compose.onNodeWithText("新对话").performClick()
        send("我是大二学生，喜欢简洁回答")
        // This waits for the learning pass after the first reply to store two facts.
        compose.waitUntil(10_000) { app.services.repository.context.memoryFacts().size == 2 }
        send("你好")
        waitReqs("长期记忆提取器", 2) // no request may outlive its test: the next one has no key yet
        // The facts go out as dash lines in the first message.
        assertTrue(lastSent()[0].contains("- 用户是大二学生\n- 用户喜欢简洁回答"))
        relaunch()
        settings()
        compose.onNodeWithText("当前已记住 2 条").performScrollTo().performClick()
        // The memory dialog shows the stored facts one per line.
        compose.onNode(hasSetTextAction()).assertTextEquals("用户是大二学生\n用户喜欢简洁回答")
    }

    @Test
    fun memoryOffLearnsAndSendsNothing() {
        signedIn()
        settings()
        compose.onNodeWithText("查看 / 编辑长期记忆").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("用户是大二学生")
        compose.onNodeWithText("保存").performClick()
        // Switch 0 turns memory off, so the saved fact stays stored but is neither sent nor added
        // to.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        relaunch()
        compose.onNodeWithText("新对话").performClick()
        send("我喜欢猫")
        send("你好")
        assertEquals(listOf<String>(), reqs("长期记忆提取器"))
        assertFalse(lastSent()[0].contains("用户是大二学生"))
        assertEquals(listOf("用户是大二学生"), app.services.repository.context.memoryFacts())
    }

    @Test
    fun longChatIsSummarisedAndOnlyUnsummarisedMessagesSent() {
        signedIn()
        val id = longChat(31)
        openLongChat(31)
        send("继续")
        waitReqs("长期记忆提取器", 1)
        // 33 is the first element, plus the 31 stored messages, plus 继续; the summary is written
        // only after this reply, so the whole history still goes out.
        assertEquals(33, lastSent().size)
        // The new summary covers the first 7 messages.
        assertTrue(summary(id)!!.startsWith("摘要：共 7 条消息"))
        send("再来")
        waitReqs("长期记忆提取器", 2)
        val sent = lastSent()
        // 28 is the first element, plus messages 8 to 33 (26 of them), plus 再来.
        assertEquals(28, sent.size)
        assertTrue(sent[0].contains("# 更早对话的压缩摘要\n以下是本次会话较早轮次的摘要，用于保持上下文连续性；最近的对话原文会附在后面。\n摘要：共 7 条消息"))
        // Right after the summary comes the first message it does not cover.
        assertEquals("第8条", sent[1])
    }

    @Test
    fun compressionOffSendsUpTo60RawMessagesAndNoSummary() {
        signedIn()
        settings()
        // Switch 1 turns compression off.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        relaunch()
        val id = longChat(61)
        openLongChat(61)
        send("继续")
        waitReqs("长期记忆提取器", 1)
        assertEquals(listOf<String>(), reqs("上下文压缩器"))
        assertNull(summary(id))
        val sent = lastSent()
        // 62 is the first element, plus the last 60 stored messages (第2条 to 第61条), plus 继续.
        assertEquals(62, sent.size)
        assertEquals("第2条", sent[1])
    }
}
