package de.galvefen.mpv2002remote

import java.io.BufferedReader
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SCPI text over a raw TCP socket (port 5025 on most devices): one line per message. Timeouts are
 * given in seconds. The socket work runs on Dispatchers.IO, as Android forbids network I/O on the
 * main thread, where the view model's loop runs.
 */
open class ScpiClient {
    private var viewModel: Mpv2002RemoteViewModel? = null
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var receiveData = ""

    fun setViewModelOnScpiClient(viewModel: Mpv2002RemoteViewModel) {
        this.viewModel = viewModel
    }

    fun getViewModel(): Mpv2002RemoteViewModel = viewModel!!

    /** Throws if the connection can't be opened within connectTimeout. */
    suspend fun connect(host: String, port: Int, connectTimeout: Int, responseTimeout: Int): Boolean =
        withContext(Dispatchers.IO) {
            val newSocket = Socket()
            try {
                newSocket.connect(InetSocketAddress(host, port), connectTimeout * 1000)
                newSocket.soTimeout = responseTimeout * 1000
            } catch (e: IOException) {
                newSocket.close()
                throw e
            }
            reader = newSocket.getInputStream().bufferedReader()
            socket = newSocket
            true
        }

    fun isConnected(): Boolean = socket != null

    suspend fun disconnect(): Boolean = withContext(Dispatchers.IO) {
        socket?.close()
        socket = null
        true
    }

    /** A failed write closes the connection, so that the next pass connects again. */
    suspend fun send(text: String): Boolean = withContext(Dispatchers.IO) {
        try {
            socket!!.getOutputStream().apply { write(text.toByteArray()); flush() }
            true
        } catch (e: Exception) {
            disconnect()
            false
        }
    }

    /** Waits up to the response timeout for one reply line, kept for getReceiveData(). */
    open suspend fun read(): ScpiEvent = withContext(Dispatchers.IO) {
        try {
            val line = reader!!.readLine()
            if (line == null) {
                disconnect()
                ScpiEvent.Disconnected
            } else {
                receiveData = line
                ScpiEvent.InputReceived
            }
        } catch (e: SocketTimeoutException) {
            ScpiEvent.NoEvent
        } catch (e: Exception) {
            ScpiEvent.UnspecificError
        }
    }

    fun getReceiveData(): String = receiveData
}

// first site-local IPv4 address of all network interfaces, or null if there is none
@Throws(SocketException::class)
fun getLocalIpAddressV4(): String? {
    val niList = NetworkInterface.getNetworkInterfaces()
    val list: List<NetworkInterface> = Collections.list(niList)
    val addressList = arrayListOf<InetAddress>()
    for (ni in list) {
      addressList.addAll( Collections.list(ni.getInetAddresses()) )
    }
    // Loopback and public addresses are skipped; with several site-local IPv4 addresses, the pick
    // depends on interface enumeration order.
    return addressList.firstOrNull { it.isSiteLocalAddress && it is Inet4Address }?.hostAddress
}
