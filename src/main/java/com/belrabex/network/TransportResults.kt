/*
 * What the transports hand back: a challenge (its id and the nonce that both get signed) with the
 * transport that issued it, and a probe's outcome with the entitlement and Bluetooth details from
 * the ping reply.
 */
package com.belrabex.network

import com.belrabex.data.ActiveTransport
import org.json.JSONObject

data class Challenge(val challengeId: String, val nonceB64: String)

data class ChallengeSession(val challenge: Challenge, val transport: ActiveTransport)

data class ProbeResult(
    val transport: ActiveTransport,
    val entitlement: JSONObject?,
    val btMac: String? = null,
    val btUuid: String? = null
)
