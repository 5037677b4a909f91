/*
 * Checks the main screen's layout and tab navigation on Robolectric. Layout is checked with node
 * bounds, and colour with the pixels of captured node images, which needs NATIVE graphics mode.
 * The last test follows the tabs while the app talks to StandIn. It checks that visiting Settings
 * drops the device connection and that the next screen initializes the device again.
 */
package de.galvefen.mpv2002remote

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.getBoundsInRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val tabs = listOf("Operate Ch1", "Operate Ch2", "Check", "Settings")

    /**
     * The click-action filter picks the tab itself rather than any other node with the same text.
     */
    private fun tabNode(label: String) = compose.onNode(hasText(label) and hasClickAction())

    @Test
    fun opensOnOperateCh1InTheAppTheme() = launchApp().use { app ->
        compose.onNodeWithText("MPV2002 Remote Operation Channel 1").assertExists()
        // The top line stands on the theme's primary colour.
        assertTrue(compose.onNodeWithText(app.uiState.topLine).pixels(Color(0xFF1565C0)) > 100)
        // Each tab shows its label, and its icon above it: a dark shape in the upper half.
        for (label in tabs) {
            val colors = tabNode(label).colors()
            // colors() runs row by row from the top, so the first half of the list is the upper
            // half of the image. For a 100 × 60 tab, that is the first 3000 values, rows 0 to 29.
            assertTrue(label, colors.take(colors.size / 2).count { it.luminance() < 0.3f } > 100)
        }
        tabNode("Operate Ch1").assertIsSelected()
        // Portrait: the tabs stand in a bottom bar, side by side.
        assertEquals(tabNode("Operate Ch1").getBoundsInRoot().top, tabNode("Settings").getBoundsInRoot().top)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTheTabsInANavigationRail() = launchApp().use {
        // Equal left edges and a growing top place the tabs in one column.
        assertEquals(tabNode("Operate Ch1").getBoundsInRoot().left, tabNode("Settings").getBoundsInRoot().left)
        assertTrue(tabNode("Operate Ch1").getBoundsInRoot().top < tabNode("Settings").getBoundsInRoot().top)
    }

    @Test
    fun tabsSwitchTheScreenAndTheLoopFollows() = StandIn().use { standIn ->
        launchApp().use { app ->
            compose.useStandIn(standIn)
            waitFor { standIn.received.contains("SYSTEM:ERROR?") }
            // mapOf keeps insertion order, so Settings comes third and the loop ends back on
            // Operate Ch1.
            val titles = mapOf(
                "Operate Ch2" to "MPV2002 Remote Operation Channel 2",
                "Check" to "MPV2002 Remote Checks",
                "Settings" to "Configure MPV2002 Remote Settings",
                "Operate Ch1" to "MPV2002 Remote Operation Channel 1",
            )
            for ((tab, title) in titles) {
                compose.tab(tab)
                compose.onNodeWithText(title).assertExists()
                tabNode(tab).assertIsSelected()
                tabs.filter { it != tab }.forEach { tabNode(it).assertIsNotSelected() }
                if (tab == "Settings") {
                    // The loop's Settings pass closes the connection; the next screen opens a new one.
                    waitFor { app.uiState.bottomLine == "Connection will restart after Settings." }
                    // While Settings is open, no new connection is made, so *RST has still been
                    // sent only once.
                    assertEquals(1, standIn.received.count { it == "*RST" })
                }
            }
            // Leaving Settings for Operate Ch1 reconnects, and that second initialization sends
            // the second *RST.
            waitFor { standIn.received.count { it == "*RST" } == 2 }
        }
    }
}
