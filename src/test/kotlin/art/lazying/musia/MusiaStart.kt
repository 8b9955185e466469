/*
 * Waits until the library shows Paper Moon, then prints the text of every node that has text, one
 * node per line with its parts joined by spaces.
 */
package art.lazying.musia

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity under Robolectric against the stand-in server, printing the first screen's text. */
@RunWith(RobolectricTestRunner::class)
class MusiaStart {
    init {
        startHost()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.await("Paper Moon")
        rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
