/*
 * Turns a range text into one of the fixed ranges by exact, case-sensitive comparison against each
 * entry's text, returning InvalidRange and logging an error when nothing matches.
 */
package de.galvefen.mpv2002remote

import android.util.Log

enum class Mpv2002Range(val text: String)
{
  InvalidRange( "" ),
  Range3V( "3" ),
  Range4V( "4" ),
  Range6V( "6" ),
  Range12V( "12" ),
  RangeAuto( "AUTO" );

  companion object
  {
    fun fromString( modeText: String ): Mpv2002Range
    {
      if ( Mpv2002RemoteGlobals.debugLevel >= 3 )
        Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Range.fromString($modeText): called." )

      // Entries are checked in declaration order, so the first entry whose text matches is
      // returned.
      for ( range in entries )
      {
        if ( modeText == range.text ) return range
      }

      Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Range.fromString($modeText): found invalid mode text.")

      return InvalidRange
    }
  }
}
