/*
 * Stand-in for the phone's Bluetooth radio, as Robolectric shadows over Robolectric's own Bluetooth
 * device and socket (whose sockets connect to nobody). An RFCOMM socket to a device address and
 * service UUID that reach(...) was told of connects to that TCP address on this machine, where the
 * PC agent stand-in's RFCOMM service listens, and carries that connection's streams. Any other
 * device or UUID, or the radio switched off, fails to connect as on the phone.
 * Used by the launcher through @Config(shadows = [RadioStandIn::class, RadioStandIn.Socket::class]).
 */
package com.belrabex.stubs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Process
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class RadioStandIn : ShadowBluetoothDevice() {
    @RealObject lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val app = RuntimeEnvironment.getApplication()
        if (app.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Need android.permission.BLUETOOTH_CONNECT permission")
        }
        return Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            Shadow.extract<Socket>(it).peer = services[device.address.uppercase() to uuid]
        }
    }

    /** An RFCOMM socket: its peer is null when no such service is in range. */
    @Implements(BluetoothSocket::class)
    class Socket {
        var peer: InetSocketAddress? = null
        private val link = java.net.Socket()

        @Implementation
        protected fun connect() {
            val on = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter.isEnabled
            val to = peer.takeIf { on } ?: throw IOException("read failed, socket might closed or timeout, read ret: -1")
            link.connect(to, 5_000)
        }

        @Implementation protected fun isConnected(): Boolean = link.isConnected && !link.isClosed
        @Implementation protected fun getInputStream(): InputStream = link.getInputStream()
        @Implementation protected fun getOutputStream(): OutputStream = link.getOutputStream()
        @Implementation protected fun close() = link.close()
    }

    companion object {
        private val services = ConcurrentHashMap<Pair<String, UUID>, InetSocketAddress>()

        /** The PC with this Bluetooth address offers this RFCOMM service, carried by host:port. */
        @JvmStatic
        fun reach(mac: String, uuid: UUID, host: String, port: Int) {
            services[mac.uppercase() to uuid] = InetSocketAddress(host, port)
        }
    }
}
