/*
 * Maps each instrument command the app knows to its SCPI text, with a checkMode flag per entry,
 * and converts text back to an entry. fromString compares exactly and case-sensitively against
 * text, which equals command in every entry, and returns InvalidCommand after logging an error
 * when nothing matches.
 */
package de.galvefen.mpv2002remote

import android.util.Log

enum class Mpv2002Command(val command: String, val checkMode: Boolean, val text: String) {
    InvalidCommand("", false, ""),
    Idn("*IDN?", true, "*IDN?"),
    Cls("*CLS", true, "*CLS"),
    Rst("*RST", true, "*RST"),
    SystemError("SYSTEM:ERROR?", true, "SYSTEM:ERROR?"),
    Temp("TEMP?", true, "TEMP?"),
    /**
     * KeepState and DacMode are sent by initialize with an appended argument, such as "DACMODE T".
     */
    KeepState("KEEPSTATE", true, "KEEPSTATE"),
    KeepStateQ("KEEPSTATE?", true, "KEEPSTATE?"),
    DacMode("DACMODE", true, "DACMODE"),
    DacModeQ("DACMODE?", true, "DACMODE?"),
    Range("RANGE", false, "RANGE"),
    RangeCh1Q("RANGE? CH1", true, "RANGE? CH1"),
    RangeCh2Q("RANGE? CH2", true, "RANGE? CH2"),
    Volt("VOLT", false, "VOLT"),
    VoltCh1Q("VOLT? CH1", true, "VOLT? CH1"),
    VoltCh2Q("VOLT? CH2", true, "VOLT? CH2"),
    Limit("LIMIT", false, "LIMIT"),
    LimitCh1Q("LIMIT? CH1", true, "LIMIT? CH1"),
    LimitCh2Q("LIMIT? CH2", true, "LIMIT? CH2"),
    ;

    companion object {
        fun fromString(modeText: String): Mpv2002Command  {
            if (Mpv2002RemoteGlobals.debugLevel >= 3)
                Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Command.fromString("
                        + modeText + "): called.")

            // Linear scan in declaration order: "VOLT? CH1" returns VoltCh1Q, while "volt? ch1" or
            // "VOLT? CH1 " with a trailing space matches nothing.
            for (mode in Mpv2002Command.entries) {
                if (modeText == mode.text)
                    return mode
            }

            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Command.fromString(" + modeText
                    + "): found invalid mode text.")

            return InvalidCommand
        }
    }
}
