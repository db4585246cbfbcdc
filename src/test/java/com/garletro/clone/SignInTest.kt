/*
 * Drives the sign-in flow through the Compose rule inherited from AppTest and checks both the
 * screen and the token in app.services.store. One test tries blank, wrong and right keys and then
 * relaunches to see the saved token reopen the chat list. The other starts signed in and changes
 * the key the server accepts. It then expects a send to fall back to sign-in with a toast and a
 * cleared token.
 */
package com.garletro.clone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {
    private fun signIn(key: String) {
        // Replaces the field's text rather than appending, so each attempt starts clean whatever
        // the previous key left there.
        compose.onNodeWithText("API Key").performTextReplacement(key)
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun blankAndWrongKeysStayOnSignInRightKeyOpensChatList() {
        compose.onNodeWithText("登录").performClick()
        waitForText("请输入 API Key")
        assertNull(app.services.store.token)
        signIn("sk-wrong")
        waitForText("验证失败 HTTP 401", substring = true)
        compose.onNodeWithText("登录").assertIsDisplayed()
        assertNull(app.services.store.token)
        signIn("sk-test")
        waitForText("搜索对话")
        compose.waitForIdle()
        compose.onNodeWithText("搜索对话").assertIsDisplayed()
        assertEquals("sk-test", app.services.store.token)
        relaunch()
        compose.onNodeWithText("搜索对话").assertIsDisplayed()
    }

    @Test
    fun authErrorInOpenChatReturnsToSignInWithToast() {
        signedIn()
        compose.onNodeWithText("新对话").performClick()
        waitForText("给赛博大鲸鱼发送消息")
        server.apiKey = "other"
        compose.onNodeWithText("给赛博大鲸鱼发送消息").performTextInput("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForText("登录")
        assertEquals("API Key 无效，请重新输入", ShadowToast.getTextOfLatestToast())
        assertNull(app.services.store.token)
    }
}
