package com.garletro.clone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.ui.theme.AppColors
import com.garletro.clone.ui.theme.DarkPalette
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Exercises the settings page: theme, default model, switches, memory editing, export and import
 * of chats, the API key link and logout. pick taps an item and registers the cache file chats.zip
 * with Robolectric's content resolver for both reading and writing. It then returns that Uri as
 * the picker's result, so export writes to the same file that import reads. dark compares the live
 * AppColors background with DarkPalette's.
 */
class SettingsTest : AppTest() {
    private fun settings() { signedIn(); compose.onNodeWithContentDescription("设置").performClick(); waitForText("外观") }
    private fun tap(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()
    /**
     * onNode fails unless exactly one clickable sits beside the 设置 title, and that one is the back
     * arrow.
     */
    private fun back() = compose.onNode(hasClickAction() and hasAnySibling(hasAnyDescendant(hasText("设置")))).performClick()
    private fun dark() = assertEquals(DarkPalette.background, AppColors.background)
    private val f get() = File(app.cacheDir, "chats.zip")
    private fun pick(item: String) {
        tap(item)
        val f = f // read here: the suppliers run on IO threads, where app (the activity) can't be read
        val uri = Uri.fromFile(f)
        // Registering both suppliers lets one Uri serve export writes and import reads.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { f.outputStream() }
        val a = shadowOf(compose.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    /**
     * Writes a zip holding only chats.json, with the given JSON, into the same file that pick
     * hands out.
     */
    private fun zip(json: String) = ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("chats.json")); it.write(json.toByteArray()) }

    @Test
    fun darkThemeStaysAfterRelaunch() {
        settings()
        tap("深色")
        compose.waitForIdle()
        dark()
        relaunch()
        // The dark palette applies at once and again after relaunch.
        dark()
    }

    @Test
    fun expertDefaultModelIsUsedByNextNewChat() {
        settings()
        tap("DeepSeek Expert")
        // The selectable control inside the Expert row must be selected.
        compose.onNode(isSelectable() and hasParent(hasText("DeepSeek Expert"))).assertIsSelected()
        back()
        compose.onNodeWithText("新对话").performClick()
        waitForText("给赛博大鲸鱼发送消息")
        compose.onNodeWithText("给赛博大鲸鱼发送消息").performTextInput("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); server.chatRequests.size == 2 } // the reply, then learning
        // The first of the two requests is the reply, and it must use the Expert model.
        assertTrue("\"model\":\"deepseek-v4-pro\"" in server.chatRequests[0])
    }

    @Test
    fun switchesKeepTheirValuesAfterRelaunchAndBackReturnsToList() {
        settings()
        // Each of the three switches is tapped once, and after relaunch all must be off, so each
        // starts on.
        repeat(3) { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        relaunch()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onAllNodes(isToggleable()).assertCountEquals(3).assertAll(isOff())
        back()
        // 搜索对话 belongs to the list screen, so seeing it shows that back returned there.
        waitForText("搜索对话")
    }

    @Test
    fun memoryDialogSavesNonBlankLinesAndClears() {
        settings()
        tap("查看 / 编辑长期记忆")
        // The blank line is dropped and " b " is trimmed, which leaves two facts.
        compose.onNode(hasSetTextAction()).performTextReplacement("a\n\n b ")
        compose.onNodeWithText("保存").performClick()
        tap("当前已记住 2 条")
        compose.onNode(hasSetTextAction()).assertTextEquals("a\nb")
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("已清空长期记忆").assertExists()
        compose.onNodeWithText("当前已记住 0 条").assertExists()
    }

    @Test
    fun exportThenImportBringsBothChatsBack() {
        val r = app.services.repository
        // Two chats, each holding a question and an answer, make up the expected 2 chats and 4
        // messages.
        val ids = runBlocking {
            listOf("甲", "乙").map { t ->
                r.createLocalSession(t).also { id ->
                    r.upsertMessageLocal(MessageEntity(sessionId = id, messageId = 1, role = "user", content = "问$t"))
                    r.upsertMessageLocal(MessageEntity(sessionId = id, messageId = 2, role = "assistant", content = "答$t"))
                }
            }
        }
        settings()
        pick("导出对话")
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已导出 2 个对话" }
        // Both chats are deleted first, so the later import must bring them back from the file.
        runBlocking { ids.forEach { r.deleteSession(it) } }
        pick("导入对话")
        waitForText("成功导入 2 个对话，4 条消息")
        back()
        compose.onNodeWithText("乙").performClick()
        waitForText("答乙")
        compose.onNodeWithText("问乙").assertExists()
    }

    @Test
    fun importSkipsBrokenMessagesAndRejectsNonBackup() {
        settings()
        // Only the first message has both a role and content, so two are skipped.
        zip("""[{"session":{"id":"x","title":"坏"},"messages":[{"role":"user","content":"好"},{"content":"无角色"},{"role":"user"}]}]""")
        pick("导入对话")
        waitForText("成功导入 1 个对话，1 条消息（跳过 2 条异常消息）")
        // The same file is overwritten with text that is not a zip, so import rejects it for
        // lacking chats.json.
        f.writeText("not a zip")
        pick("导入对话")
        waitForText("导入失败：不是有效的对话备份（缺少 chats.json）")
    }

    @Test
    fun apiKeyItemOpensKeyPage() {
        settings()
        tap("管理 API Key")
        val i = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://platform.garletro.com/api_keys", i.dataString)
    }

    @Test
    fun logoutAsksFirstAndKeepsTheme() {
        settings()
        tap("深色")
        tap("退出登录")
        compose.onNodeWithText("取消").performClick()
        // Cancelling leaves a single 退出登录 item on screen, so no logout took place.
        compose.onAllNodesWithText("退出登录").assertCountEquals(1)
        tap("退出登录")
        compose.onNodeWithText("退出").performClick()
        waitForText("登录")
        relaunch()
        compose.onNodeWithText("登录").assertExists()
        // After logout and relaunch the login screen remains, and the dark theme is still set.
        dark()
    }
}
