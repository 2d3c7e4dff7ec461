/*
 * Creates and uses an EC P-256 signing key in the Android Keystore to sign lock and unlock
 * payloads. ensureKeyPairExists makes the key once and returns its public key.
 * prepareSignatureForBiometric returns a Signature set up for signing, but it needs user
 * authentication before it can sign. After that, one of the sign methods feeds it a newline-joined
 * payload and returns the signature in Base64.
 */
package com.belrabex.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec

object CryptoKeyManager {

    private const val KEY_ALIAS = "belrabex_ec_p256_signing_key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Makes a key only when the alias is missing, then reads the public key from the keystore
     * certificate, so repeated calls return the same Base64 X.509 encoding.
     */
    fun ensureKeyPairExists(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

        if (!ks.containsAlias(KEY_ALIAS)) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build()

            kpg.initialize(spec)
            kpg.generateKeyPair()
        }

        val publicKey = ks.getCertificate(KEY_ALIAS).publicKey

        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    // The returned signature still needs a biometric unlock before it can sign.
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    fun prepareSignatureForBiometric(): Signature {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Keystore entries take no password, hence null. initSign can run now, but signing needs
        // user authentication.
        val key = ks.getKey(KEY_ALIAS, null) as PrivateKey

        return Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
        }
    }

    fun signCanonicalUnlockPayload(
        unlockedSignature: Signature,
        pcId: String,
        deviceId: String,
        challengeId: String,
        nonceB64: String
    ): String {
        // Fields are joined by "\n" with no trailing newline, e.g.
        // "BELRABEX_UNLOCK_V1\npc1\ndev1\nc1\nbm9uY2U=". A verifier must rebuild exactly this
        // UTF-8 text.
        val canonical =
            "BELRABEX_UNLOCK_V1\n" +
                    "$pcId\n" +
                    "$deviceId\n" +
                    "$challengeId\n" +
                    "$nonceB64"

        unlockedSignature.update(canonical.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 on a single line with no line breaks.
        return Base64.encodeToString(unlockedSignature.sign(), Base64.NO_WRAP)
    }

    fun signCanonicalLockPayload(
        unlockedSignature: Signature,
        pcId: String,
        deviceId: String,
        challengeId: String,
        nonceB64: String,
        action: String
    ): String {

        // Same layout as unlock but with its own tag and a trailing action field, so an unlock
        // signature cannot match a lock payload.
        val canonical =
            "BELRABEX_LOCK_V1\n" +
                    "$pcId\n" +
                    "$deviceId\n" +
                    "$challengeId\n" +
                    "$nonceB64\n" +
                    action

        unlockedSignature.update(canonical.toByteArray(Charsets.UTF_8))

        return Base64.encodeToString(unlockedSignature.sign(), Base64.NO_WRAP)
    }
}
