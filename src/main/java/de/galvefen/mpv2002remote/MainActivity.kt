/*
 * Starts the app and lays out its shell: the activity keeps the screen on, records the device ID
 * and data directory in Mpv2002RemoteGlobals, asks the view model to load its data and only then
 * composes Mpv2002RemoteApp. Mpv2002RemoteApp reads the view model's UI state, builds one
 * navigation item per AppDestinations entry and shows the screen matching currentDestination.
 * Tapping an item only calls updateCurrentDestination; the new selection comes back through
 * uiState and causes recomposition. The remaining composables are framed text boxes for a top
 * line, a screen title, received and sent strings and a bottom line.
 */
package de.galvefen.mpv2002remote

import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mpv2002remote.ui.theme.Mpv2002RemoteTheme
import de.galvefen.mpv2002remote.ui.theme.bottomStyle
import de.galvefen.mpv2002remote.ui.theme.boxBorder
import de.galvefen.mpv2002remote.ui.theme.boxRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.clipRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.receivedStyle
import de.galvefen.mpv2002remote.ui.theme.receivedWidth
import de.galvefen.mpv2002remote.ui.theme.screenOrientation
import de.galvefen.mpv2002remote.ui.theme.screenTitleStyle
import de.galvefen.mpv2002remote.ui.theme.sentStyle
import de.galvefen.mpv2002remote.ui.theme.sentWidth
import de.galvefen.mpv2002remote.ui.theme.textPadding
import de.galvefen.mpv2002remote.ui.theme.topStyle

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lifecycle tracing is logged only when debugLevel is 1 or higher.
        if (Mpv2002RemoteGlobals.debugLevel >= 1)
            Log.d(Mpv2002RemoteGlobals.TAG, "MainActivity.onCreate() called.")

        // Lets content draw behind the system bars; the innerPadding handed to each screen below
        // keeps its content clear of them.
        enableEdgeToEdge()
        // Prevent the display from dimming or turning off.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // ANDROID_ID is a device-specific hex string from the system settings; it is stored as the
        // global serialNumber.
        Mpv2002RemoteGlobals.serialNumber = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // The app's private data directory is kept globally; the log uses ?. because myDataDir is
        // nullable.
        Mpv2002RemoteGlobals.myDataDir = applicationContext.getDataDir()
        if (Mpv2002RemoteGlobals.debugLevel >= 1)
            Log.d(Mpv2002RemoteGlobals.TAG, "MainActivity.onCreate(): dataDir = " + Mpv2002RemoteGlobals.myDataDir?.path)

        // ViewModelProvider(this) and the viewModel() call in Mpv2002RemoteApp resolve to the same
        // activity-scoped instance, so loading starts on the model the UI will observe, before the
        // first composition.
        ViewModelProvider(this).get(Mpv2002RemoteViewModel::class.java).loadData()

        setContent {
            Mpv2002RemoteTheme {
                Mpv2002RemoteApp()
            }
        }
    }
}

@Composable
fun Mpv2002RemoteApp() {
    val model: Mpv2002RemoteViewModel = viewModel()
    // Collects uiState only while the lifecycle is at least STARTED; each new state value
    // recomposes this function and the selected screen.
    val state by model.uiState.collectAsStateWithLifecycle()

    // Landscape gets a side navigation rail, every other orientation a bottom navigation bar.
    val navigationType = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        NavigationSuiteType.NavigationRail
    } else {
        NavigationSuiteType.NavigationBar
    }
    // Keyed on state and model so the lambda is rebuilt when currentDestination changes; without
    // the key the selected flags would stay fixed at the first destination seen.
    val navigationItems: NavigationSuiteScope.() -> Unit = remember(state,model) {
        {
            AppDestinations.entries.forEach {
                // Items appear in AppDestinations declaration order: Operate Ch1, Operate Ch2,
                // Check, Settings.
                item(
                    selected = it == state.currentDestination,
                    onClick = {
                        model.updateCurrentDestination(it)
                    },
                    icon = { Icon(painterResource(it.icon), contentDescription = it.label) },
                    label = { Text(it.label) }
                )
            }
        }
    }

    NavigationSuiteScaffold(
        navigationSuiteItems = navigationItems,
        layoutType = navigationType
    ) {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            when (state.currentDestination) {
                AppDestinations.OPERATE1 -> OperateCh1UI(Modifier.padding(innerPadding))
                AppDestinations.OPERATE2 -> OperateCh2UI(Modifier.padding(innerPadding))
                AppDestinations.CHECK -> CheckUI(Modifier.padding(innerPadding))
                AppDestinations.SETTINGS -> SettingsUI(Modifier.padding(innerPadding))
            }
        }
    }
}

@Composable
fun TopText(state: String) {
        // Modifier order matters: the border is drawn at full width, then textPadding insets the
        // content, so the rounded, clipped primary background sits inside the border with a gap
        // around it.
        Text(
            text = state,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
                .fillMaxWidth()
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.primary),
            color = MaterialTheme.colorScheme.onPrimary,
            style = topStyle
        )
}

@Composable
fun ScreenTitleText(state: String) {
        // Same framing as TopText but with the secondary color pair and screenTitleStyle.
        Text(
            text = state,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
                .fillMaxWidth()
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            color = MaterialTheme.colorScheme.onSecondary,
            style = screenTitleStyle
        )
}

@Composable
fun ReceivedText(state: String) {
    // The label has the fixed width receivedWidth, so the value always starts at the same
    // horizontal position, and the value's fillMaxWidth takes whatever width remains in the row.
    Row(
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .fillMaxWidth()
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.secondary),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Received:",
            modifier = Modifier.width(receivedWidth),
            color = MaterialTheme.colorScheme.onSecondary,
            style = receivedStyle
        )
        Text(
            text = state,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSecondary,
            style = receivedStyle
        )
    }
}

@Composable
fun SentText(state: String) {
    // Mirrors ReceivedText with the label "Sent:", its own fixed width sentWidth and sentStyle.
    Row(
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .fillMaxWidth()
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.secondary),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Sent:",
            modifier = Modifier.width(sentWidth),
            color = MaterialTheme.colorScheme.onSecondary,
            style = sentStyle
        )
        Text(
            text = state,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSecondary,
            style = sentStyle
        )
    }
}

@Composable
fun BottomText(state: String) {
        // Same frame and primary colors as TopText, differing only in bottomStyle.
        Text(
            text = state,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
                .fillMaxWidth()
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.primary),
            color = MaterialTheme.colorScheme.onPrimary,
            style = bottomStyle
        )
}
