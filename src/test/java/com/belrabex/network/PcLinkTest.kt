package com.belrabex.network

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.biometric.BiometricPrompt
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.R
import com.belrabex.crypto.CryptoKeyManager
import com.belrabex.data.ActiveTransport
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.stubs.AndroidKeyStoreStandIn
import com.belrabex.stubs.PcAgent
import com.belrabex.stubs.RadioStandIn
import com.belrabex.ui.MainActivity
import com.belrabex.ui.UnlockPromptCallback
import com.belrabex.ui.checkOnlineStates
import com.belrabex.ui.pairOverLan
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The network jobs against the PC agent stand-in on loopback (free plan, 1 unlock a day). */
@RunWith(AndroidJUnit4::class)
class PcLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val deviceId by lazy { PcRepository.getStableDeviceId(context) }
    private lateinit var agent: PcAgent
    private lateinit var qr: JSONObject

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        agent = PcAgent.start("127.0.0.2", 0, 1)
        val d = agent.pairingLink().substringAfter("d=")
        qr = JSONObject(String(Base64.decode(d, Base64.URL_SAFE or Base64.NO_WRAP)))
    }

    @After
    fun tearDown() = agent.close()

    private fun pc() = PairedPc(
        pcId = qr.getString("pc_id"), host = qr.getString("host"), ip = "127.0.0.2",
        port = qr.getInt("port"), certSha256 = qr.getString("cert_sha256")
    )

    private fun pair(certFp: String = qr.getString("cert_sha256")) = pairOverLan(
        "127.0.0.2", qr.getInt("port"), certFp, qr.getString("pair_token"), context,
        "Robolectric", "Android 15", CryptoKeyManager.ensureKeyPairExists()
    )

    private fun unlock(session: ChallengeSession, signed: ChallengeSession = session) =
        BelraBexTransportClient.sendUnlock(
            context, pc(), session.transport, deviceId, session.challenge.challengeId,
            CryptoKeyManager.signCanonicalUnlockPayload(
                CryptoKeyManager.prepareSignatureForBiometric(), pc().pcId, deviceId,
                signed.challenge.challengeId, signed.challenge.nonceB64
            )
        )!!.getJSONObject("payload")

    @Test
    fun pairingOverLanIsPinnedToTheQrCertificate() {
        val other = qr.getString("cert_sha256").replaceFirstChar { if (it == '0') '1' else '0' }
        assertThrows(IOException::class.java) { pair(other) }
        // The fingerprint matches whatever its case and ':' separators.
        val spaced = qr.getString("cert_sha256").uppercase().chunked(2).joinToString(":")
        assertTrue(pair(spaced).getJSONObject("payload").getBoolean("ok"))
    }

    @Test
    fun signedUnlockAndSleepAreAcceptedAndAForeignSignatureRefused() {
        pair()
        val first = BelraBexTransportClient.requestChallenge(context, pc(), deviceId)
        assertEquals(ActiveTransport.LAN, first.transport)
        assertTrue(unlock(first).getBoolean("ok"))

        // A signature made for another challenge does not unlock.
        val second = BelraBexTransportClient.requestChallenge(context, pc(), deviceId)
        assertEquals("ERR_BAD_SIGNATURE", unlock(second, signed = first).getString("error_code"))

        val third = BelraBexTransportClient.requestChallenge(context, pc(), deviceId)
        val sleep = BelraBexTransportClient.sendLock(
            context, pc(), third.transport, deviceId, third.challenge.challengeId, "SLEEP",
            CryptoKeyManager.signCanonicalLockPayload(
                CryptoKeyManager.prepareSignatureForBiometric(), pc().pcId, deviceId,
                third.challenge.challengeId, third.challenge.nonceB64, "SLEEP"
            )
        )!!
        assertTrue(sleep.getJSONObject("payload").getBoolean("ok"))
        assertEquals(listOf("unlock", "SLEEP"), agent.actions())
    }

    @Test
    fun onlineStateIsLanForTheAgentAndNoneWhenNothingAnswers() {
        pair()
        PcRepository(context).upsert(pc())
        val silentPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")).use { it.localPort }
        val entitlements = mutableListOf<JSONObject>()
        val checked = checkOnlineStates(listOf(pc(), pc().copy(pcId = "gone", port = silentPort)), context) {
            entitlements += it
        }
        assertEquals(
            listOf(true to ActiveTransport.LAN, false to ActiveTransport.NONE),
            checked.map { it.online to it.activeTransport }
        )
        assertEquals(listOf("free"), entitlements.map { it.getString("plan_type") })
        assertFalse(PcRepository(context).loadAll().single().isPro)
    }

    @Test
    fun dailyQuotaRefusalShowsTheDailyLimitText() {
        pair()
        assertTrue(unlock(BelraBexTransportClient.requestChallenge(context, pc(), deviceId)).getBoolean("ok"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val session = BelraBexTransportClient.requestChallenge(context, pc(), deviceId)
        val outcome = LinkedBlockingQueue<String>()
        val callback = UnlockPromptCallback(
            pc(), activity, session, "app", {}, { outcome += "unlocked" }, { outcome += "quota: $it" }, { outcome += it }
        )
        // The prompt's result (package-private constructor) carries the signature it unlocked.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(BiometricPrompt.CryptoObject(CryptoKeyManager.prepareSignatureForBiometric()), 2)
        callback.onAuthenticationSucceeded(result)
        var message: String? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            message = outcome.poll(50, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertEquals("quota: " + activity.getString(R.string.quota_err_daily_limit, 1), message)
    }

    @Test
    fun heartbeatRepliesAreReadFrameByFrameFromOneBluetoothSocket() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val client = BelraBexBluetoothClient(context, "00:11:22:33:44:55", "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c")
        val socket = client.openSocket()
        shadowOf(socket).inputStreamFeeder.write(
            "{\"type\":\"RESULT\",\"payload\":{\"ok\":true}}\n{\"type\":\"RESULT\",\"payload\":{\"ok\":false}}\n".toByteArray()
        )
        val heartbeat = JSONObject().put("device_id", deviceId).put("auto_lock_enabled", true).put("grace_sec", 15)
        assertTrue(client.sendFrameOnSocket(socket, "HEARTBEAT", heartbeat).getJSONObject("payload").getBoolean("ok"))
        assertFalse(client.sendFrameOnSocket(socket, "HEARTBEAT", heartbeat).getJSONObject("payload").getBoolean("ok"))
        val sent = JSONObject(shadowOf(socket).outputStreamSink.bufferedReader().readLine())
        assertEquals("HEARTBEAT", sent.getString("type"))
        assertEquals(deviceId, sent.getJSONObject("payload").getString("device_id"))
    }

    @Test
    @Config(shadows = [RadioStandIn::class, RadioStandIn.Socket::class])
    fun bluetoothGoesFirstAndLanTakesOverWhenTheRadioIsOff() {
        val btAgent = PcAgent.start("127.0.0.2", 0, 20, "00:11:22:33:44:55", 0)
        try {
            RadioStandIn.reach("00:11:22:33:44:55", UUID.fromString("a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"), "127.0.0.2", btAgent.btPort())
            shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val radio = shadowOf(context.getSystemService(BluetoothManager::class.java).adapter)
            radio.setEnabled(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
            var paired: PairedPc? = null
            runBlocking { activity.runPairFlow(btAgent.pairingLink()) { pc, _, _ -> paired = pc } }
            val pc = paired!!
            assertEquals(ActiveTransport.BLUETOOTH, pc.activeTransport)

            val session = BelraBexTransportClient.requestChallenge(context, pc, deviceId)
            assertEquals(ActiveTransport.BLUETOOTH, session.transport)
            val signature = CryptoKeyManager.signCanonicalUnlockPayload(
                CryptoKeyManager.prepareSignatureForBiometric(), pc.pcId, deviceId, session.challenge.challengeId, session.challenge.nonceB64
            )
            val reply = BelraBexTransportClient.sendUnlock(context, pc, session.transport, deviceId, session.challenge.challengeId, signature)!!
            assertTrue(reply.getJSONObject("payload").getBoolean("ok"))

            radio.setEnabled(false)
            assertEquals(ActiveTransport.LAN, BelraBexTransportClient.requestChallenge(context, pc, deviceId).transport)
        } finally {
            btAgent.close()
        }
    }

    @Test
    fun lanDiscoveryReportsTheAnnouncedPc() {
        val heard = LinkedBlockingQueue<LanDiscoveryManager.DiscoveredPc>()
        val discovery = LanDiscoveryManager(context)
        discovery.start { heard += it }
        try {
            val found = generateSequence { heard.poll(5, TimeUnit.SECONDS) }.first { it.pcId == qr.getString("pc_id") }
            assertEquals(LanDiscoveryManager.DiscoveredPc(qr.getString("pc_id"), "127.0.0.2", qr.getInt("port")), found)
        } finally {
            discovery.stop()
        }
    }
}
