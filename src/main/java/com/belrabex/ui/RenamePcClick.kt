/*
 * Click handler that starts renaming one paired PC.
 */
package com.belrabex.ui

import androidx.compose.runtime.MutableState
import com.belrabex.data.PairedPc

internal class RenamePcClick(
    private val pc: PairedPc,
    private val renamingPcState: MutableState<PairedPc?>,
    private val renameInputState: MutableState<String>
) : () -> Unit {
    /**
     * Both states are written together, so the rename input is always prefilled with the PC's
     * host.
     */
    override fun invoke() {
        renamingPcState.value = pc
        renameInputState.value = pc.host
    }
}
