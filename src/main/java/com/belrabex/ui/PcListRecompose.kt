/*
 * Captures the PC list's flags, callbacks and three change values into a two-argument function
 * object that replays one recomposePcList call. Nothing is stored beyond the constructor fields,
 * so every invocation repeats the same inputs.
 */
package com.belrabex.ui

import androidx.compose.runtime.Composer

// Re-runs the PC list screen content with the captured arguments on recomposition.
class PcListRecompose(val unlockedPcIds: List<Any?>,
    val lockingPcId: String?,
    val isStandalonePackaged: Boolean,
    val isBelrabexUnlocked: Boolean,
    val showLockGuide: Boolean,
    val isBelrabexMonetizationConfigured: Boolean,
    val onOpenStandaloneGuide: () -> Unit,
    val onRefresh: () -> Unit,
    val onOpenLockSettings: () -> Unit,
    val onUnlock: () -> Unit,
    val onAddPc: (Any?) -> Unit,
    val onEdit: (Any?,
    Any?) -> Unit,
    val onDetail: (Any?) -> Unit,
    val onUnlockPc: (Any?) -> Unit,
    val onLockPc: (Any?) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int) : (Composer, Int) -> Any? {
  /**
   * Field order must match the parameter order of recomposePcList, and the invocation's Composer
   * and int are appended last.
   */
  override operator fun invoke(p1: Composer, p2: Int): Any? {
    return recomposePcList(unlockedPcIds, lockingPcId, isStandalonePackaged, isBelrabexUnlocked, showLockGuide, isBelrabexMonetizationConfigured, onOpenStandaloneGuide, onRefresh, onOpenLockSettings, onUnlock, onAddPc, onEdit, onDetail, onUnlockPc, onLockPc, `$changed`, `$changed1`, `$changed2`, p1, p2)
  }
}
