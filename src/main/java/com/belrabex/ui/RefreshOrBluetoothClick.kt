/*
 * Click handler that runs exactly one callback: the Bluetooth permission request when needsBtPerm
 * is true, otherwise the refresh.
 */
package com.belrabex.ui

internal class RefreshOrBluetoothClick(
    private val needsBtPerm: Boolean,
    private val onRequestBluetoothPermission: () -> Unit,
    private val onRefresh: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (needsBtPerm) onRequestBluetoothPermission() else onRefresh()
    }
}
