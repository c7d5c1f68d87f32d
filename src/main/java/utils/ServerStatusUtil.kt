/*
 * Probes a TCP port: true only if connecting to host and port succeeds within timeout
 * milliseconds, false on any exception.
 */
package utils

import java.net.InetSocketAddress
import props.getProperties
import java.net.Socket

fun isSocketOpen(
    host: String = getProperties("serverHost"),
    port: Int,
    timeout: Int = 5000): Boolean {

    return try {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), timeout)
        socket.close()
        true
    } catch (e: Exception) {
        false
    }

}
