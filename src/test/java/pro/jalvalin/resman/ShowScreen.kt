package pro.jalvalin.resman

import android.graphics.Bitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not in the normal test run: surefire only includes *Test). Starts MainActivity under
 * Robolectric on the folder given as -Dresman.storage (else Robolectric's temporary folder), with
 * all-files access granted, then prints the screen's visible texts and writes a PNG of it:
 *     mvn -q test -Dtest=ShowScreen -Dresman.storage=/path/to/folder
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ShowScreen {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(StorageHostRule(storageDir = System.getProperty("resman.storage")?.let(::File)))
        .around(compose)

    @Test
    fun show() {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: SemanticsNode, depth: Int) {
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
                if (text != null) println("  ".repeat(depth) + text)
                node.children.forEach { walk(it, depth + 1) }
            }
            walk(root, 0)
        }
        val png = File("target/screen.png")
        png.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${png.absolutePath}")
    }
}
