/*
 * Immutable screen state for the remote: connection settings, the check command, both channels'
 * limit, range and voltage, and four message lines. Numeric inputs are kept as strings, such as
 * hostPort "5025", so they must be parsed before use, e.g. into the Int port and second counts
 * ScpiClient.connect takes.
 */
package de.galvefen.mpv2002remote

/**
 * As a data class, each change is made with copy(), which carries every untouched field over
 * unchanged.
 */
data class Mpv2002UiState(
    val currentDestination: AppDestinations = AppDestinations.OPERATE1,
    val hostName : String = "",
    val hostPort : String = "5025",
    val connectTimeout : String = "180",
    val responseTimeout : String = "30",
    val keepState : Boolean = false,
    val useTables : Boolean = true,
    val debugLevel : String = "0",

    val checkCommandOrQuery : Mpv2002Command = Mpv2002Command.Idn,
    val checkSendButtonStatus : Boolean = false,

    val operateCh1SendButtonStatus : Boolean = false,
    val operateCh2SendButtonStatus : Boolean = false,
    val ch1Limit : String = "12.0",
    val ch1Range : Mpv2002Range = Mpv2002Range.RangeAuto,
    val ch1Voltage : String = "0.0",
    val ch2Limit : String = "12.0",
    val ch2Range : Mpv2002Range = Mpv2002Range.RangeAuto,
    val ch2Voltage : String = "0.0",

    val topLine : String = "",
    val receivedString : String = "",
    val sentString : String = "",
    val bottomLine : String = "",
)
