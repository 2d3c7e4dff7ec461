package com.belrabex.network

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belrabex.R
import com.belrabex.data.AutoLockSettings
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.stubs.PcAgent
import com.belrabex.stubs.RadioStandIn
import com.belrabex.ui.BluetoothPresenceRegistry
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The auto-lock monitor runs only while it is on, a PC has Bluetooth and the radio is ready. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [RadioStandIn::class, RadioStandIn.Socket::class])
class AutoLockMonitorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = PcRepository(app)

    @Test
    fun serviceFollowsSettingsAndGuardsTheBluetoothPc() {
        val agent = PcAgent.start("127.0.0.2", 0, 20, "00:11:22:33:44:55", 0)
        RadioStandIn.reach("00:11:22:33:44:55", UUID.fromString("a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c"), "127.0.0.2", agent.btPort())
        repo.upsert(PairedPc("a", "PC a", "127.0.0.2", 9, "00", btMac = "00:11:22:33:44:55"))
        repo.saveAutoLockSettings(AutoLockSettings(enabled = true, graceSec = 20))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothPresenceRegistry.refresh(app)
        // The radio is off: nothing starts.
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        BluetoothPresenceRegistry.refresh(app)
        assertEquals(AutoLockMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Started, it connects to the PC's RFCOMM service (the agent's) and says it guards it.
        val service = Robolectric.buildService(AutoLockMonitorService::class.java).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val guarding = app.getString(R.string.notif_guarding, "PC a", 20)
        for (i in 0 until 100) {
            if (notifications.getNotification(49201)?.extras?.getString("android.text") == guarding) break
            Thread.sleep(50)
        }
        assertEquals(guarding, notifications.getNotification(49201).extras.getString("android.text"))
        // Stopped while it waits between heartbeats, its notification goes and nothing is posted after.
        Thread.sleep(1_000)
        service.onDestroy()
        Thread.sleep(500)
        assertNull(notifications.getNotification(49201))
        agent.close()

        repo.saveAutoLockSettings(AutoLockSettings(enabled = false))
        BluetoothPresenceRegistry.refresh(app)
        assertEquals(AutoLockMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
