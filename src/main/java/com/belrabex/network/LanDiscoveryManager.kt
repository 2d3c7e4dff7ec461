/*
 * Listens on UDP port 49202 for the announcements PCs send on the LAN: one frame a datagram,
 * {"type":"ANNOUNCE","payload":{"pc_id":...,"port":...}}. Each one is reported with the sender's
 * address as the PC's IP. A daemon thread receives until stop closes the socket; if the port
 * can't be bound, start does nothing.
 */
package com.belrabex.network

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

private const val DISCOVERY_PORT = 49202

@Suppress("UNUSED_PARAMETER")
class LanDiscoveryManager(context: Context) {
    data class DiscoveredPc(val pcId: String, val ip: String, val port: Int)

    @Volatile
    private var socket: DatagramSocket? = null

    fun start(onDiscovered: (DiscoveredPc) -> Unit) {
        if (socket != null) return
        val listening = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(DISCOVERY_PORT))
            }
        }.getOrNull() ?: return
        socket = listening
        Thread({
            val buffer = ByteArray(2048)
            while (!listening.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    listening.receive(packet)
                } catch (_: IOException) {
                    break
                }
                // Anything that is not a well-formed announcement is ignored.
                runCatching {
                    val frame = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
                    val payload = frame.getJSONObject("payload")
                    if (frame.optString("type") != "ANNOUNCE") null
                    else DiscoveredPc(payload.getString("pc_id"), packet.address.hostAddress ?: "", payload.getInt("port"))
                }.getOrNull()?.let(onDiscovered)
            }
        }, "lan-discovery").apply { isDaemon = true }.start()
    }

    fun stop() {
        socket?.close()
        socket = null
    }
}
