/*
 * Drives Mpv2002Client and Mpv2002RemoteViewModel directly, without any UI. Some tests use a bare
 * ServerSocket, so the test controls exactly what the device says or leaves unsaid. Others use
 * StandIn, so the lines the device received can be checked in order.
 */
package de.galvefen.mpv2002remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the jobs: the client's reads, initialize() and handleCheck(). */
@RunWith(AndroidJUnit4::class)
class ClientRulesTest {
    /**
     * The response timeout is kept at "1", so initialize()'s unanswered *IDN? in the second test
     * gives up quickly.
     */
    private fun modelFor(port: Int) = Mpv2002RemoteViewModel().apply {
        updateHostName("localhost", false)
        updateHostPort("$port", false)
        updateResponseTimeout("1", false)
    }

    @Test
    fun readReportsAReplyATimeoutAndAClosedConnection() = ServerSocket(0).use { server ->
        val client = Mpv2002Client()
        runBlocking { client.connect("localhost", server.localPort, 5, 1) }
        // The client already connected through the listen backlog, so accept() returns that
        // pending connection.
        server.accept().use { device ->
            device.getOutputStream().write("12.0 V\n".toByteArray())
            assertEquals(ScpiEvent.InputReceived, runBlocking { client.read() })
            assertEquals("12.0 V", client.getReceiveData())
            // Nothing more was written, so a read with no data returns NoEvent instead of blocking
            // until data arrives.
            assertEquals(ScpiEvent.NoEvent, runBlocking { client.read() })
        }
        // Leaving use closed the device's socket, so the client's next read reports Disconnected
        // and drops its connection state.
        assertEquals(ScpiEvent.Disconnected, runBlocking { client.read() })
        assertFalse(client.isConnected())
    }

    @Test
    fun initializeStopsAtTheFirstFailedStep() = ServerSocket(0).use { server ->
        // A device that takes the connection and answers nothing: *IDN? times out.
        val received = CopyOnWriteArrayList<String>()
        // The thread only records lines and never writes back, so every query from the client goes
        // unanswered.
        thread { server.accept().use { it.getInputStream().bufferedReader().forEachLine { line -> received += line } } }
        val model = modelFor(server.localPort)
        val client = Mpv2002Client().apply { setViewModelOnScpiClient(model) }
        assertFalse(runBlocking { client.initialize(keepState = false, useTables = true) })
        // Only *RST and *IDN? arrive: after *IDN? times out, initialize() returns false before
        // sending KEEPSTATE, DACMODE or SYSTEM:ERROR?. Empty lines are ignored in the comparison.
        assertEquals(listOf("*RST", "*IDN?"), received.filter { it.isNotEmpty() })
    }

    @Test
    fun checkRefusesCommandsThatNeedAChannel() = StandIn().use { standIn ->
        val model = modelFor(standIn.port)
        for (text in listOf("RANGE", "VOLT", "LIMIT")) {
            model.updateCheckCommandOrQuery(text)
            model.onAction(Mpv2002UiAction.OnCheckSendButtonPressed)
            runBlocking { model.handleCheck() }
            assertFalse(model.uiState.value.checkSendButtonStatus)
        }
        model.updateCheckCommandOrQuery("TEMP?")
        model.onAction(Mpv2002UiAction.OnCheckSendButtonPressed)
        runBlocking { model.handleCheck() }
        // The six lines are the five initialization lines followed by TEMP?, so none of the three
        // refused commands reached the device.
        waitFor { standIn.received.size >= 6 }
        assertEquals(listOf("*RST", "*IDN?", "KEEPSTATE OFF", "DACMODE T", "SYSTEM:ERROR?", "TEMP?"), standIn.received)
    }
}
