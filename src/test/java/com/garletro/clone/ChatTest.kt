package com.garletro.clone

import android.content.ClipboardManager
import androidx.compose.ui.test.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * Runs whole chat exchanges against the shared test server: sending, streamed replies with
 * thinking or search notices, stopping, regenerating, copying, reading aloud, renaming, switching
 * model and recovering from a failed send. The tests expect reply text containing 你说的是. waitDone
 * waits for that text and for the 停止 button to disappear, which marks a finished stream.
 * server.eventDelayMs spaces out streamed events so that in-progress states can be seen, and
 * relaunch shows what was stored.
 */
class ChatTest : AppTest() {
    private fun openChat() {
        signedIn()
        compose.onNodeWithText("新对话").performClick()
        waitForText("给赛博大鲸鱼发送消息")
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Substring match, so text inside a longer rendered reply is found.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Checking the reply text alone would pass mid-stream, so the 停止 button must also be gone.
     */
    private fun waitDone() = compose.waitUntil(15_000) { has("你说的是") && compose.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun replyStreamsWithThinkingIsStoredAndNamesTheChat() {
        openChat()
        // Send starts disabled on an empty field, and whitespace alone must not enable it.
        val sendButton = compose.onNodeWithContentDescription("发送").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("  ")
        sendButton.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Spacing events 400 ms apart lets the thinking label be caught before the answer arrives.
        server.eventDelayMs = 400
        send("你好")
        waitForText("正在深度思考…")
        compose.waitUntil(5_000) { has("你说的是") }
        // The reply is already shown while its closing character count, ending 字符）, has not
        // arrived, so it renders piece by piece.
        assertTrue(!has("字符）"))
        waitDone()
        // After relaunch the chat is listed under its first message 你好, and the stored reply keeps
        // its finished-thinking marker.
        relaunch()
        click("你好")
        waitForText("你说的是：你好（2 个字符）。")
        compose.onNodeWithText("已深度思考", true).assertExists()
    }

    @Test
    fun searchShowsNoticeAndSourcesWithoutThinkingWhenCotHidden() {
        signedIn()
        // Hiding the chain of thought before opening the chat means the search exchange below
        // shows no thinking label.
        app.services.store.cotVisible = false
        compose.onNodeWithText("新对话").performClick()
        waitForText("给赛博大鲸鱼发送消息")
        server.eventDelayMs = 400
        click("联网搜索")
        send("你好")
        waitForText("🔍 正在联网搜索…")
        assertTrue(!has("正在深度思考"))
        waitForText("🔍 引用 2 个来源")
        waitDone()
        // The finished search reply shows its reference count but no finished-thinking label.
        assertTrue(has("已参考 2 条") && !has("已深度思考"))
    }

    @Test
    // A tall screen keeps the whole exchange in view: whether the list follows a reply that
    // lands below the fold depends on frame timing, and is not what this test checks.
    @Config(qualifiers = "h2000dp")
    fun stopKeepsPartialReplyAndSendWorksAgain() {
        openChat()
        server.eventDelayMs = 300
        send("你好")
        compose.waitUntil(5_000) { has("你说的是") }
        compose.onNodeWithContentDescription("停止").performClick()
        // The stopped reply is stored once its stream has closed.
        compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { app.services.dao.getSessions(1).single().let { app.services.dao.getMessages(it.id) } }.any { it.role == "assistant" } }
        server.eventDelayMs = 0
        send("再见")
        waitForText("你说的是：再见（2 个字符）。")
        // There are exactly two replies: the partial one kept after stop and the full one. The
        // partial reply never got its count, so 你好（2 never appears.
        assertEquals(2, compose.onAllNodesWithText("你说的是", true).fetchSemanticsNodes().size)
        assertTrue(!has("你好（2"))
    }

    @Test
    fun longChatOpenedAfterAnotherChatStartsAtItsLatestMessage() {
        openChat()
        send("你好")
        waitDone()
        // The chat's top bar shows the model name deepseek-flash, so the back arrow is found
        // beside it.
        tapBackBeside("deepseek-flash")
        longChat(40)
        openLongChat(40)
        // The long chat must open at its last message even though another chat was open first.
        compose.onNodeWithText("第40条").assertIsDisplayed()
    }

    @Test
    fun replyIsRegeneratedCopiedAndReadAloud() {
        openChat()
        send("你好")
        waitDone()
        click("联网搜索")
        // With search now on, 重试 regenerates the last reply and replaces it, so only one 你说的是
        // remains.
        compose.onNodeWithContentDescription("重试").performClick()
        waitForText("已参考 2 条", true)
        waitDone()
        assertEquals(1, compose.onAllNodesWithText("你说的是", true).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("复制").performScrollTo().performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text keeps the markdown around 你好 and includes the references line.
        assertTrue(clip.startsWith("你说的是：**你好**") && clip.contains("已参考 2 条"))
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("朗读").performScrollTo().performClick()
        // Robolectric's TextToSpeech shadow records the last spoken string, which must equal the
        // copied text.
        assertEquals(clip, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun titleBarRenamesTheChatAndSwitchesItsModel() {
        openChat()
        click("新对话")
        // Tapping the title opens a rename field prefilled with the current title.
        compose.onNode(hasSetTextAction() and hasText("新对话")).performTextReplacement("旅行计划")
        click("Save")
        waitForText("旅行计划")
        click("旅行计划")
        compose.onNode(hasSetTextAction() and hasText("旅行计划")).performTextReplacement(" ")
        click("Save")
        // A blank name is not saved, and the old title stays.
        compose.onNodeWithText("旅行计划").assertExists()
        // The !hasText("", true) and !hasContentDescription("", true) filters leave only
        // clickables with no text and no description at all. The last of these opens the model
        // list that the next tap chooses from.
        compose.onAllNodes(hasClickAction() and !hasText("", true) and !hasContentDescription("", true)).onLast().performClick()
        click("deepseek-v4-pro")
        waitForText("deepseek-v4-pro")
        send("你好")
        waitDone()
        // The chosen model must reach the streamed request.
        assertTrue(server.chatRequests.last { "\"stream\":true" in it }.contains("\"model\":\"deepseek-v4-pro\""))
        relaunch()
        click("旅行计划")
        // The model is stored with the chat and shown again after relaunch.
        waitForText("deepseek-v4-pro")
    }

    @Test
    // A tall screen, as for the stop test.
    @Config(qualifiers = "h2000dp")
    fun failedSendShowsBannerThatCanBeDismissedAndRetriedKeepingEarlierReply() {
        openChat()
        send("你好")
        waitDone()
        server.stop()
        // With the server stopped the send fails and a banner with Dismiss appears.
        send("再见")
        waitForText("Dismiss")
        click("Dismiss")
        compose.onNodeWithText("Dismiss").assertDoesNotExist()
        server.start()
        // After the restart, 重试 resends 再见, and the earlier 你好 reply must still be there.
        compose.onNodeWithContentDescription("重试").performScrollTo().performClick()
        waitForText("你说的是：再见（2 个字符）。")
        waitDone()
        assertTrue(has("你说的是：你好（2 个字符）。"))
    }
}
