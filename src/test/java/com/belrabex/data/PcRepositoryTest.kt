package com.belrabex.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PcRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo = PcRepository(context)
    private fun pc(id: String, host: String = "DESKTOP-$id") = PairedPc(id, host, "10.0.0.$id", 49200, "ab$id")

    @Test
    fun pcListRules() {
        repo.upsert(pc("1", "Office"))
        repo.upsert(pc("2"))
        // Re-pairing keeps the stored name and moves the PC last.
        val list = repo.upsert(pc("1", "DESKTOP-1"))
        assertEquals(listOf("2", "1"), list.map { it.pcId })
        assertEquals("Office", list.last().host)
        // A blank name changes nothing.
        assertEquals("Office", repo.rename("1", "   ").last().host)
        assertEquals("Home", repo.rename("1", " Home ").last().host)
        // A blank uuid keeps the stored one; a blank MAC is ignored.
        repo.updateBluetoothInfo("2", "AA:BB", "uuid-1")
        repo.updateBluetoothInfo("2", "CC:DD", " ")
        repo.updateBluetoothInfo("2", " ", "uuid-2")
        val bt = PcRepository(context).loadAll().first()
        assertEquals("CC:DD" to "uuid-1", bt.btMac to bt.btUuid)
    }

    @Test
    fun markUnlockedSurvivesReload() {
        repo.upsert(pc("1"))
        assertEquals(0L, repo.loadAll().single().lastUnlockedAt)
        repo.markUnlocked("1")
        assertNotEquals(0L, PcRepository(context).loadAll().single().lastUnlockedAt)
    }

    @Test
    fun graceIsClampedOnSaveAndLoad() {
        repo.saveAutoLockSettings(AutoLockSettings(true, 5))
        assertEquals(AutoLockSettings(true, 10), repo.loadAutoLockSettings())
        repo.saveAutoLockSettings(AutoLockSettings(false, 90))
        assertEquals(60, repo.loadAutoLockSettings().graceSec)
        context.getSharedPreferences("belrabex_pcs", 0).edit().putInt("auto_lock_grace_sec", 3).commit()
        assertEquals(10, repo.loadAutoLockSettings().graceSec)
    }

    @Test
    fun entitlementFromJson() {
        // Null keeps the cache.
        assertEquals(SyncedEntitlement(), repo.saveEntitlementFromJson(null))
        val free = repo.saveEntitlementFromJson(JSONObject("""{"is_pro":false,"max_paired_pcs":3,"daily_unlock_limit":5}"""))
        assertEquals(SyncedEntitlement(false, "free", "https://vendor.example/pro", 3, 5, 5), free)
        // Pro keeps the cached PC limit and has no daily limit.
        val pro = repo.saveEntitlementFromJson(JSONObject("""{"is_pro":true,"max_paired_pcs":1}"""))
        assertEquals(SyncedEntitlement(true, "lifetime", "https://vendor.example/pro", 3, -1, -1), pro)
        assertEquals(pro, repo.loadEntitlement())
    }
}
