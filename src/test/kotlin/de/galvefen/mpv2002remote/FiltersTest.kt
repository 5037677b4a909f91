/*
 * Checks the three text filters on what they pass unchanged and what they reject. The empty string
 * passes each of them. Hostname input loses any character it does not allow, while the number
 * filters throw NumberFormatException instead.
 */
package de.galvefen.mpv2002remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FiltersTest {
    @Test
    fun hostnameKeepsNamesAndIpv4AddressesAndDropsOtherCharacters() {
        for (host in listOf("localhost", "bench-psu.lan", "192.168.178.20", "")) assertEquals(host, filterHostname(host))
        assertEquals("benchpsu", filterHostname("bench psu/"))
        assertEquals("psu1", filterHostname("psu_1:"))
    }

    @Test
    fun positiveIntegerTakesDigitsOnly() {
        for (text in listOf("", "0", "5025")) assertEquals(text, filterPositiveInteger(text))
        for (text in listOf("-1", "+1", "1.5", "50a", "1 0")) {
            assertThrows(text, NumberFormatException::class.java) { filterPositiveInteger(text) }
        }
    }

    @Test
    fun floatTakesDigitsWithOneDecimalPoint() {
        for (text in listOf("", "12", "2.5", "1.", ".5")) assertEquals(text, filterFloat(text))
        // A comma decimal, a sign, an exponent and a second point are each rejected, while "1."
        // and ".5" pass as input still being typed.
        for (text in listOf("1.2.3", "2,5", "-1", "1e3", "V")) {
            assertThrows(text, NumberFormatException::class.java) { filterFloat(text) }
        }
    }
}
