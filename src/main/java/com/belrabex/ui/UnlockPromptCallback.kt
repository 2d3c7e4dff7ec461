/*
 * Completes an unlock after the biometric prompt succeeds. It signs a canonical unlock payload
 * that binds the PC, this device and the session's challenge id and nonce, with no action field.
 * It then sends that payload with triggerSource over the session's transport on a background
 * thread. The reply updates the entitlement first, then calls onUnlocked on success, or sends
 * quota errors and other errors to separate callbacks, always on the UI thread.
 */
package com.belrabex.ui

import androidx.biometric.BiometricPrompt
import com.belrabex.R
import com.belrabex.crypto.CryptoKeyManager
import com.belrabex.data.PairedPc
import com.belrabex.network.BelraBexTransportClient
import com.belrabex.network.ChallengeSession
import org.json.JSONObject

internal class UnlockPromptCallback(
    private val pc: PairedPc,
    private val activity: MainActivity,
    private val session: ChallengeSession,
    private val triggerSource: String,
    private val onEntitlementUpdated: (JSONObject) -> Unit,
    private val onUnlocked: () -> Unit,
    private val onQuotaExceeded: (String) -> Unit,
    private val onMessage: (String) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The signature is only usable once the biometric prompt has unlocked it.
        val unlockedSignature = result.cryptoObject?.signature ?: return
        val bioSignatureB64 = CryptoKeyManager.signCanonicalUnlockPayload(
            unlockedSignature = unlockedSignature,
            pcId = pc.pcId,
            deviceId = activity.deviceId,
            challengeId = session.challenge.challengeId,
            nonceB64 = session.challenge.nonceB64
        )

        // Network work stays off the main thread, and the results are marshalled back through
        // runOnUiThread.
        Thread {
            try {
                val responseEnv = BelraBexTransportClient.sendUnlock(
                    context = activity,
                    pc = pc,
                    preferredTransport = session.transport,
                    deviceId = activity.deviceId,
                    challengeId = session.challenge.challengeId,
                    signatureB64 = bioSignatureB64,
                    triggerSource = triggerSource
                )
                // If "payload" is missing, this throws, and the catch shows err_unlock_comm with
                // the exception message, or empty text when that message is null.
                val payload = responseEnv!!.getJSONObject("payload")
                val ok = payload.optBoolean("ok", false)
                val entitlement = payload.optJSONObject("entitlement")
                activity.runOnUiThread {
                    // The entitlement is pushed before onUnlocked or an error, so the UI state is
                    // current when the outcome appears.
                    if (entitlement != null) {
                        onEntitlementUpdated(entitlement)
                    }
                    if (ok) {
                        onUnlocked()
                    } else {
                        val errorCode = payload.optString("error_code", "")
                        // The server's error_message is used when present. The localized
                        // err_unlock_failed text is only the fallback for an absent key.
                        val errorMessage = payload.optString("error_message", activity.getString(R.string.err_unlock_failed))
                        if (errorCode == "ERR_QUOTA_EXCEEDED") {
                            onQuotaExceeded(activity.formatQuotaErrorMessage(payload, errorMessage))
                        } else {
                            onMessage(errorMessage)
                        }
                    }
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    onMessage(activity.getString(R.string.err_unlock_comm, error.message.orEmpty()))
                }
            }
        }.start()
    }

    /**
     * A prompt error or cancellation is only reported. The challenge is not sent, and the
     * signature is never produced.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        onMessage(activity.getString(R.string.err_bio_cancelled, errString))
    }
}
