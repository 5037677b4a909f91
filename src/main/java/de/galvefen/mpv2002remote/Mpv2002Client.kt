/*
 * Adds an instrument command layer on top of ScpiClient's connect, send and read, and reports
 * progress to the view model returned by getViewModel(). command opens a connection on demand
 * using the host, port and timeouts held in the view model's UI state, sends the text with a
 * newline appended and records it as the sent string. query is command followed by one read whose
 * input is recorded as the received string. initialize runs a fixed start-up sequence through
 * these two and stops at the first failure. Error logs are unconditional; call tracing needs
 * debugLevel 3 and results debugLevel 4.
 */
package de.galvefen.mpv2002remote

import android.util.Log

class Mpv2002Client() : ScpiClient() {
    /**
     * Space-separated pieces of the latest input, replaced by each read that yields InputReceived;
     * starts as an empty list.
     */
    var receiveTokens = emptyList<String>()

    override suspend fun read():ScpiEvent {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.read(): called.")

        // Connection and error events from the base class pass through unchanged; only input is
        // post-processed here.
        when (val event = super.read()) {
            ScpiEvent.NoEvent,
            ScpiEvent.UnspecificError,
            ScpiEvent.Connected,
            ScpiEvent.Disconnected ->
                return event
            ScpiEvent.InputReceived -> {
                // Splits on single spaces, so "a b" gives ["a", "b"] and two adjacent spaces leave
                // an empty token between them.
                receiveTokens = getReceiveData().split(" ")
                if (receiveTokens.isNotEmpty()) {
                    //ToDo: analyze the received data.
                    return ScpiEvent.InputReceived
                }
                else {
                    Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client:read(): found no tokens.")
                    return ScpiEvent.NoEvent
                }
            }
        }
    }

    /**
     * Returns false when no connection can be opened, otherwise the result of send.
     */
    suspend fun command(commandText: String): Boolean {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.command(" + commandText.trim() + "): called.")

        if (!isConnected()) {
            // The bottom line announces the attempt before connect runs.
            getViewModel().updateBottomLine("Trying to connect to "
                    + getViewModel().uiState.value.hostName
                    + ".")
            try {
                // Host, port and both timeouts are read from the current UI state at each attempt,
                // so changed settings apply on the next connect.
                val connectResult = connect(
                    getViewModel().uiState.value.hostName,
                    getViewModel().uiState.value.hostPort.toInt(),
                    getViewModel().uiState.value.connectTimeout.toInt(),
                    getViewModel().uiState.value.responseTimeout.toInt()
                )
                if (Mpv2002RemoteGlobals.debugLevel >= 4)
                    Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.command(" + commandText.trim()
                            + "): connect result: " + connectResult.toString() + ".")
            }
            catch (error: Exception) {
                // Any exception from connect or from the toInt conversions is only logged; the
                // isConnected check below then turns it into a false return.
                Log.e(Mpv2002RemoteGlobals.TAG, "ScpiClient.command(): Caught exception " + error.toString() + ".")
            }
        }

        if (!isConnected()) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.command(" + commandText.trim()
                    + "): connection is not open.")
            return false
        }

        // The newline ends the command line for the instrument; the sent string recorded below is
        // the text without it.
        val sendResult = send(commandText + "\n")

        if (Mpv2002RemoteGlobals.debugLevel >= 4)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.command(" + commandText.trim()
                    + "): send result: " + sendResult.toString() + ".")

        // Updated after every send attempt, whether sendResult is true or false.
        getViewModel().updateSentString(commandText)
        return sendResult
    }

    /**
     * Sends the enum's command text, e.g. Rst sends "*RST".
     */
    suspend fun command(command: Mpv2002Command):Boolean {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.command(" + command.toString() + "): called.")

        return command(command.command)
    }

    /**
     * Returns true only when the command was sent and the next read yields InputReceived; every
     * other outcome gives false.
     */
    suspend fun query(commandText: String) : Boolean {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + commandText.trim() + "): called.")

        val sendResult = command(commandText)
        if (!sendResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + commandText.trim()
                    + "): command sending failed.")
            return false
        }

        // Checked again before reading, since read is only attempted on an open connection.
        if (!isConnected()) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + commandText.trim()
                    + "): connection is not open.")
            return false
        }

        // Exactly one read is made and only its event is judged; NoEvent or UnspecificError fall
        // through to false without a UI update.
        val receiveEvent = read()

        if (Mpv2002RemoteGlobals.debugLevel >= 4)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + commandText.trim()
                    + "): received event: " + receiveEvent.toString() + ".")

        if (Mpv2002RemoteGlobals.debugLevel >= 4)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + commandText.trim()
                    + "): received result: " + getReceiveData() + ".")

        when (receiveEvent) {
            // A closed connection is also reported on the bottom line.
            ScpiEvent.Disconnected -> {
                getViewModel().updateBottomLine("Connection is closed.")
                return false
            }
            ScpiEvent.InputReceived -> {
                val receiveResult = getReceiveData()
                getViewModel().updateReceivedString(receiveResult)
                return true
            }
            else -> {
                // Do nothing
            }
        }
        return false
    }

    suspend fun query(command: Mpv2002Command) : Boolean {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.query(" + command.toString() + "): called.")

        return query(command.command)
    }

    /**
     * Returns true at once when already connected, so the sequence runs only when the first
     * command has to open the connection. Example: keepState = true, useTables = false sends *RST,
     * queries *IDN?, sends KEEPSTATE ON and DACMODE F, then queries SYSTEM:ERROR?.
     */
    suspend fun initialize(keepState: Boolean, useTables: Boolean): Boolean {
        if (Mpv2002RemoteGlobals.debugLevel >= 3)
            Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): called.")

        if (isConnected()) {
            if (Mpv2002RemoteGlobals.debugLevel >= 4)
                Log.d(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): Connection is already active.")
            return true
        }

        val rstResult = command(Mpv2002Command.Rst)
        if (!rstResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): command sending failed.")
            return false
        }

        val idnResult = query(Mpv2002Command.Idn)
        if (!idnResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): query sending failed.")
            return false
        }

        // The argument is appended after a space: true gives "KEEPSTATE ON", false gives
        // "KEEPSTATE OFF".
        val keepStateCommand = Mpv2002Command.KeepState.command +
                when(keepState) {
                    true -> " ON"
                    false -> " OFF"
                }
        val keepStateResult = command(keepStateCommand)
        if (!keepStateResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): command sending failed.")
            return false
        }

        // true gives "DACMODE T", false gives "DACMODE F".
        val dacModeCommand = Mpv2002Command.DacMode.command +
                when(useTables) {
                    true -> " T"
                    false -> " F"
                }
        val dacModeResult = command(dacModeCommand)
        if (!dacModeResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): command sending failed.")
            return false
        }

        // Reads the instrument's error queue after setup; the reply lands in the received string
        // like any query.
        val sysErrorResult = query(Mpv2002Command.SystemError)
        if (!sysErrorResult) {
            Log.e(Mpv2002RemoteGlobals.TAG, "Mpv2002Client.initialize(): query sending failed.")
            return false
        }

        return true
    }
}
