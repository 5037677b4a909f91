package de.galvefen.mpv2002remote

/**
 * Filters for the text typed into the settings and operate fields. Each takes the trimmed text and
 * returns the text to hold; incomplete input that is on its way to a valid value ("" or "1.")
 * passes, so the held text may not parse as a number.
 */

/** Keeps the characters of a host name or an IPv4 address: ASCII letters, digits, '-' and '.'. */
fun filterHostname(text: String): String =
    text.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '.' }

/** Digits only. Throws NumberFormatException on any other character. */
fun filterPositiveInteger(text: String): String {
    if (!text.all { it in '0'..'9' }) throw NumberFormatException("not a positive integer: $text")
    return text
}

/** Digits with at most one decimal point. Throws NumberFormatException on anything else. */
fun filterFloat(text: String): String {
    if (!Regex("[0-9]*\\.?[0-9]*").matches(text)) throw NumberFormatException("not a number: $text")
    return text
}
