/*
 * Pairs a client with its latest SCPI event; by default it holds a new client and NoEvent.
 */
package de.galvefen.mpv2002remote

data class Mpv2002ScpiState(
  var mpv2002Client: Mpv2002Client = Mpv2002Client(),
  var scpiEvent: ScpiEvent         = ScpiEvent.NoEvent
)
