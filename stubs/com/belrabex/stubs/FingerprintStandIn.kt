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

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        pending = Triple(crypto, executor, callback)
        open = prompt
    }

    companion object {
        private var pending: Triple<BiometricPrompt.CryptoObject, Executor, BiometricPrompt.AuthenticationCallback>? = null
        private var open: BiometricPrompt? = null

        /** A finger the sensor accepts; false when no prompt is waiting for one. */
        @JvmStatic
        fun accept(): Boolean {
            val (crypto, executor, callback) = pending ?: return false
            pending = null
            open = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            executor.execute { callback.onAuthenticationSucceeded(result) }
            return true
        }

        /** The open prompt's cancel button; false when no prompt is open. */
        @JvmStatic
        fun cancel(): Boolean {
            val prompt = open ?: return false
            pending = null
            open = null
            val button = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
            val listener = ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener")
            ReflectionHelpers.getField<Executor>(button, "executor").execute { listener.onClick(null, DialogInterface.BUTTON_NEGATIVE) }
            return true
        }
    }
}
