/*
 * Checks that settings typed on the Settings screen pass through the filters into the view model
 * state. Each change is also written to settings.txt in the app's data directory and read back on
 * the next launch. Mpv2002RemoteGlobals.debugLevel is a process-wide value changed by the first
 * test. resetDebugLevel sets it back after every test so it cannot leak into others.
 */
package de.galvefen.mpv2002remote

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val settingsFile get() = File(ApplicationProvider.getApplicationContext<Context>().dataDir, "settings.txt")

    @After
    fun resetDebugLevel() {
        Mpv2002RemoteGlobals.debugLevel = 1
    }

    @Test
    fun settingsAreHeldAndSaved() = launchApp().use { app ->
        compose.tab("Settings")
        compose.type("Host Name", "bench-psu.lan")
        compose.type("Host Port", "6000")
        // "60x0" makes filterPositiveInteger throw, so the field keeps the last valid text,
        // "6000".
        compose.type("Host Port", "60x0")
        compose.field("Host Port").assert(hasText("6000"))
        compose.type("Connect Timeout", "5")
        compose.type("Response Timeout", "2")
        // Toggle index 0 is keepState, as theNextStartRestoresTheSettings shows: one click turns
        // its default false into true.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.type("Debug Level", "2")
        // "-3" is rejected, so both the state's text and the global level stay at 2.
        compose.type("Debug Level", "-3")
        assertEquals("2", app.uiState.debugLevel)
        assertEquals(2, Mpv2002RemoteGlobals.debugLevel)
        // One value per line, each ending in a newline: host, port, connect timeout, response
        // timeout, the two toggles, then debug level.
        assertEquals("bench-psu.lan\n6000\n5\n2\ntrue\nfalse\n2\n", settingsFile.readText())
    }

    @Test
    fun theNextStartRestoresTheSettings() {
        launchApp().use { app ->
            // No file: the defaults.
            assertEquals(Mpv2002UiState(topLine = app.uiState.topLine), app.uiState)
            compose.tab("Settings")
            compose.type("Host Name", "bench-psu")
            compose.type("Response Timeout", "7")
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        }
        launchApp().use { app ->
            compose.tab("Settings")
            compose.field("Host Name").assert(hasText("bench-psu"))
            assertEquals(Triple("bench-psu", "7", true), Triple(app.uiState.hostName, app.uiState.responseTimeout, app.uiState.keepState))
        }
        // A file cut short: what it lacks keeps its default.
        settingsFile.writeText("psu2\n6002\n")
        launchApp().use { app ->
            assertEquals(Mpv2002UiState(topLine = app.uiState.topLine, hostName = "psu2", hostPort = "6002"), app.uiState)
        }
    }

    @Test
    fun operateFieldsTakeWhatFilterFloatLetsThrough() = launchApp().use { app ->
        compose.type("Voltage Limit", "2.5")
        // The comma makes filterFloat throw, so the field keeps "2.5".
        compose.type("Voltage Limit", "2,5")
        compose.field("Voltage Limit").assert(hasText("2.5"))
        compose.tab("Operate Ch2")
        compose.type("Ch2 Voltage", "1.")
        // "1." passes as a partial number, but "1.2." has two points and is rejected, so "1." is
        // what the state holds.
        compose.type("Ch2 Voltage", "1.2.")
        compose.field("Ch2 Voltage").assert(hasText("1."))
        assertEquals(listOf("2.5", "1."), listOf(app.uiState.ch1Limit, app.uiState.ch2Voltage))
    }
}
