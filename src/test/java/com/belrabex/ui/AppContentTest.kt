/*
 * Runs the app's screens through MainActivity under Robolectric: onboarding, the invalid link,
 * the search card, a blank rename, unbinding the last PC, auto-lock without a Bluetooth PC and the
 * offline row's Bluetooth permission button. Pairing and discovery, which wait on the network, are
 * in PairingTest.
 */
package com.belrabex.ui

import android.Manifest
import androidx.annotation.StringRes
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.belrabex.R
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.stubs.AndroidKeyStoreStandIn
import com.belrabex.stubs.AppLauncher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs under Robolectric on SDK 35. Robolectric clears the app's stored data between tests, so
 * each test starts with no paired PC unless it stores some first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppContentTest {
    companion object {
        /**
         * Registers the in-memory AndroidKeyStore provider once for the whole class, before the
         * rule starts MainActivity for any test.
         */
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * The rule starts MainActivity before each test, so the first screen reflects whatever is
     * stored at that moment. Data stored later only shows after a recreate.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Points Compose's main dispatcher at this test's Choreographer and posts its runs again.
     * Without this, the app's main-thread coroutines stop running after the first test in the JVM.
     */
    @Before fun mainDispatcher() = AppLauncher.freshMainDispatcher()

    /**
     * Resolves strings through the activity's resources, so the format arguments fill in the
     * string's placeholders.
     */
    private fun s(@StringRes id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun click(@StringRes id: Int) = compose.onNodeWithText(s(id)).performClick()
    private fun clickIcon(@StringRes id: Int) = compose.onNodeWithContentDescription(s(id)).performClick()
    /**
     * Polls for up to 10 s until at least one node shows exactly this text, and fails with a
     * timeout otherwise. It is used where the text appears only after background work.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Stores PCs as earlier pairings would have, then starts the activity again to load them. */
    private fun seed(vararg ids: String) {
        val repo = PcRepository(compose.activity)
        ids.forEach { repo.upsert(PairedPc(it, "PC $it", "127.0.0.2", 9, "00")) }
        // The running activity read the store when it started, so it must be recreated to show the
        // seeded PCs.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    private fun pasteLink(link: String) {
        click(R.string.scan_manual_btn)
        // hasSetTextAction must match exactly one field, because onNode fails when several nodes
        // match.
        compose.onNode(hasSetTextAction()).performTextReplacement(link)
        click(R.string.scan_manual_confirm)
    }

    @Test fun startWithoutPcShowsOnboarding() {
        compose.onNodeWithText(s(R.string.onboarding_title)).assertExists()
        compose.onNodeWithText(s(R.string.onboarding_req_biometric)).assertExists()
    }

    @Test fun linkWithoutDataShowsInvalidQr() {
        click(R.string.onboarding_cta)
        // The link has no d= payload, so pairing should reject it with the invalid-QR error and
        // stay on the scan page.
        pasteLink("belrabex://pair")
        waitFor(s(R.string.err_qr_invalid))
        compose.onNodeWithText(s(R.string.scan_title)).assertExists()
    }

    @Test fun searchFiltersTheListByName() {
        // The search flag is saved before seed, so the recreated activity shows the search field.
        PcRepository(compose.activity).saveShowPcSearch(true)
        seed("a", "b")
        // "pc B" still matches "PC b", which checks that filtering ignores case. "PC a" must then
        // be hidden.
        compose.onNode(hasSetTextAction()).performTextReplacement("pc B")
        compose.onNodeWithText("PC b").assertExists()
        compose.onNodeWithText("PC a").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("nothing")
        compose.onNodeWithText(s(R.string.search_pc_empty)).assertExists()
    }

    @Test fun blankRenameChangesNothing() {
        seed("a")
        clickIcon(R.string.cd_rename_pc)
        // A name of only spaces must be ignored. Both the row and the stored host stay "PC a".
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        click(R.string.btn_save)
        compose.onNodeWithText("PC a").assertExists()
        assertEquals("PC a", PcRepository(compose.activity).loadAll().single().host)
    }

    @Test fun unbindingLastPcReturnsToOnboarding() {
        seed("a")
        clickIcon(R.string.cd_pc_detail)
        // The unbind button may lie below the visible part of the detail page, so it is scrolled
        // into view before clicking.
        compose.onNodeWithText(s(R.string.btn_unbind_pc)).performScrollTo().performClick()
        compose.onNodeWithText(s(R.string.onboarding_title)).assertExists()
        assertEquals(0, PcRepository(compose.activity).loadAll().size)
    }

    @Test fun autoLockWithoutBluetoothPcIsRefused() {
        seed("a")
        clickIcon(R.string.cd_settings)
        // The seeded PC has no Bluetooth address, so turning on auto-lock must show the refusal
        // text and leave the stored setting disabled.
        click(R.string.settings_autolock_title)
        compose.onNodeWithText(s(R.string.toast_no_bt_pc)).assertExists()
        assertEquals(false, PcRepository(compose.activity).loadAutoLockSettings().enabled)
    }

    @Test fun offlineBluetoothPcAsksForTheConnectPermission() {
        // Stored directly with a Bluetooth address. The test then waits for the grant button,
        // which shows up only after the row has been loaded.
        PcRepository(compose.activity).upsert(PairedPc("a", "PC a", "127.0.0.2", 9, "00", btMac = "00:11:22:33:44:55"))
        compose.activityRule.scenario.recreate()
        waitFor(s(R.string.btn_grant_bt_connect))
        click(R.string.btn_grant_bt_connect)
        // Robolectric keeps the last permission request. The check only needs BLUETOOTH_CONNECT to
        // be among its permissions.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
        assertEquals(true, Manifest.permission.BLUETOOTH_CONNECT in asked)
    }
}
