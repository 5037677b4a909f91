/*
 * Builds the Compose screen for remotely operating channel 2 of the MPV2002. OperateCh2UI gets the
 * view model and collects its uiState. It places the status lines around Ch2Operation, which shows
 * the limit, range and voltage inputs and a Send button. Every field displays a uiState value, and
 * each edit goes straight to a view model update method, so the shown input comes back through
 * state rather than being held locally; the dropdown's open flag is the only local state. Pressing
 * Send dispatches OnOperateCh2SendButtonPressed, and the button colour follows
 * operateCh2SendButtonStatus.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mpv2002remote.ui.theme.MyTextFieldColors
import de.galvefen.mpv2002remote.ui.theme.Mpv2002RemoteTheme
import de.galvefen.mpv2002remote.ui.theme.boxBorder
import de.galvefen.mpv2002remote.ui.theme.boxRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.clipRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.textPadding
import de.galvefen.mpv2002remote.ui.theme.buttonPadding
import de.galvefen.mpv2002remote.ui.theme.textFieldStyle

@Composable
fun OperateCh2UI(modifier: Modifier = Modifier) {
    // viewModel() returns the instance kept by the nearest ViewModelStoreOwner, so this screen
    // shares state with any other screen under the same owner. Ch2Operation is handed this
    // instance rather than looking one up itself.
    val viewModel = viewModel<Mpv2002RemoteViewModel>()
    // The by delegate makes each new uiState emission recompose this function, and collection
    // pauses while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val vScrollState = rememberScrollState()
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(vScrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Every status string is trimmed before display, so leading or trailing whitespace or line
        // breaks in the stored text are not shown.
        TopText(uiState.topLine.trim())
        ScreenTitleText("MPV2002 Remote Operation Channel 2")
        Spacer(modifier = Modifier.weight(.25f))
        Ch2Operation(viewModel)
        Spacer(modifier = Modifier.weight(.25f))
        SentText(uiState.sentString.trim())
        ReceivedText(uiState.receivedString.trim())
        BottomText(uiState.bottomLine.trim())
    }
}

/**
 * Renders the channel 2 inputs from its own subscription to uiState and writes every change back
 * through the view model. When debugLevel is above 3, the Send handler logs just before and just
 * after it dispatches the action.
 */
@Composable
fun Ch2Operation(viewModel: Mpv2002RemoteViewModel) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
// CH2 LIMIT
        TextField(
            value = uiState.ch2Limit,
            onValueChange = { viewModel.updateCh2Limit(it) },
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(
                    RoundedCornerShape(clipRoundedCorners)
                )
                .background(
                    MaterialTheme.colorScheme.secondary
                ),
            readOnly = false,
            textStyle = textFieldStyle,
            label = { Text("Ch2 Limit") },
            placeholder = { Text("Ch2 Limit") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            maxLines = 1,
            colors = MyTextFieldColors()
        )
// CH2 RANGE
        val menuExpanded = remember { mutableStateOf(false) }
        // The menu's open flag lives only in this composition, so it resets to closed whenever
        // this part leaves the composition. Tapping the anchor flips the flag rather than setting
        // it.
        ExposedDropdownMenuBox(
            expanded = menuExpanded.value,
            onExpandedChange = { menuExpanded.value = !menuExpanded.value },
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(
                    RoundedCornerShape(clipRoundedCorners)
                )
                .background(
                    MaterialTheme.colorScheme.primary
                )
        ) {
            // Menu labels come from the text of every Mpv2002Range entry, and entries with empty
            // text are skipped. Such an entry can still appear in the field below if it is the
            // current ch2Range, but it can never be picked. The list is rebuilt on each
            // recomposition of this box.
            val menuItemList = buildList {
                Mpv2002Range.entries.forEach { rangeMode ->
                    if (rangeMode.text.isNotEmpty()) {
                        add(rangeMode.text)
                    }
                }
            }
            // onValueChange does nothing because the range can only change through the menu. The
            // PrimaryNotEditable anchor makes a tap on this read-only field open the menu instead
            // of the keyboard.
            TextField(
                value = uiState.ch2Range.text,
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                textStyle = textFieldStyle,
                label = { Text("Ch2 Range") },
                colors = MyTextFieldColors(),
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded.value)
                }
            )
            // A tap outside the menu or a back press closes it without changing the range.
            ExposedDropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false }
            ) {
                // The view model receives the chosen label string, not the enum entry, so
                // updateCh2Range must map that text back to a range. menuItemList[index] is the
                // same string as s.
                menuItemList.forEachIndexed { index, s ->
                    DropdownMenuItem(
                        text = { Text(s) },
                        onClick = {
                            viewModel.updateCh2Range(menuItemList[index])
                            menuExpanded.value = false
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                    )
                }
            }
        }
// CH2 VOLTAGE
        TextField(
            value = uiState.ch2Voltage,
            onValueChange = { viewModel.updateCh2Voltage(it) },
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(
                    RoundedCornerShape(clipRoundedCorners)
                )
                .background(
                    MaterialTheme.colorScheme.secondary
                ),
            readOnly = false,
            textStyle = textFieldStyle,
            label = { Text("Ch2 Voltage") },
            placeholder = { Text("Ch2 Voltage") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            maxLines = 1,
            colors = MyTextFieldColors()
        )
// OPERATE CH2 SEND BUTTON
        OperateCh2SendButton(
            state = uiState.operateCh2SendButtonStatus,
            onPressed = {
                if (Mpv2002RemoteGlobals.debugLevel > 3)
                    Log.d(Mpv2002RemoteGlobals.TAG, "OperateCh2SendButton.onPressed() started.")
                viewModel.onAction(Mpv2002UiAction.OnOperateCh2SendButtonPressed)
                if (Mpv2002RemoteGlobals.debugLevel > 3)
                    Log.d(Mpv2002RemoteGlobals.TAG, "OperateCh2SendButton.onPressed() ended.")
            }
        )
    }
}

/**
 * Draws the Send button, whose colour reflects state. True uses primaryContainer and false uses
 * secondary, and in both cases the button stays clickable and calls onPressed.
 */
@Composable
fun OperateCh2SendButton(
    state: Boolean,
    onPressed: () -> Unit,
) {
    val modifier = Modifier.padding(buttonPadding)
    // Only the container colour is chosen here; the content colour keeps the ButtonDefaults
    // default for both states.
    val colors = if (state)
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    else
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondary
        )
    // OutlinedButton is given filled buttonColors, so it shows its outline border and a solid
    // container colour together.
    OutlinedButton(
        onClick = { onPressed() },
        modifier = modifier,
        colors = colors,
        content = { Text("Send") }
    )
}

/**
 * Previews the whole screen inside the app theme. Because OperateCh2UI calls viewModel(), the
 * preview shows whatever state a view model created by the default factory holds.
 */
@Preview
@Composable
fun OperateCh2UIPreview() {
    Mpv2002RemoteTheme() {
        OperateCh2UI()
    }
}
