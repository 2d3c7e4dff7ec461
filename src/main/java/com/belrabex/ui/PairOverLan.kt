package com.belrabex.ui

import android.content.Context
import com.belrabex.data.PcRepository
import com.belrabex.network.BelraBexTlsClient
import org.json.JSONObject

/**
 * Pairs with the PC at one LAN address over TLS pinned to the QR's fingerprint, handing it this
 * device's id and public key; returns the reply envelope and throws when the PC can't be reached.
 */
internal fun pairOverLan(
    ip: String,
    port: Int,
    certFp: String,
    pairToken: String,
    context: Context,
    deviceName: String,
    deviceOs: String,
    pubKeyB64: String
): JSONObject =
    BelraBexTlsClient(ip, port, certFp)
        .pair(PcRepository.getStableDeviceId(context), pairToken, deviceName, deviceOs, pubKeyB64)
