package com.garletro.clone

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/**
 * Walks the chat list through one long scenario: creating two chats, then renaming, pinning,
 * searching, deleting with confirmation and opening settings. Each row has a 更多操作 button, so rows
 * counts and indexes the rows. menu opens a row's menu and taps an item, and rename then fills the
 * dialog field.
 */
class SessionsTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun rows() = compose.onAllNodesWithContentDescription("更多操作")
    private fun waitRows(n: Int) = compose.waitUntil(5_000) { rows().fetchSemanticsNodes().size == n }
    private fun menu(row: Int, item: String) {
        rows()[row].performClick()
        click(item)
    }
    private fun rename(row: Int, name: String) {
        menu(row, "重命名")
        // The search field is excluded, so only the rename dialog's field matches.
        compose.onNode(hasSetTextAction() and hasText("搜索对话").not()).performTextReplacement(name)
        click("确定")
    }

    @Test
    fun newPinRenameSearchDeleteAndSettings() {
        signedIn()
        repeat(2) { n ->
            // The button, not a row: rows also show time and model after a "·".
            compose.onNode(hasText("新对话") and hasText("·", substring = true).not()).performClick()
            waitForText("给赛博大鲸鱼发送消息")
            compose.onNodeWithText("新对话").assertIsDisplayed()
            tapBackBeside("新对话")
            // Each pass adds one row to the list.
            waitRows(n + 1)
        }
        rename(0, "旅行计划")
        waitForText("旅行计划")
        // The pinned chat moves to the top, so row 0 then offers 取消置顶.
        menu(1, "置顶")
        compose.waitUntil { compose.onAllNodesWithContentDescription("已置顶").fetchSemanticsNodes().isNotEmpty() }
        rows()[0].performClick()
        waitForText("取消置顶")
        click("取消")

        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("旅行")
        // Search narrows the list to the one matching row.
        rows().assertCountEquals(1)
        compose.onNodeWithText("旅行计划").assertIsDisplayed()
        search.performTextClearance()
        rows().assertCountEquals(2)

        rename(1, "  ")
        menu(0, "删除")
        waitForText("删除对话")
        click("取消")
        // Cancelling the delete dialog keeps both rows.
        rows().assertCountEquals(2)
        menu(0, "删除")
        click("删除")
        waitRows(1)
        // Row 0 is the pinned chat, so deleting it leaves 旅行计划.
        compose.onNodeWithText("旅行计划").assertIsDisplayed()

        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("设置")
    }
}
