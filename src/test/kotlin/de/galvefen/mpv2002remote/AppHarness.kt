package de.galvefen.mpv2002remote

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/** The device stand-in from stubs/, run as its own process as the README runs it. */
class StandIn(listenPort: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/ScpiDeviceStandIn.java", listenPort.toString()
    ).redirectErrorStream(true).start()
    /** The lines that the stand-in received, in order. */
    val received = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        val output = process.inputStream.bufferedReader()
        port = output.readLine().removePrefix("listening on ").toInt()
        thread(isDaemon = true) {
            runCatching { output.forEachLine { if (it.startsWith("received ")) received += it.removePrefix("received ") } }
        }
    }

    /** Asks the stand-in directly; it takes one connection at a time, so the app must be off it. */
    fun query(text: String): String = Socket("localhost", port).use {
        it.getOutputStream().write("$text\n".toByteArray())
        it.getInputStream().bufferedReader().readLine()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Starts MainActivity from the manifest's launcher entry, on a host that has an ANDROID_ID. */
fun launchApp(): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "4a1b2c3d4e5f6071")
    return ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
}

/** The app's view model, the one that its screens share. */
val ActivityScenario<MainActivity>.model: Mpv2002RemoteViewModel
    get() {
        var model: Mpv2002RemoteViewModel? = null
        onActivity { model = ViewModelProvider(it)[Mpv2002RemoteViewModel::class.java] }
        return model!!
    }

val ActivityScenario<MainActivity>.uiState get() = model.uiState.value

/** Runs the main looper's clock on until the condition holds, while the sockets work in real time. */
fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "condition not met within $seconds s" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Types into the Settings or Operate text field with that label, as a user does. */
fun ComposeTestRule.type(label: String, text: String) = field(label).performTextReplacement(text)

/** Opens the menu of the field with that label and picks the item. */
fun ComposeTestRule.choose(label: String, item: String) {
    onNodeWithText(label).performClick()
    onAllNodes(hasText(item)).onLast().performScrollTo().performClick()
}

/** The colours of the node's image, row by row from the top. */
fun SemanticsNodeInteraction.colors(): List<Color> {
    val image = captureToImage()
    return IntArray(image.width * image.height).also { image.readPixels(it) }.map { Color(it) }
}

/** How many pixels of the node's image have about that colour (a pressed state may tint it). */
fun SemanticsNodeInteraction.pixels(color: Color): Int =
    colors().count { abs(it.red - color.red) + abs(it.green - color.green) + abs(it.blue - color.blue) < 0.3f }

/** Points the app at the stand-in on the Settings screen and goes back to Operate Ch1. */
fun ComposeTestRule.useStandIn(standIn: StandIn) {
    tab("Settings")
    type("Host Name", "localhost")
    type("Host Port", standIn.port.toString())
    tab("Operate Ch1")
}
