/*
 * Renders a scrollable settings screen that reads the remote's view model state and sends every
 * edit straight back through that model's update methods. Data flows one way: the view model
 * exposes uiState, the composable collects it, and each text field or switch calls its matching
 * update method, whose resulting state change recomposes the screen. Text fields forward raw
 * strings, while switches turn their Boolean into a string before forwarding it. A preview wraps
 * the screen in the app theme.
 */
package de.galvefen.mpv2002remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mpv2002remote.ui.theme.MyTextFieldColors
import de.galvefen.mpv2002remote.ui.theme.Mpv2002RemoteTheme
import de.galvefen.mpv2002remote.ui.theme.boxBorder
import de.galvefen.mpv2002remote.ui.theme.boxRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.clipRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.settingsColumnWidth
import de.galvefen.mpv2002remote.ui.theme.settingsTextPadding
import de.galvefen.mpv2002remote.ui.theme.settingsTextWidth
import de.galvefen.mpv2002remote.ui.theme.textPadding
import de.galvefen.mpv2002remote.ui.theme.textFieldStyle
import de.galvefen.mpv2002remote.ui.theme.sentStyle

/**
 * The caller's modifier is applied only to the outer column, so size or padding passed in affects
 * the whole screen rather than any single control.
 */
@Composable
fun SettingsUI(
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so composables
    // under the same owner see and change the same settings state.
    val model = viewModel<Mpv2002RemoteViewModel>()
    // Collection pauses while the lifecycle is below STARTED, and the by delegate makes each read
    // of state subscribe this composable to recomposition when the flow emits.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Remembered so the scroll position survives recomposition caused by every keystroke.
    val scrollState = rememberScrollState()


    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Trimming drops leading and trailing whitespace or newlines so they don't add blank space
        // above the title.
        TopText(state.topLine.trim())
        ScreenTitleText("Configure MPV2002 Remote Settings")
        // Its weight is a tenth of the weight on the spacer before the bottom line.
        Spacer(modifier = Modifier.weight(0.1f))
        // Each field is controlled: it always shows state.hostName, so a keystroke appears only if
        // the model's update is reflected back into uiState.
        TextField(
            value = state.hostName,
            onValueChange = { model.updateHostName(it) },
            maxLines = 1,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            textStyle = textFieldStyle,
            label = { Text("Host Name") },
            placeholder = { Text("Host Name") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            colors = MyTextFieldColors(),
        )
        // The port is kept as text, and the Decimal keyboard does not block other characters, so
        // any numeric parsing or checking happens in updateHostPort.
        TextField(
            value = state.hostPort,
            onValueChange = { model.updateHostPort(it) },
            maxLines = 1,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            textStyle = textFieldStyle,
            label = { Text("Host Port") },
            placeholder = { Text("Host Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = MyTextFieldColors(),
        )
        // Same pattern as the port field: raw text goes to updateConnectTimeout with no conversion
        // here.
        TextField(
            value = state.connectTimeout,
            onValueChange = { model.updateConnectTimeout(it) },
            maxLines = 1,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            textStyle = textFieldStyle,
            label = { Text("Connect Timeout") },
            placeholder = { Text("Connect Timeout") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = MyTextFieldColors(),
        )
        TextField(
            value = state.responseTimeout,
            onValueChange = { model.updateResponseTimeout(it) },
            maxLines = 1,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            textStyle = textFieldStyle,
            label = { Text("Response Timeout") },
            placeholder = { Text("Response Timeout") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = MyTextFieldColors(),
        )
        // Modifier order matters: the border is drawn before padding at the outer edge, while clip
        // and background come after padding, so the filled rounded area sits inset inside the
        // outline with a gap of textPadding.
        Row(
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .width(settingsColumnWidth)
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically

        ) {
            // A fixed label width keeps the switch at the same horizontal position in both switch
            // rows, whatever the label length.
            Text(
                "Keep State",
                modifier = Modifier
                    .padding(settingsTextPadding)
                    .width(settingsTextWidth),
                color = MaterialTheme.colorScheme.onSecondary,
                style =sentStyle,
            )
            // The switch shows state.keepState, and the new Boolean reaches the model as the
            // string "true" or "false", matching the string input the text-field updates take.
            Switch(
                checked = state.keepState,
                onCheckedChange = { model.updateKeepState(it.toString()) }
            )
        }
        Row(
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .width(settingsColumnWidth)
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Use Tables",
                modifier = Modifier
                    .padding(settingsTextPadding)
                    .width(settingsTextWidth),
                color = MaterialTheme.colorScheme.onSecondary,
                style =sentStyle,
            )
            // Like the Keep State switch, the toggled value is passed as "true" or "false" to
            // updateUseTables.
            Switch(
                checked = state.useTables,
                onCheckedChange = { model.updateUseTables(it.toString()) }
            )
        }
        // The debug level is edited as free text and forwarded unchanged to updateDebugLevel.
        TextField(
            value = state.debugLevel,
            onValueChange = { model.updateDebugLevel(it) },
            maxLines = 1,
            modifier = Modifier
                .border(boxBorder, MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            textStyle = textFieldStyle,
            label = { Text("Debug Level") },
            placeholder = { Text("Debug Level") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = MyTextFieldColors(),
        )
        // Carrying ten times the weight of the upper spacer, this one takes most of the leftover
        // height.
        Spacer(modifier = Modifier.weight(1.0f))
        // Trimmed for the same reason as the top line, so stray whitespace doesn't add space at
        // the bottom.
        BottomText( state.bottomLine.trim())
    }
}

@Preview
@Composable
fun SettingsUIPreview() {
    // The theme wrapper supplies the MaterialTheme colors that the borders, backgrounds and label
    // text read.
    Mpv2002RemoteTheme {
        SettingsUI()
    }
}
