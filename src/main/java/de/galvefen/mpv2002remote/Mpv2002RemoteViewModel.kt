/*
 * Holds the remote-control screen state in a StateFlow and runs a background coroutine loop that
 * talks to the instrument through the SCPI client. Each pass of the loop calls one handler, picked
 * by the current destination. The operate and check handlers send commands only when the UI has
 * set a one-shot button flag, and they clear that flag afterwards. The setters parse text input,
 * copy it into the state and, by default, rewrite the settings file. loadData reads that file back
 * line by line, in the same order saveData writes it.
 */
package de.galvefen.mpv2002remote

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.galvefen.mpv2002remote.Mpv2002RemoteGlobals.TAG
import de.galvefen.mpv2002remote.Mpv2002RemoteGlobals.debugLevel
import de.galvefen.mpv2002remote.Mpv2002RemoteGlobals.myDataDir
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.milliseconds

class Mpv2002RemoteViewModel: ViewModel() {
    /**
     * Every network call in this class goes through the mpv2002Client held here. The same client
     * instance is handed this view model in init, before the loop first uses it.
     */
    private var mpv2002ScpiState = Mpv2002ScpiState()
    /**
     * All changes go through update { copy(...) }, so each setter replaces one field of whatever
     * state is current. The UI only sees the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(Mpv2002UiState())
    val uiState: StateFlow<Mpv2002UiState> = _uiState.asStateFlow()

    /**
     * Set to true in init and never cleared in this class, so the loop below ends only when
     * viewModelScope is cancelled.
     */
    private var isRunning: Boolean = false

    init {
        if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.init(): started.")

        // Done before the loop is launched, so the client already holds this view model when the
        // first handler calls initialize().
        mpv2002ScpiState.mpv2002Client.setViewModelOnScpiClient(this)

        updateTopLine("MPV2002 Remote v1.0 by Alex Muster (c) 2026")

        isRunning = true

        // The loop runs on viewModelScope, so it is cancelled with the view model and needs no
        // stop call of its own.
        viewModelScope.launch {
            if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.init().launch(): waiting for network to come up.")

            // A fixed five-second wait. Nothing checks whether a network is actually available
            // when it ends.
            delay(5000L.milliseconds)

            if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.init().launch(): ready after waiting for network to come up.")

            // Each handler waits one second only while its destination is still current;
            // handleSettings always waits. The loop therefore does not spin, and a switch of
            // destination is picked up on the very next pass.
            while (isRunning) {
                if (debugLevel >= 2) Log.d(TAG, "Mpv2002RemoteViewModel.init().launch(): main loop started.")

                // The destination is re-read on every pass, so updateCurrentDestination takes
                // effect without restarting the loop.
                when (uiState.value.currentDestination) {
                    AppDestinations.OPERATE1 -> handleOperateCh1()
                    AppDestinations.OPERATE2 -> handleOperateCh2()
                    AppDestinations.CHECK -> handleCheck()
                    AppDestinations.SETTINGS -> handleSettings()
                }

                if (debugLevel >= 2) Log.d(TAG, "Mpv2002RemoteViewModel.init().launch(): main loop completed.")
            }
        }

        if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.init(): completed.")
    }

    // viewModelScope has already cancelled the loop; the connection it left open is closed here.
    override fun onCleared() {
        // runBlocking is used because onCleared cannot suspend. It blocks the calling thread until
        // disconnect() returns.
        runBlocking { mpv2002ScpiState.mpv2002Client.disconnect() }
    }

    /**
     * Triggers no network action itself. The loop runs the matching handler on its next pass.
     */
    fun updateCurrentDestination(newDestination: AppDestinations) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCurrentDestination(${newDestination}) called.")

