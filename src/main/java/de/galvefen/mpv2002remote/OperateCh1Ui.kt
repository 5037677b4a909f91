/*
 * Builds the Compose screen that operates channel 1 of the MPV2002: a voltage limit field, a range
 * dropdown, a voltage field and a send button, framed by status and traffic text. Every value
 * shown is read from the view model's uiState flow, and every edit goes back through the view
 * model's update methods, so a field shows only what the view model has stored. The send button
 * only hands an action to vm.onAction, and that handler decides what is sent. OperateCh1UI passes
 * its view model instance down to Ch1Operation, so both read the same state.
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
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.DropdownMenuItem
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
import de.galvefen.mpv2002remote.ui.theme.boxBorder
import de.galvefen.mpv2002remote.ui.theme.boxRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.buttonPadding
import de.galvefen.mpv2002remote.ui.theme.clipRoundedCorners
import de.galvefen.mpv2002remote.ui.theme.Mpv2002RemoteTheme
import de.galvefen.mpv2002remote.ui.theme.MyTextFieldColors
import de.galvefen.mpv2002remote.ui.theme.textFieldStyle
import de.galvefen.mpv2002remote.ui.theme.textPadding

/**
 * Stacks the top status line, title, channel controls, sent and received strings and bottom status
 * line in one column that scrolls vertically when it does not fit.
 */
@Composable
fun OperateCh1UI(
    modifier: Modifier = Modifier
    ) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so screens under
    // the same owner share this state.
    val vm = viewModel<Mpv2002RemoteViewModel>()

    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition.
    val state by vm.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // Status and traffic strings are trimmed before display, so surrounding spaces or line
        // breaks in the stored values do not take up room.
        TopText(state.topLine.trim())

        ScreenTitleText("MPV2002 Remote Operation Channel 1")

        Spacer(modifier = Modifier.weight(0.25f))

        Ch1Operation(vm)

        Spacer(modifier = Modifier.weight(0.25f))

        SentText(state.sentString.trim())
        ReceivedText(state.receivedString.trim())

        BottomText(state.bottomLine.trim())
    }
}

/**
 * Takes the view model as a parameter rather than looking it up again, so it uses the same
 * instance as its caller.
 */
@Composable
fun Ch1Operation(
    vm: Mpv2002RemoteViewModel
) {
    // This composable collects the state itself, so it recomposes on state changes on its own.
    val state by vm.uiState.collectAsStateWithLifecycle()

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // Whether the menu is open is local UI state, not view model state. Because it uses
        // remember rather than rememberSaveable, the menu closes after a configuration change.
        val expanded = remember { mutableStateOf(false) }

        // The text shown is always state.ch1Limit, so a typed character appears only once
        // updateCh1Limit has stored it. Any text the view model alters or refuses is shown as
        // stored.
        TextField(
            value = state.ch1Limit,
            onValueChange = {
                vm.updateCh1Limit(it)
            },
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(color = MaterialTheme.colorScheme.secondary),
            label = { Text("Voltage Limit") },
            placeholder = { Text("Voltage Limit in V") },
            readOnly = false,
            textStyle = textFieldStyle,
            colors = MyTextFieldColors(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
            maxLines = 1,
        )

        // Tapping the anchor toggles the menu open or closed.
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = {expanded.value = !expanded.value},
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(color = MaterialTheme.colorScheme.primary)
        ) {
            // Rebuilt on every recomposition from all Mpv2002Range entries. Entries whose text is
            // empty are left out, so they can never be picked from the menu.
            var mpv2002RangeList = ArrayList<String>()
            for (m in Mpv2002Range.entries) {
                if (m.text.isNotEmpty()) {
                    mpv2002RangeList.add(m.text)
                }
            }

            // read only text field showing the selected range
            TextField(
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
                label = {Text("Range")},
                value = state.ch1Range.text,
                onValueChange = {},
                readOnly = true,
                textStyle = textFieldStyle,
                colors = MyTextFieldColors(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }
            )

            // Dismissing the menu closes it without changing the selected range.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }
            ) {
                // idx indexes the same filtered list, so mpv2002RangeList[idx] equals item. The
                // range is passed to updateCh1Range as its display text, not as the enum entry,
                // and the menu then closes.
                mpv2002RangeList.forEachIndexed { idx, item ->
                    DropdownMenuItem(
                        text = { Text(item) },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                        onClick = {
                            vm.updateCh1Range(mpv2002RangeList[idx])
                            expanded.value = false
                        }
                    )
                }
            }

        }



        // Uses the same round trip as the limit field: the text is read from state.ch1Voltage and
        // written through updateCh1Voltage. The keyboard is decimal, but nothing here checks the
        // text.
        TextField(
            value = state.ch1Voltage,
            onValueChange = { vm.updateCh1Voltage(it) },
            modifier = Modifier
                .border(
                    width = boxBorder,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(boxRoundedCorners)
                )
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(color = MaterialTheme.colorScheme.secondary),
            label = { Text("Voltage") },
            textStyle = textFieldStyle,
            colors = MyTextFieldColors(),
            placeholder = { Text("Voltage in V") },
            readOnly = false,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
            ),
            maxLines = 1,
        )

        // A press is always forwarded as OnOperateCh1SendButtonPressed. The start and end log
        // lines are written only when debugLevel is above 3.
        OperateCh1SendButton(
            state = state.operateCh1SendButtonStatus,
            onPressed = {
                if (Mpv2002RemoteGlobals.debugLevel > 3) Log.d(Mpv2002RemoteGlobals.TAG, "OperateCh1SendButton.onPressed() started.")
                vm.onAction(Mpv2002UiAction.OnOperateCh1SendButtonPressed)
                if (Mpv2002RemoteGlobals.debugLevel > 3) Log.d(Mpv2002RemoteGlobals.TAG, "OperateCh1SendButton.onPressed() ended.")
            }
        )

    }
}


/**
 * The button is stateless and stays clickable either way. state only picks its fill:
 * primaryContainer when true, secondary when false.
 */
@Composable
fun OperateCh1SendButton(
    state: Boolean,
    onPressed: () -> Unit
) {
    OutlinedButton(
        onClick = {
            onPressed()
        },
        modifier = Modifier.padding(buttonPadding),
        colors = if (state)
            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        else
            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
    ) {
        Text("Send Command")
    }
}



/**
 * Renders the screen inside the app theme for the IDE preview.
 */
@Preview
@Composable
fun OperateCh1UIPreview() {
    Mpv2002RemoteTheme {
        OperateCh1UI(
            modifier = Modifier
        )
    }
}
