package com.belrabex.ui

import com.belrabex.data.PairedPc

/**
 * Click handler that hands its captured PC to the sleep callback.
 */
internal class SleepClick(
    private val onSleepClick: (PairedPc) -> Unit,
    private val pc: PairedPc
) : () -> Unit {
    override fun invoke() {
        onSleepClick(pc)
    }
}
