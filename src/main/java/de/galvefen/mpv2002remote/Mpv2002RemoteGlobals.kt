/*
 * Holds the app's constants plus mutable process-wide settings that any code can read or change.
 */
package de.galvefen.mpv2002remote

import java.io.File

object Mpv2002RemoteGlobals
{
  var myDataDir: File? = null

  const val TAG             = "MPV2002REMOTE"
  const val APPNAME         = "MPV2002 Remote"
  const val APPVERSION      = "1.0"
  const val APPAUTHOR       = "Jane Doe"
  const val APPYEAR         = "2026"

  /** default serial Number */
  var serialNumber  = "<unknown serial number>"

  // Mpv2002Range.fromString writes its debug log only when this is 3 or higher.
  var debugLevel: Int = 1
}
