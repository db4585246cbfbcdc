/*
 * Checks the opening screen: sign-in when no key is stored, and the chat list once signedIn() has
 * run.
 */
package com.garletro.clone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnSignInWithoutKeyAndOnChatListWithOne() {
        compose.onNodeWithText("登录").assertIsDisplayed()
        signedIn()
        compose.onNodeWithText("搜索对话").assertIsDisplayed()
    }
}
