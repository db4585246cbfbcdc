/*
 * Drives the chat screen's attachment and voice buttons end to end. Each test signs in and opens a
 * new chat, then taps a button and hands the result back through Robolectric's shadow activity, as
 * the system picker, camera or recognizer would. Pending attachments appear as a count line above
 * the input. Picks add to that count, while deletions, cancelled picks and a pick made with the
 * server stopped do not. Sending moves the file into the message and its file_id into the streamed
 * request.
 */
package com.garletro.clone

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.ui.test.*
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AttachmentsTest : AppTest() {
    private fun openChat() {
        signedIn()
        compose.onNodeWithText("新对话").performClick()
        waitForText("给赛博大鲸鱼发送消息")
    }

    /** Taps [button] and hands the started picker's result back as Android would. */
    private fun pick(button: String, code: Int, data: Intent?) {
        compose.onNodeWithContentDescription(button).performClick()
        val activity = shadowOf(compose.activity)
        // The result goes back against the intent that the tap just started, so this runs only
        // after the click has launched it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, code, data)
        compose.waitForIdle()
    }

    private fun file(name: String) = Intent().setData(Uri.fromFile(
        File(compose.activity.filesDir, name).apply { writeText("内容 $name") }))

    @Test
    fun attachedFilesArePendingRemovableAndSent() {
        openChat()
        pick("更多", Activity.RESULT_OK, file("notes.txt"))
        waitForText("📎 1 个附件")
        pick("图片", Activity.RESULT_OK, file("photo.png"))
        waitForText("📎 2 个附件")
        compose.onNodeWithText("notes.txt").assertExists()
        compose.onNodeWithText("photo.png").assertExists()
        // Index 1 is the delete icon on photo.png, the second pending item, as the next two checks
        // confirm.
        compose.onAllNodesWithContentDescription("删除")[1].performClick()
        waitForText("📎 1 个附件")
        compose.onNodeWithText("photo.png").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("看看")
        compose.onNodeWithContentDescription("发送").performClick()
        // Matched as a substring, so other text may surround this line in the sent message.
        waitForText("附件：notes.txt", true)
        compose.onNodeWithText("📎 notes.txt").assertExists()
        compose.onNodeWithText("📎 1 个附件").assertDoesNotExist()
        // Only the streamed reply request carries "stream":true, so this filter skips other chat
        // requests such as learning; the attachment must reach that request as a file_id starting
        // with file-.
        assertTrue(server.chatRequests.last { "\"stream\":true" in it }.contains("\"file_id\":\"file-"))
    }

    @Test
    fun photoIsPendingWhileCancelledOrFailedPicksAddNothing() {
        openChat()
        // The camera result carries a 4×4 bitmap in the data extra, and the app lists it under a
        // name that starts with photo_, matched by substring next.
        pick("拍照", Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitForText("📎 1 个附件")
        compose.onNodeWithText("photo_", true).assertExists()
        pick("更多", Activity.RESULT_CANCELED, null)
        server.stop()
        pick("图片", Activity.RESULT_OK, file("photo.png"))
        compose.waitUntil(5_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true }
        compose.onNodeWithText("📎 1 个附件").assertExists()
    }

    @Test
    fun voiceFillsTheEmptyFieldAndAppendsAfterOneSpace() {
        openChat()
        // Each say taps the mic and returns a recognizer result list holding one phrase.
        fun say(text: String) = pick("语音输入", Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text)))
        say("明天天气")
        compose.onNode(hasSetTextAction()).assert(hasText("明天天气"))
        say("会下雨吗")
        // The second phrase is appended after one space instead of replacing the field.
        compose.onNode(hasSetTextAction()).assert(hasText("明天天气 会下雨吗"))
    }
}
