package com.belrabex.ui

import android.content.Context
import com.belrabex.network.AutoLockMonitorService

/** Keeps the auto-lock monitor in step with the settings, the paired PCs and Bluetooth readiness. */
internal object BluetoothPresenceRegistry {
    fun refresh(context: Context) {
        AutoLockMonitorService.syncState(context)
    }
}
