/*
 * Stand-in for the phone's home screen and its user (the host's part, which Robolectric plays):
 * starts MainActivity as the launcher icon does, with the platform's AndroidKeyStore and
 * fingerprint stand-ins in place, then plays a script of user actions, one step a line:
 *   tap <text>      click the control showing that text or content description
 *   type <text>     replace the text of the focused (else the first) text field
 *   finger          the fingerprint is accepted
 *   quick           the quick-unlock shortcut's intent
 *   back            the back key
 *   wait <seconds>  let time pass (network replies, messages timing out)
 *   screen          print the texts on screen
 *   shot <file.png> a screenshot
 * Run: mvn -q test -Dtest=AppLauncher [-Dlaunch.script=FILE]; with no script it starts, waits
 * briefly, prints the screen and writes target/screenshots/start.png.
 */
package com.belrabex.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FingerprintStandIn::class])
class AppLauncher {
    // Coroutines that come back from IO resume on the main thread, as on the phone (the rule's
    // default dispatcher would run them on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    companion object {
        @JvmStatic
        @BeforeClass
        fun platform() = AndroidKeyStoreStandIn.install()
    }

    @Test
    fun run() {
        val app = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()
        val activity = app.get()
        compose.mainClock.autoAdvance = false
        val script = System.getProperty("launch.script")?.let { File(it).readLines() }
            ?: listOf("wait 1", "screen", "shot target/screenshots/start.png")
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "tap" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick()
                "type" -> {
                    val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
                    val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused else compose.onAllNodes(hasSetTextAction())
                    field.onFirst().performTextReplacement(arg)
                }
                "finger" -> println(if (FingerprintStandIn.accept()) "fingerprint accepted" else "no fingerprint prompt is open")
                "quick" -> app.newIntent(Intent(MainActivity.ACTION_QUICK_UNLOCK).setClass(activity, MainActivity::class.java))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> pass((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                "screen" -> screen()
                "shot" -> shot(activity, File(arg.ifEmpty { "target/screenshots/shot.png" }))
                else -> println("unknown step: $line")
            }
            pass(100)
            if (activity.isFinishing) { println("the app closed"); break }
        }
        app.pause().stop().destroy()
    }

    /** Lets real time pass for the IO threads while the app's clocks follow. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            left -= step
        }
    }

    private fun screen() {
        fun walk(node: SemanticsNode, depth: Int) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
            if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
            node.children.forEach { walk(it, depth + 1) }
        }
        println("--- screen ---")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        println("--------------")
    }

    /** Draws the activity's window and every window above it (dialogs), as the screen shows them. */
    private fun shot(activity: MainActivity, file: File) {
        compose.runOnUiThread {
            @Suppress("UNCHECKED_CAST")
            val roots = (Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
                .let { wm -> wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) } as List<View>)
                .filter { it.isShown && it.width > 0 }
            val base = activity.window.decorView
            val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            base.draw(canvas)
            roots.filter { it !== base }.forEach { v ->
                canvas.drawColor(Color.argb(96, 0, 0, 0))
                canvas.save()
                canvas.translate((base.width - v.width) / 2f, (base.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: $file")
    }
}
