// Stand-in for the device's launcher: Robolectric is the host here. Run by the README's start
// command (`mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`), it starts the
// chat API stand-in on 127.0.0.1, points the app's base URL at it, lets Robolectric create the real
// DeepSeekApp and launch the real MainActivity, and prints the texts the first screen shows.
// With -Dapp.key=KEY the key is stored first and the app is launched again, as a signed-in user
// starts it. It creates no app class of its own and replaces none.
package stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garletro.clone.DeepSeekApp
import com.garletro.clone.MainActivity
import com.garletro.clone.data.remote.NetworkModule
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        System.getProperty("app.key")?.takeIf { it.isNotBlank() }?.let { key ->
            ApiStandIn.shared().apiKey = key
            (compose.activity.application as DeepSeekApp).services.store.token = key
            compose.activityRule.scenario.recreate()
        }
        compose.waitForIdle()
        println("── 赛博大鲸鱼: first screen (API at ${System.getProperty(NetworkModule.BASE_URL_PROPERTY)}) ──")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] $it") }
            ?: c.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        val label = c.getOrNull(SemanticsProperties.ContentDescription)?.map { "($it)" }.orEmpty()
        (texts + label).forEach { println("  ".repeat(depth) + it) }
        node.children.forEach { print(it, if (texts.isEmpty() && label.isEmpty()) depth else depth + 1) }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { ApiStandIn.shared() }
    }
}
