/*
 * Talks to a paired PC over TLS on the LAN, one connection a request. The PC's certificate is
 * self-signed, so trust is pinned instead: only a certificate whose DER SHA-256 equals certSha256
 * (hex as the QR carries it, case and ':' separators ignored) is accepted, whatever its issuer.
 */
package com.belrabex.network

import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class BelraBexTlsClient(
    private val ip: String,
    private val port: Int,
    private val certSha256: String
) : PcFrameClient() {
    override fun exchange(type: String, payload: JSONObject): JSONObject {
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(PinnedTrustManager(certSha256)), null) }
        (tls.socketFactory.createSocket() as SSLSocket).use { socket ->
            socket.connect(InetSocketAddress(ip, port), 4_000)
            socket.soTimeout = 10_000
            socket.startHandshake()
            writeFrame(socket.outputStream, type, payload)
            return readFrame(socket.inputStream)
        }
    }

    private class PinnedTrustManager(expected: String) : X509TrustManager {
        private val expected = expected.replace(":", "").lowercase()

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("no server certificate")
            val actual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded).joinToString("") { "%02x".format(it) }
            if (actual != expected) throw CertificateException("PC certificate does not match the paired fingerprint")
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("client certificates are not checked here")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
