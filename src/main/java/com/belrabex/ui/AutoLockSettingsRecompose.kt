/*
 * Packages the auto-lock settings screen's arguments into a function object that takes a Composer
 * and an int, so the same content call can be repeated later with identical inputs. Each
 * invocation forwards every stored field in declaration order, followed by the two invocation
 * arguments.
 */
package com.belrabex.ui

import androidx.compose.runtime.Composer
import com.belrabex.data.AutoLockSettings
import com.belrabex.data.SyncedEntitlement

// Re-runs the settings screen content with the captured arguments on recomposition.
class AutoLockSettingsRecompose(val settings: AutoLockSettings,
    val supportsAuto: Boolean,
    val entitlement: SyncedEntitlement,
    val showLockGuide: Boolean,
    val diag: Boolean,
    val strictPair: Boolean,
    val onRequestNotify: () -> Unit,
    val onRequestNotifySettings: () -> Unit,
    val onSetAutoLockEnabled: (Any?) -> Unit,
    val onSetAutoLockScreenOffSeconds: (Any?) -> Unit,
    val onSetAutoLockScreenOffDebouncedSeconds: (Any?) -> Unit,
    val onSetAutoLockAllowScreenTimeout: (Any?) -> Unit,
    val onOpenAutoLockSettings: () -> Unit,
    val onOpenShareApp: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int) : (Composer, Int) -> Any? {
  /**
   * The Composer and int from the caller go last, after both stored change values, and the result
   * of recomposeAutoLockSettings is returned unchanged.
   */
  override operator fun invoke(p1: Composer, p2: Int): Any? {
    return recomposeAutoLockSettings(settings, supportsAuto, entitlement, showLockGuide, diag, strictPair, onRequestNotify, onRequestNotifySettings, onSetAutoLockEnabled, onSetAutoLockScreenOffSeconds, onSetAutoLockScreenOffDebouncedSeconds, onSetAutoLockAllowScreenTimeout, onOpenAutoLockSettings, onOpenShareApp, `$changed`, `$changed1`, p1, p2)
  }
}
