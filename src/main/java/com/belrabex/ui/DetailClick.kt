/*
 * Click handler binding one paired PC to a detail callback, passing it unchanged.
 */
package com.belrabex.ui

import com.belrabex.data.PairedPc

internal class DetailClick(
    private val onDetailClick: (PairedPc) -> Unit,
    private val pc: PairedPc
) : () -> Unit {
    override fun invoke() {
        onDetailClick(pc)
    }
}
