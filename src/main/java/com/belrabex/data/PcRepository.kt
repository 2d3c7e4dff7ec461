/*
 * Stores paired PCs, auto-lock settings, a search-card flag and a cached entitlement in one
 * private SharedPreferences store, and derives a device identifier kept in a second store. Every
 * PC change takes the same path: loadAll parses the stored JSON array into PairedPc objects, the
 * change is applied to that list, saveAll rewrites the whole array, and the new list is returned.
 * No list is held in memory, so each call re-reads storage. Writes use apply, which queues them
 * asynchronously.
 */
package com.belrabex.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class PcRepository(context: Context) {
    /**
     * Separate from the "belrabex" store that getStableDeviceId writes the device id into.
     */
    private val prefs = context.getSharedPreferences("belrabex_pcs", Context.MODE_PRIVATE)

    companion object {
        /**
         * 设备标识。优先使用 Android_ID 派生稳定指纹
         * （SHA-256("BELRABEX_ANDROID_V1:<ANDROID_ID>") 前 16 字节的 hex）。
         * 无法读取时退回到 UUID 缓存方案。
         */
        fun getStableDeviceId(context: Context): String {
            val prefs = context.getSharedPreferences("belrabex", Context.MODE_PRIVATE)
            // runCatching turns any exception from the lookup into null, which sends control to
            // the UUID fallback below.
            val androidId = runCatching {
                android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                )
            }.getOrNull()?.trim()

            // 排除 "9774d56d682e549c" 这一固定值，不用作指纹。
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                val input = "BELRABEX_ANDROID_V1:$androidId"
                val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
                // SHA-256 yields 32 bytes. take(16) keeps the first 16, each formatted as two
                // lowercase hex digits, so the result is "and-" plus 32 hex characters, 36 in all.
                val stableId = "and-" + digest.take(16).joinToString(separator = "") { "%02x".format(it) }
                // Writes only when the stored value differs, so repeat calls cost no write. The
                // hashed id also replaces any UUID saved earlier, so a later fallback call returns
                // it.
                if (prefs.getString("device_id", null) != stableId) {
                    prefs.edit().putString("device_id", stableId).apply()
                }
                return stableId
            }

            // Fallback: a random UUID is generated once and reused for as long as this store keeps
            // it.
            var devId = prefs.getString("device_id", null)
            if (devId == null) {
                devId = UUID.randomUUID().toString()
                prefs.edit().putString("device_id", devId).apply()
            }
            return devId
        }
    }

    fun loadAll(): List<PairedPc> {
        val raw = prefs.getString("pcs_json", null) ?: return emptyList()
        // A missing required key (pc_id, host, ip, port, cert_sha256) or a malformed entry throws,
        // and getOrDefault then drops the entire list, not just that entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // Blank Bluetooth fields become null. online and activeTransport are not
                    // stored, so every loaded PC starts as online over LAN.
                    add(
                        PairedPc(
                            pcId = obj.getString("pc_id"),
                            host = obj.getString("host"),
                            ip = obj.getString("ip"),
                            port = obj.getInt("port"),
                            certSha256 = obj.getString("cert_sha256"),
                            btMac = obj.optString("bt_mac", "").takeIf { it.isNotBlank() },
                            btUuid = obj.optString("bt_uuid", "").takeIf { it.isNotBlank() },
                            online = true,
                            activeTransport = ActiveTransport.LAN,
                            isPro = obj.optBoolean("is_pro", false),
                            lastUnlockedAt = obj.optLong("last_unlocked_at", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces by pcId and appends at the end, so an upserted PC always moves to the last
     * position. A stored non-blank host wins over the incoming one. For example, stored "Office"
     * and incoming "DESKTOP-1" keep "Office", so a name set by rename survives re-pairing.
     */
    fun upsert(pc: PairedPc): List<PairedPc> {
        val current = loadAll()
        val existing = current.find { it.pcId == pc.pcId }
        val master = if (existing != null && existing.host.isNotBlank()) {
            pc.copy(host = existing.host)
        } else {
            pc
        }
        val updated = current.filterNot { it.pcId == pc.pcId } + master
        saveAll(updated)
        return updated
    }

    fun rename(pcId: String, newName: String): List<PairedPc> {
        val clean = newName.trim()
        // A name that is blank after trimming changes nothing and returns the stored list without
        // writing.
        if (clean.isEmpty()) return loadAll()
        val updated = loadAll().map { if (it.pcId == pcId) it.copy(host = clean) else it }
        saveAll(updated)
        return updated
    }

    fun updateEndpoint(pcId: String, ip: String, port: Int): List<PairedPc> {
        val updated =
            loadAll().map {
                // Only the matching entry gets the new endpoint and is marked online. An
                // unknown pcId leaves the list unchanged, but it is still rewritten.
                if (it.pcId == pcId) {
                    it.copy(
                        ip = ip,
                        port = port,
                        online = true,
                        activeTransport =
                            if (it.activeTransport == ActiveTransport.BLUETOOTH) {
                                ActiveTransport.BLUETOOTH
                            } else {
                                ActiveTransport.LAN
                            }
                    )
                } else {
                    it
                }
            }
        saveAll(updated)
        return updated
    }

    fun updatePcProState(pcId: String, isPro: Boolean): List<PairedPc> {
        val updated = loadAll().map { if (it.pcId == pcId) it.copy(isPro = isPro) else it }
        saveAll(updated)
        return updated
    }

    fun updateBluetoothInfo(pcId: String, btMac: String, btUuid: String?): List<PairedPc> {
        val cleanMac = btMac.trim()
        // A blank MAC is ignored entirely, with no write.
        if (cleanMac.isEmpty()) return loadAll()
        val updated =
            loadAll().map {
                if (it.pcId == pcId) {
                    // A null or blank uuid keeps the previously stored btUuid rather than clearing
                    // it.
                    it.copy(btMac = cleanMac, btUuid = btUuid?.ifBlank { null } ?: it.btUuid)
                } else {
                    it
                }
            }
        saveAll(updated)
        return updated
    }

    fun markUnlocked(pcId: String): List<PairedPc> {
        val now = System.currentTimeMillis()
        val updated = loadAll().map { if (it.pcId == pcId) it.copy(lastUnlockedAt = now) else it }
        saveAll(updated)
        return updated
    }

    fun remove(pcId: String): List<PairedPc> {
        // An unknown pcId rewrites the list unchanged.
        val updated = loadAll().filterNot { it.pcId == pcId }
        saveAll(updated)
        return updated
    }

    /** 默认关闭、宽限 15s；宽限时间限定在 10–60s。 */
    fun loadAutoLockSettings(): AutoLockSettings =
        AutoLockSettings(
            enabled = prefs.getBoolean("auto_lock_enabled", false),
            graceSec = prefs.getInt("auto_lock_grace_sec", 15).coerceIn(10, 60)
        )

    /**
     * The grace period is clamped on save as well as on load. For example, 5 is stored as 10 and
     * 90 as 60.
     */
    fun saveAutoLockSettings(settings: AutoLockSettings) {
        prefs.edit()
            .putBoolean("auto_lock_enabled", settings.enabled)
            .putInt("auto_lock_grace_sec", settings.graceSec.coerceIn(10, 60))
            .apply()
    }

    /** 是否在主界面显示「附近电脑」扫描卡片。默认关闭。 */
    fun loadShowPcSearch(): Boolean = prefs.getBoolean("show_pc_search", false)

    fun saveShowPcSearch(enabled: Boolean) {
        prefs.edit().putBoolean("show_pc_search", enabled).apply()
    }

    /**
     * 本地权益缓存。
     * 默认：free，最多 2 台 PC，每日 20 次。
     */
    fun loadEntitlement(): SyncedEntitlement =
        SyncedEntitlement(
            isPro = prefs.getBoolean("ent_is_pro", false),
            planType = prefs.getString("ent_plan_type", "free") ?: "free",
            proUrl = prefs.getString("ent_pro_url", null) ?: "https://vendor.example/pro",
            maxPairedPcs = prefs.getInt("ent_max_pcs", 2),
            dailyUnlockLimit = prefs.getInt("ent_daily_lim", 20),
            dailyUnlockRemaining = prefs.getInt("ent_daily_rem", 20)
        )

    /** 从服务器返回的 entitlement JSON 更新缓存，返回持久化后的权益对象。
     *  ent 为 null 时返回当前缓存值而非覆盖。
     *  仅非 Pro 且 max_paired_pcs 有效时采用服务器值，否则保留已缓存的上限。
     */
    fun saveEntitlementFromJson(ent: JSONObject?): SyncedEntitlement {
        // A null payload leaves the cache untouched.
        if (ent == null) return loadEntitlement()
        val isPro = ent.optBoolean("is_pro", false)
        // plan_type falls back to "lifetime" for Pro and "free" otherwise.
        val newPlan = ent.optString("plan_type", if (isPro) "lifetime" else "free")
        val newProUrl = ent.optString("pro_url", "").ifBlank { "https://vendor.example/pro" }
        val cachedMax = prefs.getInt("ent_max_pcs", 2)
        val rawMax = ent.optInt("max_paired_pcs", cachedMax)
        // The server limit is taken only for non-Pro accounts with a value of 0 or more. A free
        // payload with -1 keeps the cached value, for example 2. A Pro payload always keeps the
        // cached limit.
        val pairedMax = if (!isPro && rawMax >= 0) rawMax else cachedMax
        val dailyLim = ent.optInt("daily_unlock_limit", if (isPro) -1 else 20)
        // Remaining defaults to the limit just resolved for free accounts, for example 20 and 20,
        // and to -1 for Pro.
        val dailyRem = ent.optInt("daily_unlock_remaining", if (isPro) -1 else dailyLim)
        val updated = SyncedEntitlement(
            isPro = isPro,
            planType = newPlan,
            proUrl = newProUrl,
            maxPairedPcs = pairedMax,
            dailyUnlockLimit = dailyLim,
            dailyUnlockRemaining = dailyRem
        )
        // All six keys are written in one editor, so loadEntitlement reads them back as a set.
        prefs.edit()
            .putBoolean("ent_is_pro", updated.isPro)
            .putString("ent_plan_type", updated.planType)
            .putString("ent_pro_url", updated.proUrl)
            .putInt("ent_max_pcs", updated.maxPairedPcs)
            .putInt("ent_daily_lim", updated.dailyUnlockLimit)
            .putInt("ent_daily_rem", updated.dailyUnlockRemaining)
            .apply()
        return updated
    }

    private fun saveAll(list: List<PairedPc>) {
        val array = JSONArray()
        list.forEach { pc ->
            val obj =
                JSONObject()
                    .put("pc_id", pc.pcId)
                    .put("host", pc.host)
                    .put("ip", pc.ip)
                    .put("port", pc.port)
                    .put("cert_sha256", pc.certSha256)
            // Blank Bluetooth fields are omitted, which matches loadAll's optString fallback.
            // online and activeTransport are never persisted.
            if (!pc.btMac.isNullOrBlank()) obj.put("bt_mac", pc.btMac)
            if (!pc.btUuid.isNullOrBlank()) obj.put("bt_uuid", pc.btUuid)
            obj.put("is_pro", pc.isPro)
            if (pc.lastUnlockedAt > 0L) obj.put("last_unlocked_at", pc.lastUnlockedAt)
            array.put(obj)
        }
        prefs.edit().putString("pcs_json", array.toString()).apply()
    }
}
