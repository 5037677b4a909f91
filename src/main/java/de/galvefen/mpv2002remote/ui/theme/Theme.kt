/*
 * Gives the app a light Material colour scheme and the sizes and text styles its screens share.
 * Mpv2002RemoteTheme puts that scheme into MaterialTheme for its content. MyTextFieldColors and
 * screenOrientation read composition locals, so they only work while composing. MyTextFieldColors
 * reads MaterialTheme.colorScheme, so it returns these colours only when called inside
 * Mpv2002RemoteTheme. Outside it, the Material default scheme applies. The dp and sp values are
 * plain top-level constants with no state.
 */
package de.galvefen.mpv2002remote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pending Send press shows as primaryContainer, an idle button as secondary; both carry the
 * button text in onPrimary. The status lines stand on primary and secondary.
 */
private val colorScheme = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBF360C),
    secondary = Color(0xFF00695C),
    onSecondary = Color.White,
)

@Composable
fun Mpv2002RemoteTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is replaced; typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/** The text fields show their text on the secondary colour, like the status lines. */
@Composable
fun MyTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.secondary,
    unfocusedContainerColor = MaterialTheme.colorScheme.secondary,
    focusedTextColor = MaterialTheme.colorScheme.onSecondary,
    unfocusedTextColor = MaterialTheme.colorScheme.onSecondary,
    focusedLabelColor = MaterialTheme.colorScheme.onSecondary,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSecondary,
    focusedPlaceholderColor = MaterialTheme.colorScheme.onSecondary,
    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSecondary,
    focusedTrailingIconColor = MaterialTheme.colorScheme.onSecondary,
    unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSecondary,
)

/** The screen's current orientation, a Configuration.ORIENTATION_* value. */
val screenOrientation: Int
    /**
     * The getter reads LocalConfiguration during composition, so a composable that uses it
     * recomposes when the configuration, and with it the orientation, changes.
     */
    @Composable get() = LocalConfiguration.current.orientation

/**
 * clipRoundedCorners is smaller than boxRoundedCorners by exactly boxBorder: 8 dp minus 2 dp gives
 * 6 dp.
 */
val boxBorder = 2.dp
val boxRoundedCorners = 8.dp
val clipRoundedCorners = 6.dp
val textPadding = 4.dp
val buttonPadding = 8.dp
val receivedWidth = 90.dp
val sentWidth = 90.dp
val settingsColumnWidth = 280.dp
val settingsTextPadding = 8.dp
val settingsTextWidth = 150.dp

val topStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)
val bottomStyle = TextStyle(fontSize = 14.sp)
val screenTitleStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
val receivedStyle = TextStyle(fontSize = 16.sp)
val sentStyle = TextStyle(fontSize = 16.sp)
val textFieldStyle = TextStyle(fontSize = 18.sp)
