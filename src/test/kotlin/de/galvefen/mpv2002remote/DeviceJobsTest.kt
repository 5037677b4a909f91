/*
 * Runs the whole app through its Compose UI on Robolectric against a StandIn process and checks
 * the exact lines the device received, in order. NATIVE graphics mode lets captureToImage read
 * real pixels for the button-colour checks. waitFor advances the main looper while the app's
 * socket work runs in real time. Without it, neither the UI nor StandIn.received would catch up.
 */
package de.galvefen.mpv2002remote

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The app against the device stand-in, with host and port set on the Settings screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The lines an app with default settings sends on each new connection, in this order.
     */
    private val initialization = listOf("*RST", "*IDN?", "KEEPSTATE OFF", "DACMODE T", "SYSTEM:ERROR?")

    @Test
    fun connectsAndInitializesTheDevice() = StandIn().use { standIn ->
        launchApp().use {
            compose.useStandIn(standIn)
            // StandIn.received is filled by a reader thread, so the test waits for the list as
            // well as for the reply on screen.
            waitFor { compose.shows("0,\"No error\"") && standIn.received.size >= initialization.size }
            compose.onNodeWithText("SYSTEM:ERROR?").assertExists()
            assertEquals(initialization, standIn.received)
        }
    }

    @Test
    fun triesAgainUntilTheDeviceListensAndAfterItClosedTheConnection() = launchApp().use {
        // The ServerSocket is closed right away, so nothing listens on this free port yet and the
        // app keeps trying to connect.
        val port = ServerSocket(0).use { it.localPort }
        compose.tab("Settings")
        compose.type("Host Name", "localhost")
        compose.type("Host Port", "$port")
        compose.tab("Check")
        waitFor { compose.shows("Trying to connect to localhost.") }
        // Closing the stand-in closes the connection on the device's side.
        StandIn(port).use { standIn -> waitFor { standIn.received == initialization } }
        // A press after the device has gone shows "Connection is closed." The app then connects
        // again and fully initializes a second, fresh StandIn.
        compose.onNodeWithText("Send Check Command to MPV2002").performClick()
        waitFor { compose.shows("Connection is closed.") }
        StandIn(port).use { standIn -> waitFor { standIn.received == initialization } }
    }

    @Test
    fun operateSendsLimitRangeAndVoltageOfEachChannel() = StandIn().use { standIn ->
        launchApp().use { app ->
            compose.useStandIn(standIn)
            // Initialized: the loop now waits out its pass, so the press shows pending first.
            waitFor { compose.shows("0,\"No error\"") }
            // The same value as primaryContainer in the theme, the colour of a pending Send
            // button.
            val pending = Color(0xFFBF360C)
            compose.type("Voltage Limit", "2.5")
            compose.choose("Range", "6")
            compose.type("Voltage", "1.25")
            compose.onNodeWithText("Send Command").performClick()
            // Just after the click, the button is still drawn in the pending colour. Once
            // operateCh1SendButtonStatus clears, no pixel of it is left.
            assertTrue(compose.onNodeWithText("Send Command").pixels(pending) > 100)
            waitFor { !app.uiState.operateCh1SendButtonStatus }
            assertEquals(0, compose.onNodeWithText("Send Command").pixels(pending))
            compose.tab("Operate Ch2")
            compose.type("Ch2 Limit", "5")
            compose.choose("Ch2 Range", "12")
            compose.type("Ch2 Voltage", "4.5")
            // On the Ch2 screen the button text is exactly "Send", and onNodeWithText matches
            // whole text by default.
            compose.onNodeWithText("Send").performClick()
            val sent = listOf("LIMIT CH1,2.5", "RANGE CH1,6", "VOLT CH1,1.25", "LIMIT CH2,5", "RANGE CH2,12", "VOLT CH2,4.5")
            waitFor { !app.uiState.operateCh2SendButtonStatus && standIn.received.size >= initialization.size + sent.size }
            assertEquals(initialization + sent, standIn.received)
            // Off the device (Settings closes the connection), its state holds what was sent.
            compose.tab("Settings")
            waitFor { compose.shows("Connection will restart after Settings.") }
            for (command in sent) {
                // For example, "LIMIT CH1,2.5" splits into "LIMIT CH1" and "2.5". The query
                // becomes "LIMIT? CH1", which StandIn answers from its stored state with "2.5".
                // This direct query can only get through after Settings has closed the app's
                // connection.
                val (setting, value) = command.split(",")
                assertEquals(value, standIn.query(setting.replace(" ", "? ")))
            }
        }
    }

    @Test
    fun checkSendsTheChosenQueryOrCommand() = StandIn().use { standIn ->
        launchApp().use {
            compose.useStandIn(standIn)
            compose.type("Voltage", "3.5")
            compose.onNodeWithText("Send Command").performClick()
            waitFor { standIn.received.contains("VOLT CH1,3.5") }
            compose.tab("Check")
            // The reply, 3.5, is the voltage set through Operate Ch1 above, read back through the
            // Check screen.
            compose.choose("Check Query or Command", "VOLT? CH1")
            compose.onNodeWithText("Send Check Command to MPV2002").performClick()
            waitFor { compose.shows("3.5") }
            // DACMODE takes its value from the Use Tables setting, as in initialize().
            compose.choose("Check Query or Command", "DACMODE")
            compose.onNodeWithText("Send Check Command to MPV2002").performClick()
            waitFor { standIn.received.last() == "DACMODE T" }
        }
    }
}
