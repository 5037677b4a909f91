package de.galvefen.mpv2002remote

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.graphics.Bitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test (left out of `mvn test`): MainActivity on Robolectric against the
 * device stand-in. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = StandIn().use { standIn ->
        launchApp().use { app ->
            compose.useStandIn(standIn)
            // Connected and initialized: the reply to initialize()'s last query, SYSTEM:ERROR?
            // (<code>,"<text>"), is shown.
            waitFor { app.uiState.sentString.trim() == "SYSTEM:ERROR?" && app.uiState.receivedString.contains(",\"") }
            val state = app.uiState
            println("top:      ${state.topLine}\nsent:     ${state.sentString.trim()}\nreceived: ${state.receivedString}\nbottom:   ${state.bottomLine}")
            val file = File("target/app-start.png")
            file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.path}")
        }
    }
}
