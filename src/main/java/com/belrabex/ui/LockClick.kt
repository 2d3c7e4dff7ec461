package com.belrabex.ui

import com.belrabex.data.PairedPc

/**
 * Click handler that hands its captured PC to the lock callback.
 */
internal class LockClick(
    private val onLockClick: (PairedPc) -> Unit,
    private val pc: PairedPc
) : () -> Unit {
    override fun invoke() {
        onLockClick(pc)
    }
}
