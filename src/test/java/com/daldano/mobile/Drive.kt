package com.daldano.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.geometry.center
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAncestors
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.toSize
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.pressKey
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import com.daldano.mobile.data.Servers
import com.daldano.stubs.ServersStandIn
import com.daldano.stubs.TvStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (README, mvn -q test-compile exec:java@start): launches MainActivity under Robolectric, as Android does from the launcher, with the TV
 * stand-in listening on 127.0.0.1:5555 and the servers stand-in on a free loopback port (update APKs from
 * -Ddrive.updates, target/start/updates by default), and lets a person use the app. The TV stand-in takes its main's
 * options from -Ddrive.tv (e.g. "--wireless-only --code 123456"), and the app's NSD finds it. Actions come one a line from the file
 * named by -Ddrive.actions (standard input when unset or "-"):
 *   tap <text or content description> · type <text> · back · key <KEYCODE_…> · pick <file> · wait <text> ·
 *   shot <file.png>
 * After each action it prints the texts on screen ("[…]" can be tapped, "{…}" is a text field) and every intent
 * the app started. It runs in native graphics, which screenshots need. The TV stand-in runs until the start ends, as a
 * TV stays on when the phone is put down. Not a test: surefire runs *Test classes only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Drive {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<Activity>
    private var broadcasts = 0
    private var toasts = 0
    private var pickers = ArrayDeque<org.robolectric.shadows.ShadowActivity.IntentForResult>()
    private var tv: TvStandIn? = null
    private val answered = mutableSetOf<Any>()

    @Test
    fun drive() {
        // A dialog window gets the size it asks for, as on a phone; Robolectric's default frame of the whole display
        // measured a text field in a dialog at two widths each pass, so Compose never got idle.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        tv = runCatching { TvStandIn.of(System.getProperty("drive.tv", "").split(' ').filter(String::isNotEmpty)).start() }.onFailure { println("TV stand-in not started: $it") }.getOrNull()
        val updates = File(System.getProperty("drive.updates", "target/start/updates")).apply { mkdirs() }
        val received = File("target/start/received.jsonl")
        val servers = ServersStandIn(updates, received).start()
        System.setProperty(Servers.PROPERTY, servers.url)
        com.daldano.stubs.PackageArchives.follow(app, servers, File(updates, "release.p12"))
        println("Servers stand-in at ${servers.url}: updates from $updates, feedback and analytics into $received")
        val launcher = Class.forName(System.getProperty("drive.activity", "com.daldano.mobile.MainActivity"))
        scenario = ActivityScenario.launch(
            Intent(app, launcher).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        )
        settle()
        show()
        val file = System.getProperty("drive.actions").orEmpty()
        val input = if (file.isEmpty() || file == "-") System.`in`.bufferedReader() else File(file).bufferedReader()
        input.useLines { lines ->
            for (line in lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                try {
                    act(verb, arg)
                    settle()
                } catch (e: Throwable) {
                    println("! ${e.toString().lineSequence().first()}")
                }
                var closed = false
                scenario.onActivity { closed = it.isFinishing }
                if (closed) {
                    println("(the app closed)")
                    break
                }
                show()
            }
        }
        servers.stop()
    }

    private fun act(verb: String, arg: String) {
        when (verb) {
            "tap" -> tap(arg)
            "type" -> {
                // An open dialog's field first (its focused one first), as a person types into what the dialog shows.
                val inDialog = hasAnyAncestor(isDialog())
                val field = listOf(isFocused() and inDialog, hasSetTextAction() and inDialog, isFocused(), hasSetTextAction())
                    .firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } ?: error("no text field on screen")
                compose.onAllNodes(field).onFirst().performTextInput(arg)
            }
            "back" -> key("KEYCODE_BACK")
            "key" -> key(arg)
            "pick" -> pick(File(arg).absoluteFile)
            "wait" -> {
                val until = System.nanoTime() + Duration.ofSeconds(60).toNanos()
                while (find(arg, substring = true) == null) {
                    check(System.nanoTime() < until) { "\"$arg\" did not show within 60 s" }
                    Thread.sleep(20)
                    settle(steps = 2)
                }
            }
            "shot" -> shot(File(arg))
            else -> println("! unknown action: $verb (tap, type, back, key, pick, wait, shot)")
        }
    }

    /** The node whose text or content description is [text] (or all its texts as printed): exact first, then a part of it; tappable first. */
    private fun find(text: String, substring: Boolean): SemanticsMatcher? {
        val matchers = listOf(hasText(text) or hasContentDescription(text) or SemanticsMatcher("reads \"$text\"") { line(it)?.removeSurrounding("[", "]") == text }) +
            if (substring) listOf(hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)) else emptyList()
        return matchers.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tap(text: String) {
        var matcher = find(text, substring = true)
        if (matcher == null) {
            // Off screen in a lazy list: scroll each list that can look for it.
            val wanted = hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text, substring = true, ignoreCase = true)
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) {
                runCatching { lists[i].performScrollToNode(wanted) }
                if (compose.onAllNodes(wanted).fetchSemanticsNodes().isNotEmpty()) break
            }
            matcher = find(text, substring = true) ?: error("nothing on screen reads \"$text\"")
        }
        // An open popup menu or dialog covers the screen: what it shows is what a person taps.
        val over = listOf(isPopup(), isDialog()).map(::hasAnyAncestor).firstOrNull { compose.onAllNodes(matcher and it).fetchSemanticsNodes().isNotEmpty() }
        if (over != null) matcher = matcher and over
        val clickable = matcher and SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick)
        var node = if (compose.onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(clickable).onFirst()
        else compose.onAllNodes(matcher).onFirst()
        // As a person scrolls to it: within its list or row, then each scrolling parent in turn.
        runCatching { node.performScrollTo() }
        val scrollers = node.onAncestors().filter(hasScrollAction())
        for (i in scrollers.fetchSemanticsNodes().indices) runCatching { scrollers[i].performScrollTo() }
        val label = node.fetchSemanticsNode()
        check(label.boundsInRoot.contains(label.positionInRoot + label.size.toSize().center)) { "\"$text\" is off screen and nothing scrolls to it" }
        // A label that isn't tappable itself: a person taps the switch on its row.
        val row = isToggleable() and SemanticsMatcher("on the row of \"$text\"") {
            it.root == label.root && label.boundsInRoot.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom
        }
        if (SemanticsActions.OnClick !in label.config && compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty()) node = compose.onAllNodes(row).onFirst()
        node.performClick()
    }

    private fun key(name: String) {
        val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        // Espresso hands the key to the focused window, as a phone does: an open sheet or dialog first.
        onView(isRoot()).perform(pressKey(code))
    }

    /** Answers the last picker (or any activity started for a result) with [file]. */
    private fun pick(file: File) {
        require(file.isFile) { "no file $file" }
        val request = pickers.removeLastOrNull() ?: error("no picker is open")
        val uri = Uri.fromFile(file)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        scenario.onActivity { shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun shot(file: File) {
        scenario.onActivity { activity ->
            val bitmap = activity.window.decorView.drawToBitmap()
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("shot: ${file.path} (${bitmap.width}x${bitmap.height})")
        }
    }

    /** Lets the app run: Compose's and the main looper's clocks move on by [steps] × 50 ms, background threads get real time. */
    private fun settle(steps: Int = 10) {
        repeat(steps) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            tv?.let(::answerNsd)
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /** The network's part of NSD, as the TV's mDNS answer: each browse of its services finds it, each resolve gets its address, port and Cast TXT record. */
    private fun answerNsd(tv: TvStandIn) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val serial = tv.tv.props["ro.serialno"]
        for ((type, port) in listOf("_googlecast._tcp" to tv.port, "_adb-tls-connect._tcp" to tv.port, "_adb-tls-pairing._tcp" to tv.pairPort)) {
            val info = NsdServiceInfo().apply { serviceName = "adb-$serial-tv"; serviceType = type }
            nsd.getDiscoveryListeners(type).orEmpty().filter(answered::add).forEach { it.onServiceFound(info) }
            nsd.getResolveListeners(info).orEmpty().filter(answered::add).forEach {
                it.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = info.serviceName; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port
                    if (type == "_googlecast._tcp") {
                        setAttribute("fn", tv.tv.settings.getValue("global")["device_name"]); setAttribute("md", tv.tv.props["ro.product.model"]); setAttribute("id", serial)
                    }
                })
            }
        }
    }

    private fun show() {
        val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes(atLeastOneRootRequired = false)
        for (node in nodes) line(node)?.let { println("  $it") }
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedActivity }.forEach { println("  intent: ${describe(it)}") }
        scenario.onActivity { activity ->
            generateSequence { shadowOf(activity).nextStartedActivityForResult }.filter { it.requestCode >= 0 }.forEach(pickers::addLast)
        }
        generateSequence { shadowApp.nextStartedService }.forEach { println("  service: ${describe(it)}") }
        shadowApp.broadcastIntents.drop(broadcasts).forEach { println("  broadcast: ${describe(it)}") }
        broadcasts = shadowApp.broadcastIntents.size
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = shown
    }

    private fun line(node: SemanticsNode): String? {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        val field = c.getOrNull(SemanticsProperties.EditableText)?.text
        return when {
            field != null -> "{" + (texts + field).filter(String::isNotEmpty).joinToString(" · ") + "}" +
                if (c.getOrNull(SemanticsProperties.Focused) == true) " (focused)" else ""
            texts.isEmpty() -> null
            SemanticsActions.OnClick in c -> "[" + texts.joinToString(" · ") + "]"
            else -> texts.joinToString(" · ")
        }
    }

    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action?.let { "action=$it" },
        intent.type?.let { "type=$it" },
        intent.data?.let { "data=$it" },
        intent.component?.let { "component=${it.className}" },
        intent.extras?.let { "extras={" + describe(it) + "}" },
    ).joinToString(" ")

    @Suppress("DEPRECATION")
    private fun describe(extras: Bundle): String = extras.keySet().sorted().joinToString(", ") { key ->
        when (val value = extras.get(key)) {
            is Intent -> "$key=(${describe(value)})"
            is Bundle -> "$key={${describe(value)}}"
            is Array<*> -> "$key=${value.toList()}"
            else -> "$key=$value"
        }
    }

    companion object {
        /** exec:java@start runs this. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Drive::class.java)
            result.failures.forEach { println("! ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
