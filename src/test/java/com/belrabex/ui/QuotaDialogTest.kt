package com.belrabex.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.R
import com.belrabex.data.PcRepository
import com.belrabex.stubs.AndroidKeyStoreStandIn
import com.belrabex.stubs.AppLauncher
import com.belrabex.stubs.PcAgent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The free plan's PC limit, with three PCs pasted in turn, through the launcher: there the app's
 * coroutines come back to the main thread after their IO, as on the phone, while the compose test
 * rule's dispatcher goes on composing the quota dialog on the IO thread.
 */
@RunWith(AndroidJUnit4::class)
class QuotaDialogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun thirdPcOnFreePlanOpensQuotaDialog() {
        AndroidKeyStoreStandIn.install()
        val agents = List(3) { PcAgent.start("127.0.0.2", 0, 20) }
        val script = File.createTempFile("quota", ".txt").apply { deleteOnExit() }
        script.writeText(agents.mapIndexed { i, agent ->
            val open = app.getString(if (i == 0) R.string.onboarding_cta else R.string.cd_add_pc)
            "tap $open\ntap ${app.getString(R.string.scan_manual_btn)}\ntype ${agent.pairingLink()}\n" +
                "tap ${app.getString(R.string.scan_manual_confirm)}\nwait 2\n"
        }.joinToString("") + "screen\n")
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setProperty("launch.script", script.path)
        System.setOut(PrintStream(printed, true, "UTF-8"))
        try { AppLauncher().run() } finally {
            System.setOut(out)
            System.clearProperty("launch.script")
            agents.forEach { it.close() }
        }
        val screen = printed.toString("UTF-8").substringAfterLast("--- screen ---")
        assertTrue(screen, app.getString(R.string.quota_dialog_title) in screen)
        assertTrue(screen, app.getString(R.string.quota_err_max_pcs) in screen)
        assertEquals(2, PcRepository(app).loadAll().size)
    }
}
