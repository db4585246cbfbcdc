package com.garletro.clone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garletro.clone.data.remote.NetworkModule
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
