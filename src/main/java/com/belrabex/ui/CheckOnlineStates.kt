package com.belrabex.ui

import android.content.Context
import com.belrabex.data.ActiveTransport
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.network.BelraBexTransportClient
import org.json.JSONObject

/**
 * Probes each PC in turn (blocking; run it off the main thread) and returns the list with its
 * online state and transport. Bluetooth details and the Pro state a reply brings are stored, and
 * each reply's entitlement is handed to onEntitlement.
 */
internal fun checkOnlineStates(
    pcs: List<PairedPc>,
    context: Context,
    onEntitlement: (JSONObject) -> Unit
): List<PairedPc> {
    val repo = PcRepository(context)
    val deviceId = PcRepository.getStableDeviceId(context)
    return pcs.map { pc ->
        val probe = BelraBexTransportClient.probeOnlineWithEntitlement(context, pc, deviceId)
        var checked = pc.copy(online = probe.transport != ActiveTransport.NONE, activeTransport = probe.transport)
        probe.btMac?.let { mac ->
            repo.updateBluetoothInfo(pc.pcId, mac, probe.btUuid)
            checked = checked.copy(btMac = mac.trim(), btUuid = probe.btUuid ?: pc.btUuid)
        }
        probe.entitlement?.let { entitlement ->
            val isPro = entitlement.optBoolean("is_pro", false)
            repo.updatePcProState(pc.pcId, isPro)
            checked = checked.copy(isPro = isPro)
            onEntitlement(entitlement)
        }
        checked
    }
}
