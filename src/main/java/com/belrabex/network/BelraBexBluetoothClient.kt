/*
 * Talks to a paired PC over a Bluetooth RFCOMM socket to its service UUID, with the same frames as
 * the LAN client. A request on its own opens a socket, exchanges one frame and closes it; the
 * auto-lock monitor keeps one socket open and sends its heartbeats on it with sendFrameOnSocket.
 * The companion answers whether Bluetooth can be used at all and pairs over Bluetooth.
 */
package com.belrabex.network

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.belrabex.data.PcRepository
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class BelraBexBluetoothClient(
    private val context: Context,
    private val macAddress: String,
    private val uuid: String
) : PcFrameClient() {
    /** Connects a new RFCOMM socket; the caller closes it. */
    @SuppressLint("MissingPermission")
    fun openSocket(): BluetoothSocket {
        val adapter = adapter(context) ?: throw IOException("Bluetooth is not available")
        val socket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(UUID.fromString(uuid))
        try {
            socket.connect()
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        return socket
    }

    /** Writes one request frame on an open socket and returns the reply envelope. */
    fun sendFrameOnSocket(socket: BluetoothSocket, type: String, payload: JSONObject): JSONObject {
        writeFrame(socket.outputStream, type, payload)
        return readFrame(socket.inputStream)
    }

    override fun exchange(type: String, payload: JSONObject): JSONObject =
        openSocket().use { sendFrameOnSocket(it, type, payload) }

    companion object {
        private fun adapter(context: Context): BluetoothAdapter? =
            context.getSystemService(BluetoothManager::class.java)?.adapter

        /** BLUETOOTH_CONNECT is a runtime permission from API 31; below it nothing is asked. */
        fun hasConnectPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        fun isBluetoothEnabled(context: Context): Boolean =
            runCatching { adapter(context)?.isEnabled == true }.getOrDefault(false)

        fun isBluetoothReady(context: Context): Boolean =
            hasConnectPermission(context) && isBluetoothEnabled(context)

        /** Pairs over Bluetooth; a QR without a service UUID uses the fixed one. */
        fun pair(
            context: Context,
            macAddress: String,
            btUuid: String?,
            pairToken: String,
            deviceName: String,
            deviceOs: String,
            pubKeyB64: String
        ): JSONObject =
            BelraBexBluetoothClient(context, macAddress, btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c")
                .pair(PcRepository.getStableDeviceId(context), pairToken, deviceName, deviceOs, pubKeyB64)
    }
}
