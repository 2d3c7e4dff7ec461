/*
 * Handles the result of the biometric prompt for a power action. It takes the signature the prompt
 * unlocked and signs a canonical lock payload bound to the PC, this device, the challenge and the
 * action. It then sends that payload over the challenge session's transport on a background
 * thread. The reply's payload drives UI-thread callbacks: an entitlement update first, then a
 * success toast or an error message, with quota errors routed to their own handler. The session
 * must already hold a challenge, because its id and nonce are both signed and sent again.
 */
package com.belrabex.ui

import androidx.biometric.BiometricPrompt
import com.belrabex.R
import com.belrabex.crypto.CryptoKeyManager
import com.belrabex.data.PairedPc
import com.belrabex.network.BelraBexTransportClient
import com.belrabex.network.ChallengeSession
import org.json.JSONObject

internal class PowerActionPromptCallback(
    private val pc: PairedPc,
    private val activity: MainActivity,
    private val session: ChallengeSession,
    private val action: String,
    private val onEntitlementUpdated: (JSONObject) -> Unit,
    private val onMessage: (String) -> Unit,
    private val actionLabel: String,
    private val onQuotaExceeded: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The signature is only usable once the biometric prompt has unlocked it.
        val unlockedSignature = result.cryptoObject?.signature ?: return
        val bioSignatureB64 = CryptoKeyManager.signCanonicalLockPayload(
            unlockedSignature = unlockedSignature,
            pcId = pc.pcId,
            deviceId = activity.deviceId,
            challengeId = session.challenge.challengeId,
            nonceB64 = session.challenge.nonceB64,
            action = action
        )

        // The send runs on a plain thread so the prompt callback is not blocked by network I/O,
        // and every callback is posted back through runOnUiThread.
        Thread {
            try {
                val responseEnv = BelraBexTransportClient.sendLock(
                    context = activity,
                    pc = pc,
                    preferredTransport = session.transport,
                    deviceId = activity.deviceId,
                    challengeId = session.challenge.challengeId,
                    action = action,
                    signatureB64 = bioSignatureB64
                )
                // getJSONObject throws when "payload" is missing, so a malformed reply reaches the
                // catch block and is reported as a communication error.
                val payload = responseEnv!!.getJSONObject("payload")
                val ok = payload.optBoolean("ok", false)
                val entitlement = payload.optJSONObject("entitlement")
                activity.runOnUiThread {
                    // The entitlement is applied before the outcome is reported, even when ok is
                    // false.
                    if (entitlement != null) {
                        onEntitlementUpdated(entitlement)
                    }
                    if (ok) {
                        onMessage(activity.getString(R.string.toast_power_sent, actionLabel, pc.host))
                    } else {
                        val errorCode = payload.optString("error_code", "")
                        val errorMessage = payload.optString("error_message", activity.getString(R.string.err_power_failed, actionLabel))
                        // Only the exact code "ERR_QUOTA_EXCEEDED" goes to onQuotaExceeded. A
                        // missing code defaults to "" and falls through to onMessage.
                        if (errorCode == "ERR_QUOTA_EXCEEDED") {
                            onQuotaExceeded(activity.formatQuotaErrorMessage(payload, errorMessage))
                        } else {
                            onMessage(errorMessage)
                        }
                    }
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    onMessage(activity.getString(R.string.err_power_comm, actionLabel, error.message.orEmpty()))
                }
            }
        }.start()
    }

    /**
     * A cancelled or failed prompt only reports errString and sends no request.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        onMessage(activity.getString(R.string.err_action_cancelled, errString))
    }
}
