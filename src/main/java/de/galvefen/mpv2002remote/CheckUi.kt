/*
 * Builds the check screen of the remote. The screen reads the view model's UI state and shows
 * status lines, a read-only dropdown of the commands flagged for check mode, and a send button.
 * Picking a menu item hands its text to updateCheckCommandOrQuery, and the button dispatches
 * OnCheckSendButtonPressed. The model then emits new state, which recomposes the screen with the
 * updated field, button colour and sent, received and bottom lines. The only local state is the
 * remembered menu-open flag, shared by the box, the trailing icon and the menu.
 */
package de.galvefen.mpv2002remote

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mpv2002remote.ui.theme.Mpv2002RemoteTheme
import de.galvefen.mpv2002remote.ui.theme.MyTextFieldColors
import de.galvefen.mpv2002remote.ui.theme.boxBorder
import de.galvefen.mpv2002remote.ui.theme.boxRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.buttonPadding
import de.galvefen.mpv2002remote.ui.theme.clipRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.textFieldStyle
import de.galvefen.mpv2002remote.ui.theme.textPadding

@Composable
fun CheckUI(modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so another
    // caller under the same owner gets this same model.
    val model: Mpv2002RemoteViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // this screen.
    val state by model.uiState.collectAsStateWithLifecycle()
    // remember keeps the flag across recompositions but not across configuration changes, so
    // rotating the device closes the menu.
    val checkCommandListMenuExpanded = remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopText(state.topLine.trim())
        ScreenTitleText("MPV2002 Remote Checks")
        // The free height is split 0.25 to 1 with the lower spacer, so this spacer gets one fifth
        // of it and the controls sit nearer the top.
        Spacer(modifier = Modifier.weight(0.25f))
        // Modifier order matters here: the border is drawn around the whole box, padding then
        // insets, and clip and background fill only the inner area, leaving a gap inside the
        // border.
        val checkCommandBoxModifier = Modifier
            .border(
                width = boxBorder,
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(boxRoundedCorners)
            )
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.primary)
        ExposedDropdownMenuBox(
            expanded = checkCommandListMenuExpanded.value,
            // toggles the menu, the requested state is ignored
            onExpandedChange = { checkCommandListMenuExpanded.value = !checkCommandListMenuExpanded.value },
            modifier = checkCommandBoxModifier
        ) {
            // Rebuilt on every recomposition of the box content, in enum declaration order,
            // keeping only entries whose checkMode is true; if none are, the menu opens empty.
            val checkCommandDropdownMenuItemStrings = mutableListOf<String>()
            for (command in Mpv2002Command.entries) {
                if (command.checkMode) {
                    checkCommandDropdownMenuItemStrings.add(command.text)
                }
            }
            // The anchor lets taps on the field toggle the menu and places the menu under it;
            // PrimaryNotEditable keeps the keyboard from opening.
            val checkCommandTextFieldModifier = Modifier
                .menuAnchor(
                    type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                    enabled = true
                )
            // The shown text comes from model state, so a selection appears only after the model
            // updates it; the empty onValueChange matches readOnly.
            TextField(
                value = state.checkCommandOrQuery.text,
                onValueChange = {},
                modifier = checkCommandTextFieldModifier,
                readOnly = true,
                textStyle = textFieldStyle,
                label = {
                    Text("Check Query or Command", style = textFieldStyle)
                },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = checkCommandListMenuExpanded.value)
                },
                colors = MyTextFieldColors()
            )
            ExposedDropdownMenu(
                expanded = checkCommandListMenuExpanded.value,
                onDismissRequest = { checkCommandListMenuExpanded.value = false }
            ) {
                checkCommandDropdownMenuItemStrings.forEachIndexed { index, selectionOption ->
                    DropdownMenuItem(
                        text = { Text(selectionOption) },
                        onClick = {
                            model.updateCheckCommandOrQuery(checkCommandDropdownMenuItemStrings[index])
                            checkCommandListMenuExpanded.value = false
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    )
                }
            }
        }
        CheckSendButton(
            state.checkSendButtonStatus,
            {
                // Logging runs only when debugLevel is 4 or higher.
                if (Mpv2002RemoteGlobals.debugLevel > 3) {
                    Log.d(Mpv2002RemoteGlobals.TAG, "SendButton.onPressed() started.")
                }
                // The model handles the send; its outcome reaches this screen only through the
                // next state.
                model.onAction(Mpv2002UiAction.OnCheckSendButtonPressed)
                if (Mpv2002RemoteGlobals.debugLevel > 3) {
                    Log.d(Mpv2002RemoteGlobals.TAG, "SendButton.onPressed() ended.")
                }
            }
        )
        Spacer(modifier = Modifier.weight(1f))
        SentText(state.sentString.trim())
        ReceivedText(state.receivedString.trim())
        BottomText(state.bottomLine.trim())
    }
}

/**
 * Stateless button: true selects the primaryContainer colour and false the secondary colour, and
 * it stays clickable in both cases, so the colour only signals status.
 */
@Composable
fun CheckSendButton(state: Boolean, onPressed: () -> Unit) {
    val buttonModifier = Modifier.padding(buttonPadding)
    val buttonColors: ButtonColors
    if (state) {
        buttonColors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    } else {
        buttonColors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondary
        )
    }
    OutlinedButton(
        onClick = { onPressed() },
        modifier = buttonModifier,
        colors = buttonColors
    ) {
        Text("Send Check Command to MPV2002")
    }
}

/**
 * Renders the full screen inside the app theme for the IDE preview.
 */
@Preview(showBackground = true)
@Composable
fun CheckUIPreview() {
    Mpv2002RemoteTheme {
        CheckUI()
    }
}
