/*
 * Pairing and discovery as a user runs them, through the launcher: pasted links up to the free
 * plan's PC limit, a QR code in the camera's preview, and a PC's LAN announcement. There the app's
 * coroutines come back to the main thread after their IO, as on the phone; the compose test rule's
 * dispatcher would go on, and compose, on the IO thread.
 */
package com.belrabex.ui

import android.Manifest
import android.app.Application
import android.util.Base64
import androidx.annotation.StringRes
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.R
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.stubs.AppLauncher
import com.belrabex.stubs.CameraStandIn
import com.belrabex.stubs.PcAgent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [CameraStandIn::class])
class PairingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val agents = mutableListOf<PcAgent>()

    @After fun closeAgents() = agents.forEach { it.close() }

    private fun s(@StringRes id: Int, vararg args: Any) = app.getString(id, *args)
    private fun agentLink() = PcAgent.start("127.0.0.2", 0, 20).also { agents += it }.pairingLink()

    /** Starts the app, plays the launcher's steps and returns what the last `screen` step printed. */
    private fun launch(vararg steps: String) = AppLauncher.play(*steps).substringAfterLast("--- screen ---")

    private fun pasteLink(@StringRes open: Int) = arrayOf(
        "tap ${s(open)}", "tap ${s(R.string.scan_manual_btn)}", "type ${agentLink()}", "tap ${s(R.string.scan_manual_confirm)}", "wait 2"
    )

    @Test fun pastedLinksPairUntilTheFreePlansLimit() {
        val first = launch(*pasteLink(R.string.onboarding_cta), "screen")
        assertTrue(first, s(R.string.home_title) in first && "Stand-in PC" in first)
        val third = launch(*pasteLink(R.string.cd_add_pc), *pasteLink(R.string.cd_add_pc), "screen")
        assertTrue(third, s(R.string.quota_dialog_title) in third && s(R.string.quota_err_max_pcs) in third)
        assertEquals(2, PcRepository(app).loadAll().size)
    }

    @Test fun cameraFrameWithQrPairs() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = launch("tap ${s(R.string.onboarding_cta)}", "qr ${agentLink()}", "wait 2", "screen")
        assertTrue(screen, s(R.string.home_title) in screen && "Stand-in PC" in screen)
    }

    @Test fun lanAnnouncementBringsOnlyTheAnnouncingPcOnline() {
        val link = agentLink()
        val qr = JSONObject(String(Base64.decode(link.substringAfter("d="), Base64.URL_SAFE or Base64.NO_WRAP)))
        val repo = PcRepository(app)
        // The agent's PC stored at an old address, and a PC where nothing answers.
        repo.upsert(PairedPc(qr.getString("pc_id"), "PC moved", "127.0.0.5", qr.getInt("port"), qr.getString("cert_sha256")))
        repo.upsert(PairedPc("gone", "PC gone", "127.0.0.7", 9, "00"))
        // The agent announces every 3 s.
        val screen = launch("wait 5", "screen")
        assertTrue(screen, s(R.string.status_lan, "127.0.0.2") in screen && s(R.string.status_offline) in screen)
        assertFalse(screen, s(R.string.status_lan, "127.0.0.7") in screen)
    }
}