        _uiState.update { currentState ->
            currentState.copy(currentDestination = newDestination)
        }
    }

    /**
     * save defaults to true, so edits from the UI persist at once. loadData passes false: saveData
     * writes every field, and saving after each line would otherwise mix loaded values with ones
     * not yet read.
     */
    fun updateHostName(newHostName: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateHostName(${newHostName}) called.")

        _uiState.update { currentState ->
            currentState.copy(hostName = filterHostname(newHostName.trim()))
        }

        if (save) saveData()
    }

    /**
     * If filterPositiveInteger throws, or saveData throws, the error is only logged. Whatever was
     * applied before the throw stays in place.
     */
    fun updateHostPort(newHostPort: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateHostPort(${newHostPort}) called.")

        try {
            val port = filterPositiveInteger(newHostPort.trim())

            _uiState.update { currentState ->
                currentState.copy(hostPort = port)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateHostPort(${newHostPort}): Caught exception ${e}.")
        }
    }

    /**
     * Same parse, update and save pattern as updateHostPort. A value that fails to parse leaves
     * the previous timeout untouched.
     */
    fun updateConnectTimeout(newConnectTimeout: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateConnectTimeout(${newConnectTimeout}) called.")

        try {
            val connectTimeout = filterPositiveInteger(newConnectTimeout.trim())

            _uiState.update { currentState ->
                currentState.copy(connectTimeout = connectTimeout)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateConnectTimeout(${newConnectTimeout}): Caught exception ${e}.")
        }
    }

    /**
     * Same pattern as updateConnectTimeout, applied to the response timeout.
     */
    fun updateResponseTimeout(newResponseTimeout: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateResponseTimeout(${newResponseTimeout}) called.")

        try {
            val responseTimeout = filterPositiveInteger(newResponseTimeout.trim())

            _uiState.update { currentState ->
                currentState.copy(responseTimeout = responseTimeout)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateResponseTimeout(${newResponseTimeout}): Caught exception ${e}.")
        }
    }

    /**
     * Kotlin's String.toBoolean() is true only for "true" in any letter case and never throws. For
     * example, "yes" or "1" stores false.
     */
    fun updateKeepState(newKeepState: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateKeepState(${newKeepState}) called.")

        try {
            val keepState = newKeepState.trim().toBoolean()

            _uiState.update { currentState ->
                currentState.copy(keepState = keepState)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateKeepState(${newKeepState}): Caught exception ${e}.")
        }
    }

    /**
     * Parsed the same way as updateKeepState: any text other than "true", ignoring case, becomes
     * false.
     */
    fun updateUseTables(newUseTables: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateUseTables(${newUseTables}) called.")

        try {
            val useTables = newUseTables.trim().toBoolean()

            _uiState.update { currentState ->
                currentState.copy(useTables = useTables)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateUseTables(${newUseTables}): Caught exception ${e}.")
        }
    }

    /**
     * The debug level is written both to the state, which is what saveData persists, and to the
     * global debugLevel. The global controls every log threshold, so the new level applies at
     * once. The trace line at the top still uses the old level.
     */
    fun updateDebugLevel(newDebugLevel: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateDebugLevel(${newDebugLevel}) called.")

        try {
            val intDebugLevel = filterPositiveInteger(newDebugLevel.trim())

            _uiState.update { currentState ->
                currentState.copy(debugLevel = intDebugLevel)
            }

            debugLevel = intDebugLevel.toInt()

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateDebugLevel(${newDebugLevel}): Caught exception ${e}.")
        }
    }

    /**
     * Unrecognised text maps to InvalidCommand and leaves the previous selection in place. The
     * selection is never written to the settings file.
     */
    fun updateCheckCommandOrQuery(newCheckCommandOrQuery: String) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCheckCommandOrQuery(${newCheckCommandOrQuery}) called.")

        val command = Mpv2002Command.fromString(newCheckCommandOrQuery.trim())

        if (command != Mpv2002Command.InvalidCommand) {
            _uiState.update { currentState ->
                currentState.copy(checkCommandOrQuery = command)
            }
        }
    }

    /**
     * Set to true by onAction and reset to false by handleCheck once its send is done, so it works
     * as a one-shot request.
     */
    fun updateCheckSendButtonStatus(newCheckButtonStatus: Boolean) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCheckSendButtonStatus(${newCheckButtonStatus}) called.")

        _uiState.update { currentState ->
            currentState.copy(checkSendButtonStatus = newCheckButtonStatus)
        }
    }

    /**
     * Set by onAction and cleared by handleOperateCh1 after its three commands have been sent.
     */
    fun updateOperateCh1SendButtonStatus(newOperateSendButtonStatus: Boolean) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateOperateCh1SendButtonStatus(${newOperateSendButtonStatus}) called.")

        _uiState.update { currentState ->
            currentState.copy(operateCh1SendButtonStatus = newOperateSendButtonStatus)
        }
    }

    /**
     * Set by onAction and cleared by handleOperateCh2 after its three commands have been sent.
     */
    fun updateOperateCh2SendButtonStatus(newOperateSendButtonStatus: Boolean) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateOperateCh2SendButtonStatus(${newOperateSendButtonStatus}) called.")

        _uiState.update { currentState ->
            currentState.copy(operateCh2SendButtonStatus = newOperateSendButtonStatus)
        }
    }

    /**
     * The stored value is later put directly into the Limit command text for CH1. The channel
     * settings are not among the seven lines saveData writes.
     */
    fun updateCh1Limit(newCh1Limit: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh1Limit(${newCh1Limit}) called.")

        try {
            val ch1Limit = filterFloat(newCh1Limit.trim())

            _uiState.update { currentState ->
                currentState.copy(ch1Limit = ch1Limit)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh1Limit(${newCh1Limit}): Caught exception ${e}.")
        }
    }

    fun updateCh1Range(newCh1Range: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh1Range(${newCh1Range}) called.")

        try {
            // Mpv2002Range.fromString may throw, which is caught below. Its text property is what
            // handleOperateCh1 sends.
            val ch1Range = Mpv2002Range.fromString(newCh1Range.trim())

            _uiState.update { currentState ->
                currentState.copy(ch1Range = ch1Range)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh1Range(${newCh1Range}): Caught exception ${e}.")
        }
    }

    /**
     * Sent later as the value of the Volt command for CH1, e.g. 3.3 gives "<Volt command>
     * CH1,3.3".
     */
    fun updateCh1Voltage(newCh1Voltage: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh1Voltage(${newCh1Voltage}) called.")

        try {
            val ch1Voltage = filterFloat(newCh1Voltage.trim())

            _uiState.update { currentState ->
                currentState.copy(ch1Voltage = ch1Voltage)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh1Voltage(${newCh1Voltage}): Caught exception ${e}.")
        }
    }

    /**
     * CH2 counterpart of updateCh1Limit. It is read only by handleOperateCh2.
     */
    fun updateCh2Limit(newCh2Limit: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh2Limit(${newCh2Limit}) called.")

        try {
            val ch2Limit = filterFloat(newCh2Limit.trim())

            _uiState.update { currentState ->
                currentState.copy(ch2Limit = ch2Limit)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh2Limit(${newCh2Limit}): Caught exception ${e}.")
        }
    }

    /**
     * CH2 counterpart of updateCh1Range. Its text goes into the CH2 Range command.
     */
    fun updateCh2Range(newCh2Range: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh2Range(${newCh2Range}) called.")

        try {
            val ch2Range = Mpv2002Range.fromString(newCh2Range.trim())

            _uiState.update { currentState ->
                currentState.copy(ch2Range = ch2Range)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh2Range(${newCh2Range}): Caught exception ${e}.")
        }
    }

    /**
     * CH2 counterpart of updateCh1Voltage, sent by handleOperateCh2.
     */
    fun updateCh2Voltage(newCh2Voltage: String, save: Boolean = true) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateCh2Voltage(${newCh2Voltage}) called.")

        try {
            val ch2Voltage = filterFloat(newCh2Voltage.trim())

            _uiState.update { currentState ->
                currentState.copy(ch2Voltage = ch2Voltage)
            }

            if (save) saveData()
        } catch (e: Exception) {
            Log.e(TAG, "Mpv2002RemoteViewModel.updateCh2Voltage(${newCh2Voltage}): Caught exception ${e}.")
        }
    }

    fun updateTopLine(newTopLine: String) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateTopLine(${newTopLine}) called.")

        _uiState.update { currentState ->
            currentState.copy(topLine = newTopLine)
        }
    }

    /**
     * The operate and check handlers clear this before sending, so no text from an earlier
     * exchange is left on screen.
     */
    fun updateReceivedString(newReceivedString: String) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateReceivedString(${newReceivedString}) called.")

        _uiState.update { currentState ->
            currentState.copy(receivedString = newReceivedString)
        }
    }

    fun updateSentString(newSentString: String) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateSentString(${newSentString}) called.")

        _uiState.update { currentState ->
            currentState.copy(sentString = newSentString)
        }
    }

    /**
     * handleSettings overwrites this on each pass while the settings destination is current.
     */
    fun updateBottomLine(newBottomLine: String) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.updateBottomLine(${newBottomLine}) called.")

        _uiState.update { currentState ->
            currentState.copy(bottomLine = newBottomLine)
        }
    }

    /**
     * Only sets a request flag. The send happens on a later loop pass, and only in the handler
     * that reads that flag. For example, a CH1 request made while CHECK is current stays pending
     * until OPERATE1 is shown.
     */
    fun onAction(mpv2002UiAction: Mpv2002UiAction) {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.onAction(${mpv2002UiAction}) called.")

        when (mpv2002UiAction) {
            Mpv2002UiAction.OnCheckSendButtonPressed -> updateCheckSendButtonStatus(true)
            Mpv2002UiAction.OnOperateCh1SendButtonPressed -> updateOperateCh1SendButtonStatus(true)
            Mpv2002UiAction.OnOperateCh2SendButtonPressed -> updateOperateCh2SendButtonStatus(true)
        }
    }

    /**
     * Returns true only if the file exists and all seven lines were applied. A missing file, a
     * null data directory or an exception gives false. If the file has fewer lines, readLine()
     * returns null. That null fails Kotlin's non-null check on the String parameter, the exception
     * is caught, and the fields already applied stay set.
     */
    fun loadData(): Boolean {
        if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.loadData() called.")

        if (myDataDir != null) {
            try {
                val settingsFile = File(myDataDir, "settings.txt")

                if (settingsFile.exists()) {
                    if (debugLevel >= 1) Log.d(TAG, "loadData(): settingsFile = ${settingsFile.path}")

                    // use closes the reader even when the return true below leaves the block.
                    settingsFile.bufferedReader().use { reader ->
                        val hostName = reader.readLine()
                        updateHostName(hostName, false)

                        val hostPort = reader.readLine()
                        updateHostPort(hostPort, false)

                        val connectTimeout = reader.readLine()
                        updateConnectTimeout(connectTimeout, false)

                        val responseTimeout = reader.readLine()
                        updateResponseTimeout(responseTimeout, false)

                        val keepState = reader.readLine()
                        updateKeepState(keepState, false)

                        val useTables = reader.readLine()
                        updateUseTables(useTables, false)

                        val savedDebugLevel = reader.readLine()
                        updateDebugLevel(savedDebugLevel, false)

                        if (debugLevel >= 1) Log.d(TAG, "Mpv2002RemoteViewModel.loadData() succeeded.")

                        return true
                    }
                } else {
                    return false
                }

            } catch (e: Exception) {
                Log.e(TAG, "Mpv2002RemoteViewModel.loadData(): Caught exception ${e}.")
            }
        } else {
            Log.e(TAG, "Mpv2002RemoteViewModel.loadData(): myDataDir = null")
        }

        return false
    }

    /**
     * Overwrites the whole file with seven newline-terminated fields, in the order loadData reads
     * them. Exceptions from writeText are not caught here. They reach the calling setter, which
     * logs them only where it wraps the call in try.
     */
    fun saveData() {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.saveData() called.")

        if (myDataDir != null) {
            val settingsFile = File(myDataDir, "settings.txt")

            if (debugLevel >= 4) Log.d(TAG, "saveData(): settingsFile = ${settingsFile.path}")

            settingsFile.writeText(uiState.value.hostName + "\n" +
                    uiState.value.hostPort + "\n" +
                    uiState.value.connectTimeout + "\n" +
                    uiState.value.responseTimeout + "\n" +
                    uiState.value.keepState + "\n" +
                    uiState.value.useTables + "\n" +
                    uiState.value.debugLevel + "\n"
            )
        } else {
            Log.e(TAG, "Mpv2002RemoteViewModel.saveData(): myDataDir = null")
        }
    }

    /**
     * initialize() runs on every pass with the current keepState and useTables. Its result is only
     * logged, and the send below does not depend on it.
     */
    suspend fun handleOperateCh1() {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.handleOperateCh1() called.")

        // Initialize the client on every pass of the main loop.
        var result: Boolean = mpv2002ScpiState.mpv2002Client.initialize(uiState.value.keepState, uiState.value.useTables)

        if (debugLevel >= 4) Log.d(TAG, "Mpv2002RemoteViewModel.handleOperateCh1(): initialize result: ${result}.")

        // Limit, Range and Volt are sent in that order. A failed command is logged and the next
        // one is still sent. The flag is cleared either way, so a failed request is not retried.
        if (uiState.value.operateCh1SendButtonStatus) {
            updateSentString("")
            updateReceivedString("")

            // With ch1Limit 1.5 this sends "<Limit command> CH1,1.5", using the command text and
            // the value's string form.
            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Limit.command} CH1,${uiState.value.ch1Limit}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh1(): could not send command: ${Mpv2002Command.Limit.command}.")

            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Range.command} CH1,${uiState.value.ch1Range.text}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh1(): could not send command: ${Mpv2002Command.Range.command}.")

            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Volt.command} CH1,${uiState.value.ch1Voltage}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh1(): could not send command: ${Mpv2002Command.Volt.command}.")

            updateOperateCh1SendButtonStatus(false)
        }

        // Waits only while OPERATE1 is still current. If the user has moved away, the loop goes
        // straight to the new destination's handler.
        if (uiState.value.currentDestination == AppDestinations.OPERATE1) {
            delay(1000.milliseconds)
        }
    }

    /**
     * Mirrors handleOperateCh1, but sends to CH2, uses the CH2 values and clears its own flag.
     */
    suspend fun handleOperateCh2() {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.handleOperateCh2() called.")

        // Initialize the client on every pass of the main loop.
        var result: Boolean = mpv2002ScpiState.mpv2002Client.initialize(uiState.value.keepState, uiState.value.useTables)

        if (debugLevel >= 4) Log.d(TAG, "Mpv2002RemoteViewModel.handleOperateCh2(): initialize result: ${result}.")

        if (uiState.value.operateCh2SendButtonStatus) {
            updateSentString("")
            updateReceivedString("")

            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Limit.command} CH2,${uiState.value.ch2Limit}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh2(): could not send command: ${Mpv2002Command.Limit.command}.")

            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Range.command} CH2,${uiState.value.ch2Range.text}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh2(): could not send command: ${Mpv2002Command.Range.command}.")

            result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.Volt.command} CH2,${uiState.value.ch2Voltage}")
            if (result == false) Log.e(TAG, "Mpv2002RemoteViewModel.handleOperateCh2(): could not send command: ${Mpv2002Command.Volt.command}.")

            updateOperateCh2SendButtonStatus(false)
        }

        if (uiState.value.currentDestination == AppDestinations.OPERATE2) {
            delay(1000.milliseconds)
        }
    }

    /**
     * Sends the selected item as a single command or query when the check flag is set. The result
     * is only logged.
     */
    suspend fun handleCheck() {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.handleCheck() called.")

        // Initialize the client on every pass of the main loop.
        var result: Boolean = mpv2002ScpiState.mpv2002Client.initialize(uiState.value.keepState, uiState.value.useTables)

        if (debugLevel >= 4) Log.d(TAG, "Mpv2002RemoteViewModel.handleCheck(): initialize result: ${result}.")

        if (uiState.value.checkSendButtonStatus) {
            updateSentString("")
            updateReceivedString("")

            when (uiState.value.checkCommandOrQuery) {
                // These are rejected here. Range, Volt and Limit are sent elsewhere only with a
                // channel and value appended, and the check screen has no field for those.
                Mpv2002Command.InvalidCommand, Mpv2002Command.Range, Mpv2002Command.Volt, Mpv2002Command.Limit -> {
                    result = false
                    Log.e(TAG, "Mpv2002RemoteViewModel.handleCheck(): invalid command or query ${uiState.value.checkCommandOrQuery.command}.")
                }

                // The command object is passed as is, without extra arguments.
                Mpv2002Command.Cls, Mpv2002Command.Rst -> result = mpv2002ScpiState.mpv2002Client.command(uiState.value.checkCommandOrQuery)

                // ON/OFF comes from the saved keepState setting, not from the selected text. The
                // DacMode branch below does the same with useTables, as T/F like initialize() sends it.
                Mpv2002Command.KeepState -> result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.KeepState.command}${if(uiState.value.keepState == false) " OFF" else " ON"}")

                Mpv2002Command.DacMode -> result = mpv2002ScpiState.mpv2002Client.command("${Mpv2002Command.DacMode.command}${if(uiState.value.useTables == false) " F" else " T"}")

                // Every query-type entry goes through query() rather than command().
                Mpv2002Command.Idn, Mpv2002Command.SystemError, Mpv2002Command.Temp, Mpv2002Command.KeepStateQ, Mpv2002Command.DacModeQ, Mpv2002Command.RangeCh1Q, Mpv2002Command.RangeCh2Q, Mpv2002Command.VoltCh1Q, Mpv2002Command.VoltCh2Q, Mpv2002Command.LimitCh1Q, Mpv2002Command.LimitCh2Q -> result = mpv2002ScpiState.mpv2002Client.query(uiState.value.checkCommandOrQuery)
            }

            if (debugLevel >= 4) Log.d(TAG, "Mpv2002RemoteViewModel.handleCheck(): command/query result: ${result}.")

            updateCheckSendButtonStatus(false)
        }

        // Same rule as the operate handlers: it only waits while CHECK remains current.
        if (uiState.value.currentDestination == AppDestinations.CHECK) {
            delay(1000.milliseconds)
        }
    }

    /**
     * Drops any open connection while settings are current, then waits one second on every pass
     * regardless of destination.
     */
    suspend fun handleSettings() {
        if (debugLevel >= 3) Log.d(TAG, "Mpv2002RemoteViewModel.handleSettings() called.")

        if (mpv2002ScpiState.mpv2002Client.isConnected()) {
            val result = mpv2002ScpiState.mpv2002Client.disconnect()

            if (debugLevel >= 4) Log.d(TAG, "Mpv2002RemoteViewModel.handleSettings(): disconnect result: ${result}.")
        }

        // Written on every pass while SETTINGS is current, so this text stays on screen until
        // another handler changes it.
        updateBottomLine("Connection will restart after Settings.")

        delay(1000.milliseconds)
    }
}
