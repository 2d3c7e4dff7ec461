/*
 * Stand-in for the phone's screen, its user and its system (the host's part, which Robolectric
 * plays): starts MainActivity as the launcher icon does, on a phone-size screen, with the
 * platform's AndroidKeyStore, fingerprint, camera and Bluetooth radio stand-ins in place; starts
 * and stops the services the app asks for, as the platform does; then plays a script of user
 * actions, one step a line:
 *   tap <text>      scroll the control showing that text or content description into view, click it
 *   type <text>     replace the text of the focused (else the first) text field
 *   slide <value>   drag the first slider on screen to that value
 *   allow / deny    answer the app's pending permission request, as the system dialog does
 *   qr <text>       from then on the camera's preview shows a QR code holding that text
 *   finger          the fingerprint is accepted
 *   cancel          the open fingerprint prompt's cancel button
 *   bt on / bt off  the phone's Bluetooth switch
 *   quick           the quick-unlock shortcut's intent
 *   back            the back key
 *   wait <seconds>  let time pass (network replies, messages timing out)
 *   screen          print the texts on screen and the app's ongoing notification
 *   shot <file.png> a screenshot
 * After each step it prints each page the app opened ("opened: <action> <data>").
 * Run: mvn -q test -Dtest=AppLauncher [-Dlaunch.script=FILE] [-Dlaunch.bt=<MAC>@<host>:<port>];
 * with no script it starts, waits briefly, prints the screen and writes
 * target/screenshots/start.png. With launch.bt, the PC with that Bluetooth address offers the app's
 * RFCOMM service at host:port (the PC agent stand-in's --bt-port).
 */
package com.belrabex.stubs

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [FingerprintStandIn::class, CameraStandIn::class, RadioStandIn::class, RadioStandIn.Socket::class]
)
class AppLauncher {
    companion object {
        @JvmStatic
        @BeforeClass
        fun platform() = AndroidKeyStoreStandIn.install()

        /**
         * Compose's main-thread dispatcher lives as long as the JVM, but Robolectric gives each test
         * a new Choreographer and drops the messages left on the main looper (robolectric#9043).
         * The dispatcher then posts frames to the old Choreographer, and its flags still say its
         * runs are posted, so it never runs what the app hands it again. This gives it the test's
         * Choreographer and posts its runs again, as each test that starts the app needs.
         */
        fun freshMainDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }

