/*
 * The closed set of button presses the UI can dispatch, so a `when` over them can be exhaustive.
 */
package de.galvefen.mpv2002remote

sealed interface Mpv2002UiAction
{
  object OnCheckSendButtonPressed : Mpv2002UiAction
  object OnOperateCh1SendButtonPressed : Mpv2002UiAction
  object OnOperateCh2SendButtonPressed : Mpv2002UiAction
}
