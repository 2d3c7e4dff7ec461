/*
 * Zero-argument click handler that forwards its captured PC to the unlock callback.
 */
package com.belrabex.ui

import com.belrabex.data.PairedPc

internal class UnlockClick(
    private val onUnlockClick: (PairedPc) -> Unit,
    private val pc: PairedPc
) : () -> Unit {
    override fun invoke() {
        onUnlockClick(pc)
    }
}