        /** Starts the app, plays the steps as a script does and returns what the launcher printed. */
        fun play(vararg steps: String): String {
            platform()
            val script = File.createTempFile("steps", ".txt").apply { deleteOnExit() }
            script.writeText(steps.joinToString("\n"))
            val printed = ByteArrayOutputStream()
            val out = System.out
            System.setProperty("launch.script", script.path)
            System.setOut(PrintStream(printed, true, "UTF-8"))
            try { AppLauncher().run() } finally {
                System.setOut(out)
                System.clearProperty("launch.script")
            }
            return printed.toString("UTF-8")
        }
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var answered: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        freshMainDispatcher()
        System.getProperty("launch.bt")?.let { bt ->
            val (mac, address) = bt.split('@')
            RadioStandIn.reach(mac, UUID.fromString("a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"), address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
        }
        val app = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup()
        val activity = app.get()
        val script = System.getProperty("launch.script")?.let { File(it).readLines() }
            ?: listOf("wait 1", "screen", "shot target/screenshots/start.png")
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "tap" -> tap(arg)
                "type" -> {
                    val fields = nodes().filter { SemanticsActions.SetText in it.config }
                    val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
                    field?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(arg)) ?: println("no text field on screen")
                }
                "slide" -> nodes().firstOrNull { SemanticsActions.SetProgress in it.config }
                    ?.config?.get(SemanticsActions.SetProgress)?.action?.invoke(arg.toFloat()) ?: println("no slider on screen")
                "allow", "deny" -> {
                    val request = shadowOf(activity).lastRequestedPermission
                    if (request == null || request === answered) println("no permission request is waiting") else {
                        answered = request
                        val perms = request.requestedPermissions
                        val allow = line == "allow"
                        if (allow) shadowOf(activity.application).grantPermissions(*perms) else shadowOf(activity.application).denyPermissions(*perms)
                        // The system's dialog covers the app while it is open.
                        app.pause()
                        activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) {
                            if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                        })
                        app.resume()
                        println("permissions ${if (allow) "granted" else "denied"}: ${perms.joinToString()}")
                    }
                }
                "qr" -> if (!CameraStandIn.showQr(arg)) println("no camera preview is open")
                "finger" -> println(if (FingerprintStandIn.accept()) "fingerprint accepted" else "no fingerprint prompt is open")
                "cancel" -> println(if (FingerprintStandIn.cancel()) "fingerprint prompt cancelled" else "no fingerprint prompt is open")
                "bt" -> shadowOf(activity.getSystemService(BluetoothManager::class.java).adapter).setEnabled(arg == "on")
                "quick" -> app.newIntent(Intent(MainActivity.ACTION_QUICK_UNLOCK).setClass(activity, MainActivity::class.java))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> pass((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                "screen" -> screen(activity)
                "shot" -> shot(activity, File(arg.ifEmpty { "target/screenshots/shot.png" }))
                else -> println("unknown step: $line")
            }
            pass(300)
            while (true) {
                val opened = shadowOf(activity.application).nextStartedActivity ?: break
                println("opened: ${opened.action} ${opened.dataString.orEmpty()}".trim())
            }
            if (activity.isFinishing) { println("the app closed"); break }
        }
        app.pause().stop().destroy()
        services.values.forEach { it.destroy() }
    }

    /** Lets real time pass for the IO threads while the app's clock and the platform follow. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
            runServices()
            left -= step
        }
    }

    /** Starts (onStartCommand) and stops the services the app asked for, as the platform does. */
    private fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
            println("service started: ${type.simpleName}")
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component!!.className)?.let { it.destroy(); println("service stopped: ${it.get().javaClass.simpleName}") }
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            services.remove(it.key)
            it.value.destroy()
            println("service stopped itself: ${it.value.get().javaClass.simpleName}")
        }
    }

    /** The app's windows, bottom first: the activity, then its dialogs. */
    private fun windows(): List<View> {
        @Suppress("UNCHECKED_CAST")
        return (Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            .let { wm -> wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) } as List<View>)
            .filter { it.isShown && it.width > 0 }
    }

    /** The Compose roots under a window, measured and laid out as before a frame, so a list's rows are composed. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view.apply { measureAndLayoutForTest() })
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The controls of the top window (a dialog covers the page under it), merged as a user sees them. */
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return windows().lastOrNull()?.let(::composeRoots).orEmpty().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun tap(text: String) {
        fun find() = nodes().let { all -> all.firstOrNull { text in it.texts() } ?: all.firstOrNull { n -> n.texts().any { text in it } } }
            ?.let { found -> generateSequence(found) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
        val control = find() ?: return println("no control shows: $text")
        // A user scrolls each scrolling container until the control is in view.
        for (box in generateSequence(control.parent) { it.parent }) {
            val scrollBy = box.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: continue
            val top = control.positionInRoot.y - box.positionInRoot.y
            val bottom = top + control.size.height
            val dy = if (top < 0) top else if (bottom > box.size.height) minOf(top, bottom - box.size.height) else 0f
            if (dy != 0f) { scrollBy(0f, dy); pass(500) }
        }
        (find() ?: control).config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun screen(activity: MainActivity) {
        fun walk(node: SemanticsNode, depth: Int) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
            if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
            node.children.forEach { walk(it, depth + 1) }
        }
        println("--- screen ---")
        windows().flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }
            .forEach { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        println("--------------")
    }

    /** Draws the activity's window and every window above it (dialogs), as the screen shows them. */
    private fun shot(activity: MainActivity, file: File) {
        val base = activity.window.decorView
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        base.draw(canvas)
        windows().filter { it !== base }.forEach { v ->
            canvas.drawColor(Color.argb(96, 0, 0, 0))
            canvas.save()
            canvas.translate((base.width - v.width) / 2f, (base.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
