package com.garletro.clone

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.remote.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.ApiStandIn

/** Runs the app from its start, MainActivity under Robolectric, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val server: ApiStandIn get() = ApiStandIn.shared()
    val app: DeepSeekApp get() = compose.activity.application as DeepSeekApp

    @Before
    fun resetServer() = server.reset()

    /**
     * Lets the app's requests in flight (memory learning, summaries) end while this test's app is
     * still there; the HTTP client is shared, and the next app has no key yet.
     */
    @After
    fun settle() {
        val calls = NetworkModule.client().dispatcher
        var quiet = 0
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            Thread.sleep(50)
            quiet = if (calls.runningCallsCount() + calls.queuedCallsCount() == 0) quiet + 1 else 0
            quiet >= 10
        }
    }

    /** A new launch of the activity, as after the user reopens the app. */
    fun relaunch() {
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    /** Opens the app with a stored key, as a signed-in user starts it. */
    fun signedIn() {
        app.services.store.token = "sk-test"
        relaunch()
        waitForText("新对话")
    }

    /** Stores a chat titled 长对话 holding [n] messages, 第1条 … 第n条; returns its id. */
    fun longChat(n: Int) = runBlocking {
        val r = app.services.repository
        r.createLocalSession("长对话").also { id ->
            for (i in 1..n) r.upsertMessageLocal(MessageEntity(sessionId = id, messageId = i, role = if (i % 2 == 1) "user" else "assistant", content = "第${i}条"))
        }
    }

    /** Opens the chat made by [longChat] from the list and waits for its message 第[n]条. */
    fun openLongChat(n: Int) { compose.onNodeWithText("长对话").performClick(); waitForText("第${n}条") }

    /** Taps a top bar's back arrow: the first button beside [text] in the bar. */
    fun tapBackBeside(text: String) =
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasAnyDescendant(hasText(text)))).onFirst().performClick()

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5_000) =
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    companion object {
        /** Points the app's base URL at the stand-in before the first Application is created. */
        @BeforeClass @JvmStatic
        fun startServer() { ApiStandIn.shared() }
    }
}
