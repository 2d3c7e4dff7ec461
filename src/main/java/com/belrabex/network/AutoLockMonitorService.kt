/*
 * Runs a foreground service that repeatedly goes through the saved PCs that have a Bluetooth MAC.
 * For each one it opens a socket and sends heartbeats carrying this device's id, the auto-lock
 * flag and the grace period. syncState decides from the settings, the stored PCs and Bluetooth
 * readiness whether the service should run at all. onStartCommand promotes the service to
 * foreground and launches one monitor loop on the IO scope. The loop and the per-socket heartbeat
 * share one notification id, rewriting its text as scanning, guarding or left.
 */
package com.belrabex.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belrabex.R
import com.belrabex.data.PcRepository
import com.belrabex.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class AutoLockMonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running loop so that repeated start commands never launch a second one.
     */
    private var monitorJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()
        val initial = buildNotification(getString(R.string.notif_scanning))
        // From API Q onward the connected-device foreground type is passed explicitly; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                49201,
                initial,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(49201, initial)
        }

        // startForeground runs before this check on every start, because a service started with
        // startForegroundService must call it; a duplicate start only resets the notification.
        if (monitorJob?.isActive == true) return START_STICKY
        monitorJob = scope.launch { runMonitorLoop() }
        return START_STICKY
    }

    /**
     * Settings and PCs are reloaded on every pass, so changes apply on the next cycle; auto-lock
     * off, Bluetooth not ready or no PC with a MAC stops the service.
     */
    private suspend fun runMonitorLoop() {
        val repo = PcRepository(this)
        val deviceId = PcRepository.getStableDeviceId(this)

        while (scope.isActive) {
            val settings = repo.loadAutoLockSettings()
            if (!settings.enabled || !BelraBexBluetoothClient.isBluetoothReady(this)) {
                stopSelf()
                return
            }
            val btPcs = repo.loadAll().filter { !it.btMac.isNullOrBlank() }
            if (btPcs.isEmpty()) {
                stopSelf()
                return
            }

            // Tracks whether a socket opened in this pass. It suppresses the "left" text until
            // something has connected and chooses the pause: 4 s after any connection, otherwise 8
            // s.
            var connectedAny = false
            for (pc in btPcs) {
                if (!scope.isActive) break
                val mac = pc.btMac ?: continue
                // A PC without a stored UUID uses the fixed service UUID.
                val client = BelraBexBluetoothClient(this, mac, pc.btUuid ?: "a7f2c9e0-4b8d-4e3a-9c1f-2d6e8f0a1b2c")
                val socketResult = runCatching { client.openSocket() }
                if (socketResult.isFailure) {
                    if (connectedAny) updateNotification(getString(R.string.notif_left, pc.host))
                    continue
                }
                val socket = socketResult.getOrThrow()
                val runResult = runCatching {
                    // use closes the socket whether monitorSocket returns or throws, and
                    // runCatching absorbs the exception so the loop moves on to the next PC.
                    socket.use {
                        connectedAny = true
                        updateNotification(getString(R.string.notif_guarding, pc.host, settings.graceSec))
                        monitorSocket(repo, deviceId, client, it)
                    }
                }
                // Only a thrown failure shows "left"; a normal return, such as a refused
                // heartbeat, keeps the guarding text until another update, and the service
                // stopping (a cancellation) posts nothing more.
                if (runResult.isFailure && runResult.exceptionOrNull() !is CancellationException && connectedAny) {
                    updateNotification(getString(R.string.notif_left, pc.host))
                }
            }

            // Poll faster while a PC is in range.
            delay(if (connectedAny) 4_000 else 8_000)
        }
    }

    // Sends heartbeats on an open socket until auto-lock is turned off or the PC stops acknowledging.
    private suspend fun monitorSocket(
        repo: PcRepository,
        deviceId: String,
        client: BelraBexBluetoothClient,
        socket: BluetoothSocket
    ) {
        while (scope.isActive) {
            // Reloading every round means turning auto-lock off reaches the PC within about one 5
            // s interval.
            val latest = repo.loadAutoLockSettings()
            if (!latest.enabled) {
                // Let the PC know auto-lock was disabled before stopping.
                runCatching {
                    client.sendFrameOnSocket(
                        socket,
                        "HEARTBEAT",
                        JSONObject()
                            .put("device_id", deviceId)
                            .put("auto_lock_enabled", false)
                            .put("grace_sec", latest.graceSec)
                    )
                }
                stopSelf()
                return
            }

            val resp = client.sendFrameOnSocket(
                socket,
                "HEARTBEAT",
                JSONObject()
                    .put("device_id", deviceId)
                    .put("auto_lock_enabled", true)
                    .put("grace_sec", latest.graceSec)
            )
            // A response without a payload object throws and ends this socket like a failed send;
            // a missing ok counts as false and returns normally.
            val ok = resp.getJSONObject("payload").optBoolean("ok", false)
            if (!ok) return
            delay(5_000)
        }
    }

    /**
     * Creating a channel that already exists only updates its name and description, so calling
     * this on each start is harmless.
     */
    private fun ensureNotificationChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "belrabex_auto_lock",
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notif_channel_desc)
            setShowBadge(false)
        }
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(content: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent.
        val pi = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "belrabex_auto_lock")
            .setSmallIcon(R.drawable.ic_belrabex_logo)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(content)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Reusing the foreground id replaces the ongoing notification instead of posting another.
     */
    private fun updateNotification(content: String) {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.notify(49201, buildNotification(content))
    }

    override fun onDestroy() {
        monitorJob?.cancel()
        // Cancelling the scope also ends monitorJob at its next delay or isActive check.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Mirrors the loop's stop conditions: all three true starts the service in the foreground,
         * otherwise it is stopped, so calling it after any settings change is idempotent.
         */
        fun syncState(context: Context) {
            val repo = PcRepository(context)
            val settings = repo.loadAutoLockSettings()
            val hasBtPc = repo.loadAll().any { !it.btMac.isNullOrBlank() }
            val shouldRun = settings.enabled && hasBtPc && BelraBexBluetoothClient.isBluetoothReady(context)
            val intent = Intent(context, AutoLockMonitorService::class.java)
            if (shouldRun) {
                context.startForegroundService(intent)
            } else {
                context.stopService(intent)
            }
        }
    }
}
