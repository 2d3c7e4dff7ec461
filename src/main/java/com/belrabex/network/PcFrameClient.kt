/*
 * The one frame format both transports speak, and the requests built on it. A frame is one line
 * of UTF-8 JSON, {"type": ..., "payload": {...}}, ended by "\n"; the PC answers each request with
 * one such line whose "payload" object holds the result (ok, error_code, error_message and the
 * request's own fields). A subclass only says how one request reaches the PC and its reply comes
 * back: the TLS client opens one connection a request, the Bluetooth client one RFCOMM socket.
 */
package com.belrabex.network

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class PcFrameClient {
    /** Sends one request frame and returns the whole reply envelope. */
    protected abstract fun exchange(type: String, payload: JSONObject): JSONObject

    /** The ping reply's payload, or null when the PC can't be reached or answers nothing readable. */
    fun pingWithPayload(deviceId: String): JSONObject? =
        runCatching { exchange("PING", JSONObject().put("device_id", deviceId)).getJSONObject("payload") }.getOrNull()

    /** A refused request throws with the PC's message, so no signature is made for it. */
    fun requestChallenge(deviceId: String): Challenge {
        val payload = exchange("CHALLENGE", JSONObject().put("device_id", deviceId)).getJSONObject("payload")
        if (!payload.optBoolean("ok", false)) throw IOException(payload.optString("error_message", payload.optString("error_code")))
        return Challenge(payload.getString("challenge_id"), payload.getString("nonce_b64"))
    }

    fun sendUnlock(deviceId: String, challengeId: String, signatureB64: String, triggerSource: String): JSONObject? =
        exchange(
            "UNLOCK",
            JSONObject()
                .put("device_id", deviceId)
                .put("challenge_id", challengeId)
                .put("signature_b64", signatureB64)
                .put("trigger_source", triggerSource)
        )

    fun sendLock(deviceId: String, challengeId: String, action: String, signatureB64: String): JSONObject? =
        exchange(
            "LOCK",
            JSONObject()
                .put("device_id", deviceId)
                .put("challenge_id", challengeId)
                .put("action", action)
                .put("signature_b64", signatureB64)
        )

    /** Hands the PC this phone's id and public key, which later signatures are checked against. */
    fun pair(deviceId: String, pairToken: String, deviceName: String, deviceOs: String, pubKeyB64: String): JSONObject =
        exchange(
            "PAIR",
            JSONObject()
                .put("pair_token", pairToken)
                .put("device_id", deviceId)
                .put("device_name", deviceName)
                .put("device_os", deviceOs)
                .put("pub_key_b64", pubKeyB64)
        )

    internal companion object {
        fun writeFrame(output: OutputStream, type: String, payload: JSONObject) {
            val line = JSONObject().put("type", type).put("payload", payload).toString() + "\n"
            output.write(line.toByteArray(Charsets.UTF_8))
            output.flush()
        }

        /**
         * Reads byte by byte up to the newline, so nothing of a later frame on the same socket is
         * consumed (the auto-lock heartbeats share one Bluetooth socket).
         */
        fun readFrame(input: InputStream): JSONObject {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException("connection closed before a reply")
                if (b == '\n'.code) break
                line.write(b)
            }
            return JSONObject(line.toString("UTF-8"))
        }
    }
}
