package com.belrabex.data

/**
 * 服务器下发的权益快照，持久化在本地。
 */
data class SyncedEntitlement(
    /** 是否为 Pro。 */
    val isPro: Boolean = false,
    /** 套餐类型，如 "free" 或 "lifetime"。 */
    val planType: String = "free",
    /** Pro 升级页面地址。 */
    val proUrl: String = "https://vendor.example/pro",
    /** 可绑定 PC 台数上限，默认 2。 */
    val maxPairedPcs: Int = 2,
    /** 每日解锁次数上限（默认 20，Pro 缺省为 -1）。 */
    val dailyUnlockLimit: Int = 20,
    /** 当日剩余解锁次数。 */
    val dailyUnlockRemaining: Int = 20
)
