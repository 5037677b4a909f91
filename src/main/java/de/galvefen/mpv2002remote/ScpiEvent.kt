/*
 * Kinds of outcome from the SCPI link, each with text equal to its name.
 */
package de.galvefen.mpv2002remote

enum class ScpiEvent(val text : String) {
    UnspecificError("UnspecificError"),
    NoEvent("NoEvent"),
    Connected("Connected"),
    Disconnected("Disconnected"),
    InputReceived("InputReceived"),

}
