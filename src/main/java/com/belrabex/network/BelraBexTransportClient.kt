/*
 * Reaches a paired PC over Bluetooth first when the pairing has a Bluetooth MAC, and over the TLS
 * LAN client otherwise or when Bluetooth fails. Probing reports which transport answered, plus the
 * entitlement object and Bluetooth details from the ping reply. requestChallenge returns the
 * transport that issued the challenge, which can then be given to sendUnlock or sendLock as
 * preferredTransport. The object keeps no state, and every call builds fresh clients.
 */
package com.belrabex.network

import android.content.Context
import com.belrabex.data.ActiveTransport
import com.belrabex.data.PairedPc
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

object BelraBexTransportClient {
    fun probeOnline(context: Context, pc: PairedPc, deviceId: String): ActiveTransport {
        // Keeps only the transport and drops the entitlement and Bluetooth fields of the probe.
        return probeOnlineWithEntitlement(context, pc, deviceId).transport
    }

    fun probeOnlineWithEntitlement(context: Context, pc: PairedPc, deviceId: String): ProbeResult {
        // A pairing with no stored UUID falls back to this fixed default, the same one every
        // method in this object uses.
        val preferredUuid = pc.btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"
        // Bluetooth is tried only when a MAC is stored and the adapter reports ready, and a null
        // ping falls through to LAN.
        if (!pc.btMac.isNullOrBlank() && BelraBexBluetoothClient.isBluetoothReady(context)) {
            val ping = BelraBexBluetoothClient(context, pc.btMac, preferredUuid).pingWithPayload(deviceId)
            if (ping != null) {
                // Blank bt_mac or bt_uuid values in the reply become null, so an empty string is
                // never reported as an address.
                return ProbeResult(
                    transport = ActiveTransport.BLUETOOTH,
                    entitlement = ping.optJSONObject("entitlement"),
                    btMac = ping.optString("bt_mac", "").ifBlank { null },
                    btUuid = ping.optString("bt_uuid", "").ifBlank { null },
                )
            }
        }

        // A blank IP skips LAN entirely, so a Bluetooth-only pairing that fails its ping yields
        // NONE.
        if (pc.ip.isNotBlank()) {
            val ping = BelraBexTlsClient(pc.ip, pc.port, pc.certSha256).pingWithPayload(deviceId)
            if (ping != null) {
                return ProbeResult(
                    transport = ActiveTransport.LAN,
                    entitlement = ping.optJSONObject("entitlement"),
                    btMac = ping.optString("bt_mac", "").ifBlank { null },
                    btUuid = ping.optString("bt_uuid", "").ifBlank { null },
                )
            }
        }
        // Neither transport answered, so no entitlement is available.
        return ProbeResult(ActiveTransport.NONE, null)
    }

    fun requestChallenge(context: Context, pc: PairedPc, deviceId: String): ChallengeSession {
        val preferredUuid = pc.btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"
        // Holds the Bluetooth exception so it can be rethrown if LAN also fails.
        var btError: Exception? = null
        if (!pc.btMac.isNullOrBlank() && BelraBexBluetoothClient.isBluetoothReady(context)) {
            try {
                val response = BelraBexBluetoothClient(context, pc.btMac, preferredUuid).requestChallenge(deviceId)
                return ChallengeSession(response, ActiveTransport.BLUETOOTH)
            } catch (e: Exception) {
                btError = e
            }
        }

        // LAN is attempted here without the blank-IP check that probing uses.
        try {
            val response = BelraBexTlsClient(pc.ip, pc.port, pc.certSha256).requestChallenge(deviceId)
            return ChallengeSession(response, ActiveTransport.LAN)
        } catch (lanError: Exception) {
            // A Bluetooth failure takes precedence over the LAN failure when both transports fail
            throw btError ?: lanError
        }
    }

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun sendUnlock(
        context: Context,
        pc: PairedPc,
        preferredTransport: ActiveTransport,
        deviceId: String,
        challengeId: String,
        signatureB64: String,
        triggerSource: String = "app",
    ): JSONObject? {
        val preferredUuid = pc.btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"
        // Only an exception from Bluetooth leads to the LAN attempt, while a null result from
        // Bluetooth is returned as it is. Any exception the caller sees therefore comes from the
        // TLS client.
        if (preferredTransport == ActiveTransport.BLUETOOTH && !pc.btMac.isNullOrBlank()) {
            try {
                return BelraBexBluetoothClient(context, pc.btMac, preferredUuid)
                    .sendUnlock(deviceId, challengeId, signatureB64, triggerSource)
            } catch (_: Exception) {
            }
        }
        // Reached when Bluetooth was not preferred, no MAC is stored, or the Bluetooth send threw.
        return BelraBexTlsClient(pc.ip, pc.port, pc.certSha256)
            .sendUnlock(deviceId, challengeId, signatureB64, triggerSource)
    }

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun sendLock(
        context: Context,
        pc: PairedPc,
        preferredTransport: ActiveTransport,
        deviceId: String,
        challengeId: String,
        action: String,
        signatureB64: String,
    ): JSONObject? {
        val preferredUuid = pc.btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"
        // Follows the same fallback as sendUnlock, and action is passed through to either client
        // unchanged.
        if (preferredTransport == ActiveTransport.BLUETOOTH && !pc.btMac.isNullOrBlank()) {
            try {
                return BelraBexBluetoothClient(context, pc.btMac, preferredUuid)
                    .sendLock(deviceId, challengeId, action, signatureB64)
            } catch (_: Exception) {
            }
        }
        return BelraBexTlsClient(pc.ip, pc.port, pc.certSha256)
            .sendLock(deviceId, challengeId, action, signatureB64)
    }
}
