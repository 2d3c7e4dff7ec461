/*
 * The quick-unlock shortcut through MainActivity, started as the shortcut starts it, with the PC
 * agent stand-in on loopback and the phone's key store and fingerprint stand-ins; a refused or
 * cancelled one through the launcher, with the app open.
 */
package com.belrabex.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.R
import com.belrabex.data.PairedPc
import com.belrabex.stubs.AndroidKeyStoreStandIn
import com.belrabex.stubs.AppLauncher
import com.belrabex.stubs.FingerprintStandIn
import com.belrabex.stubs.PcAgent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [FingerprintStandIn::class])
class QuickUnlockTest {
    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /** Starts the app as the launcher or the shortcut does, and closes it after the test. */
    private fun start(intent: Intent, test: (MainActivity) -> Unit) {
        AppLauncher.freshMainDispatcher()
        val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try { test(app.get()) } finally { app.pause().stop().destroy() }
    }

    /** Lets the IO threads and the main looper run until the condition holds (10 s at most). */
    private fun until(condition: () -> Boolean): Boolean {
        repeat(200) {
            if (condition()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        }
        return condition()
    }

    /** Pairs the agent's PC as the scan page does, and stores it. */
    private fun pair(agent: PcAgent) = start(Intent(Intent.ACTION_MAIN)) { activity ->
        var paired: PairedPc? = null
        runBlocking { activity.runPairFlow(agent.pairingLink()) { pc, _, _ -> paired = pc } }
        activity.pcRepo.upsert(paired!!)
    }

    @Test fun quickUnlockUnlocksTheOnlyOnlinePcAndCloses() {
        val agent = PcAgent.start("127.0.0.2", 0, 20)
        try {
            pair(agent)
            start(Intent(MainActivity.ACTION_QUICK_UNLOCK)) { activity ->
                assertTrue(until { FingerprintStandIn.accept() })
                assertTrue(until { activity.isFinishing && activity.pcRepo.loadAll().single().lastUnlockedAt > 0 })
                assertEquals(listOf("unlock"), agent.actions())
            }
        } finally {
            agent.close()
        }
    }

    @Test fun quickUnlockThatFailsStaysOpenAndSaysWhy() {
        val agent = PcAgent.start("127.0.0.2", 0, 0)
        try {
            pair(agent)
            val printed = AppLauncher.play("quick", "wait 2", "cancel", "screen", "quick", "wait 2", "finger", "wait 1", "screen")
            assertFalse(printed, "the app closed" in printed)
            val (cancelled, refused) = printed.split("--- screen ---").drop(1)
            val app = ApplicationProvider.getApplicationContext<Application>()
            assertTrue(cancelled, app.getString(R.string.err_bio_cancelled, "") in cancelled)
            assertTrue(refused, app.getString(R.string.quota_dialog_title) in refused)
        } finally {
            agent.close()
        }
    }
}
