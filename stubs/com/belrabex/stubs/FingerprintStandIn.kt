/*
 * Stand-in for the phone's fingerprint sensor (the platform's BiometricPrompt service), as a
 * Robolectric shadow. Robolectric's own prompt shadow answers success without the CryptoObject the
 * app handed in, so the signature the key store unlocked never comes back; this one keeps the
 * prompt's CryptoObject and, when a finger is accepted, returns it as the platform does. The
 * prompt's cancel button calls the listener the app gave it, as the platform's dialog does.
 * Used by the launcher and the tests through @Config(shadows = [FingerprintStandIn::class]).
 */
package com.belrabex.stubs

import android.content.DialogInterface
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class FingerprintStandIn {
    @RealObject lateinit var prompt: BiometricPrompt
    private lateinit var crypto: BiometricPrompt.CryptoObject
    private lateinit var executor: Executor
    private lateinit var callback: BiometricPrompt.AuthenticationCallback

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        this.crypto = crypto
        this.executor = executor
        this.callback = callback
        open = this
    }

    companion object {
        /** The prompt waiting for a finger, if any. */
        private var open: FingerprintStandIn? = null

        /** A finger the sensor accepts; false when no prompt is waiting for one. */
        @JvmStatic
        fun accept(): Boolean {
            val shown = open ?: return false
            open = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, shown.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            shown.executor.execute { shown.callback.onAuthenticationSucceeded(result) }
            return true
        }

        /** The open prompt's cancel button; false when no prompt is open. */
        @JvmStatic
        fun cancel(): Boolean {
            val shown = open ?: return false
            open = null
            val button = ReflectionHelpers.getField<Any>(shown.prompt, "mNegativeButtonInfo")
            val listener = ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener")
            ReflectionHelpers.getField<Executor>(button, "executor").execute { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE) }
            return true
        }
    }
}
