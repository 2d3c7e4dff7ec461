/*
 * One paired PC: its network address and port, expected certificate SHA-256, optional Bluetooth
 * identifiers, its online, transport and Pro state, an optional alias and the last unlock time.
 */
package com.belrabex.data

data class PairedPc(
    val pcId: String,
    val host: String,
    val ip: String,
    val port: Int,
    val certSha256: String,
    val btMac: String? = null,
    val btUuid: String? = null,

    val online: Boolean = true,

    val activeTransport: ActiveTransport = ActiveTransport.LAN,
    val isPro: Boolean = false,
    val customAlias: String = "",
    val lastUnlockedAt: Long = 0L
)
