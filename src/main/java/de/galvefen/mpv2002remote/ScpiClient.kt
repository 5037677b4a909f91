package de.galvefen.mpv2002remote

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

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
