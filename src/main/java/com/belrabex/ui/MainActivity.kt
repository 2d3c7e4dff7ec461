/*
 * Hosts the app's only Compose screen and runs pairing, biometric unlock and power commands
 * against paired PCs. onCreate loads its state from PcRepository. Counters bumped by onNewIntent,
 * onResume and the permission launcher re-key effects that refresh online status and Bluetooth
 * state. runPairFlow decodes a QR payload and tries Bluetooth, then each LAN address, then
 * Bluetooth again after a permission prompt. The unlock and power flows open a session on IO, gate
 * a signature behind a strong-biometric prompt, send the signed ping on IO and report back on the
 * main thread through callbacks.
 */
package com.belrabex.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.belrabex.BuildConfig
import com.belrabex.R
import com.belrabex.crypto.CryptoKeyManager
import com.belrabex.data.ActiveTransport
import com.belrabex.data.PairedPc
import com.belrabex.data.PcRepository
import com.belrabex.network.BelraBexBluetoothClient
import com.belrabex.network.LanDiscoveryManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ──────────────────────────────────────────────
// MainActivity
// ──────────────────────────────────────────────
class MainActivity : FragmentActivity() {
    /**
     * Holds the callback for the permission request in flight; a second request made before the
     * result arrives replaces it, so only the latest caller is answered.
     */
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
    /**
     * On API 31+ only BLUETOOTH_CONNECT decides the reported result, so denying scan or
     * notifications still counts as granted; below 31 there is no runtime Bluetooth permission, so
     * the result is true.
     */
    private val btPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) results[Manifest.permission.BLUETOOTH_CONNECT] == true else true
        // Bumping the counter re-keys the remember blocks in composition, so permission and
        // adapter state are read again after the dialog closes.
        btPermissionRefreshNonce.intValue++
        pendingPermissionCallback?.invoke(granted)
        // Cleared after use so a later result cannot fire a stale callback a second time.
        pendingPermissionCallback = null
    }

    /**
     * Builds the request by API level; notification permission is asked together with the
     * Bluetooth ones on API 33+.
     */
    fun requestBluetoothPermissions(onResult: (Boolean) -> Unit) {
        val perms = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Below API 31 the list is empty, so the callback runs synchronously with true and the
        // launcher never starts.
        if (perms.isEmpty()) { onResult(true); return }
        pendingPermissionCallback = onResult
        btPermissionLauncher.launch(perms.toTypedArray())
    }

    /**
     * Turns the callback-based request into a suspend call so runPairFlow can wait for the user's
     * answer mid-flow; it returns at once when connect permission is already held.
     */
    private suspend fun awaitBluetoothPermission(): Boolean {
        if (BelraBexBluetoothClient.hasConnectPermission(this)) return true
        return suspendCancellableCoroutine { cont ->
            requestBluetoothPermissions { granted -> cont.resume(granted) {} }
        }
    }

    /**
     * Lazy so the repository lookup runs on first use, after the activity has a context; this id
     * is sent with every unlock and power ping.
     */
    val deviceId: String by lazy { PcRepository.getStableDeviceId(this) }
    val pcRepo: PcRepository by lazy { PcRepository(this) }
    val lanDiscovery: LanDiscoveryManager by lazy { LanDiscoveryManager(this) }
    /**
     * Incremented on each quick-unlock intent while the activity lives; it keys the refresh effect
     * so repeated intents re-run the auto-unlock check.
     */
    private val quickTriggerNonce = mutableIntStateOf(0)
    /**
     * Read by the refresh effect to decide on auto-unlock, and cleared by every unlock outcome so
     * a later resume refresh does not start a second unlock.
     */
    private var launchedFromQuickAction = false
    private val btPermissionRefreshNonce = mutableIntStateOf(0)
    // 首次 resume 不计入，之后每次回到前台递增以触发刷新
    private val resumeRefreshNonce = mutableIntStateOf(0)
    private var hasCompletedInitialResume = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new action instead of the launching one.
        setIntent(intent)
        if (intent.action == ACTION_QUICK_UNLOCK) {
            launchedFromQuickAction = true
            quickTriggerNonce.intValue++
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume, the first included, so Bluetooth toggled in system settings is
        // noticed on return.
        btPermissionRefreshNonce.intValue++
        if (hasCompletedInitialResume) {
            resumeRefreshNonce.intValue++
        } else {
            hasCompletedInitialResume = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A cold start from the quick action sets the flag directly; the refresh effect's first
        // run sees it without any counter bump.
        launchedFromQuickAction = intent?.action == ACTION_QUICK_UNLOCK

        setContent {
            val scope = rememberCoroutineScope()

            // --- 配对状态 ---
            var pairedPcs by remember { mutableStateOf(pcRepo.loadAll()) }
            var autoLockSettings by remember { mutableStateOf(pcRepo.loadAutoLockSettings()) }
            var showPcSearchEnabled by remember { mutableStateOf(pcRepo.loadShowPcSearch()) }
            var entitlement by remember { mutableStateOf(pcRepo.loadEntitlement()) }
            var quotaDialogMessage by remember { mutableStateOf<String?>(null) }

            // --- 导航状态 ---
            // 没有配对设备时显示空状态，否则进入 HOME。
            var currentRoute by remember {
                // The route is chosen once from the first load; remember has no keys, so later
                // changes to pairedPcs do not move it here.
                mutableStateOf(if (pairedPcs.isEmpty()) AppRoute.EMPTY else AppRoute.HOME)
            }
            var selectedPcId by remember { mutableStateOf<String?>(null) }

            // --- 短暂反馈消息（底部 Toast） ---
            var transientMessage by remember { mutableStateOf<String?>(null) }
            var unlockedPcId by remember { mutableStateOf<String?>(null) }
            val triggerNonce by quickTriggerNonce
            val btRefreshNonce by btPermissionRefreshNonce
            val resumeNonce by resumeRefreshNonce
            // Keyed on the counter, so permission is checked again only after a resume or a
            // permission result, not on every recomposition.
            val btPermissionGranted = remember(btRefreshNonce) { BelraBexBluetoothClient.hasConnectPermission(this) }
            // Also keyed on currentRoute, so navigating re-reads whether the adapter is on.
            val isBtEnabled = remember(btRefreshNonce, currentRoute) { BelraBexBluetoothClient.isBluetoothEnabled(this) }

            fun showToast(msg: String) {
                transientMessage = msg
            }

            fun openProWebsite() {
                // When the build flag is false this returns silently, with no toast.
                if (!BuildConfig.ALLOW_EXTERNAL_PRO_LINK) return
                runCatching {
                    // runCatching turns a failed startActivity, such as no app handling VIEW for
                    // the URL, into a toast instead of a crash.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(entitlement.proUrl)))
                }.onFailure { showToast("无法打开浏览器") }
            }

            fun openPrivacyPolicy() {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy")))
                }.onFailure { showToast("无法打开浏览器") }
            }

            // 在 IO 线程检测在线状态，同时可能带回 PC 端同步的权益信息
            suspend fun refreshOnlineStates(): List<PairedPc> {
                // Filled by the callback on the IO thread and applied after withContext returns;
                // if several PCs report entitlement, the last one reported wins.
                var syncedEntitlement: JSONObject? = null
                val checked = withContext(Dispatchers.IO) {
                    // checkOnlineStates works on the pairedPcs snapshot taken when the call
                    // starts.
                    checkOnlineStates(pairedPcs, this@MainActivity) { syncedEntitlement = it }
                }
                syncedEntitlement?.let { payload ->
                    entitlement = pcRepo.saveEntitlementFromJson(payload)
                }
                pairedPcs = checked
                return checked
            }

            // 一段时间后清掉 toast
            LaunchedEffect(transientMessage) {
                // Keyed on the message, so a new text restarts the 2500 ms timer, while setting
                // the same text again changes no state and keeps the old timer.
                if (transientMessage != null) {
                    delay(2500)
                    transientMessage = null
                }
            }

            // 自动锁定设置、配对数量或蓝牙状态变化时重新同步
            LaunchedEffect(autoLockSettings, pairedPcs.size, btPermissionGranted, isBtEnabled) {
                // Keyed on the list size, not its contents, so an endpoint update that keeps the
                // count does not re-run this.
                BluetoothPresenceRegistry.refresh(this@MainActivity)
            }

            // 启动、快捷解锁触发或回到前台时刷新在线状态
            LaunchedEffect(triggerNonce, resumeNonce) {
                // Runs on first composition, when both counters are 0, and again whenever either
                // counter changes; a change during a run cancels it and starts over.
                pairedPcs = refreshOnlineStates()

                // Auto-unlock needs exactly one paired PC that is online; with two PCs, or one
                // offline, the quick flag stays set and the home list is shown instead.
                if (
                    launchedFromQuickAction &&
                        pairedPcs.size == 1 &&
                        pairedPcs.first().online
                ) {
                    // After the size check this always finds the single PC.
                    pairedPcs.firstOrNull()?.let { pc ->
                        startUnlockFlow(
                            pc = pc,
                            triggerSource = "quick",
                            onUnlocked = {
                                // 异步非阻塞更新最近解锁时间
                                scope.launch(Dispatchers.IO) {
                                    // Persists the unlock time, then replaces the in-memory list
                                    // with a modified copy so Compose sees a new list reference.
                                    pcRepo.markUnlocked(pc.pcId)
                                    val idx = pairedPcs.indexOfFirst { it.pcId == pc.pcId }
                                    if (idx >= 0) {
                                        val mutable = pairedPcs.toMutableList()
                                        mutable[idx] = mutable[idx].copy(lastUnlockedAt = System.currentTimeMillis())
                                        pairedPcs = mutable
                                    }
                                }
                                unlockedPcId = pc.pcId
                                transientMessage = getString(R.string.toast_unlocked, pc.host)
                                launchedFromQuickAction = false
                                finishAndRemoveTask()
                            },
                            onQuotaExceeded = { message ->
                                launchedFromQuickAction = false
                                quotaDialogMessage = message
                            },
                            onEntitlementUpdated = { payload ->
                                entitlement = pcRepo.saveEntitlementFromJson(payload)
                            },
                            onMessage = { message ->
                                launchedFromQuickAction = false
                                transientMessage = message
                            }
                        )
                    }
                }
            }

            // 组合存续期间运行 LAN 发现，更新已配对 PC 的地址
            DisposableEffect(Unit) {
                // Started once for the composition's lifetime; runOnUiThread moves each discovery
                // result to the main thread before it writes Compose state.
                lanDiscovery.start { discovered ->
                    runOnUiThread {
                        // updateEndpoint returns the stored list, where every PC is online over
                        // LAN; the PCs on screen keep their state, so only the announcing PC
                        // comes online, and a PC reached over Bluetooth stays so.
                        val shown = pairedPcs.associateBy { it.pcId }
                        pairedPcs = pcRepo.updateEndpoint(
                            pcId = discovered.pcId,
                            ip = discovered.ip,
                            port = discovered.port
                        ).map { stored ->
                            val old = shown[stored.pcId] ?: return@map stored
                            if (stored.pcId == discovered.pcId && old.activeTransport != ActiveTransport.BLUETOOTH) stored
                            else stored.copy(online = old.online, activeTransport = old.activeTransport)
                        }
                    }
                }

                // Stops discovery when the content is disposed, so it does not outlive the UI.
                onDispose { lanDiscovery.stop() }
            }

            MaterialTheme {
                // AppContent gets the current values plus the activity and scope, and reaches the
                // flows below through the activity.
                AppContent(
                    currentRoute = currentRoute,
                    pairedPcs = pairedPcs,
                    scope = scope,
                    activity = this@MainActivity,
                    btPermissionGranted = btPermissionGranted,
                    isBtEnabled = isBtEnabled,
                    entitlement = entitlement,
                    quotaDialogMessage = quotaDialogMessage,
                    transientMessage = transientMessage,
                    unlockedPcId = unlockedPcId,
                    showPcSearch = showPcSearchEnabled,
                    autoLockSettings = autoLockSettings,
                    selectedPcId = selectedPcId,
                    onOpenProWebsite = { openProWebsite() },
                    onOpenPrivacyPolicy = { openPrivacyPolicy() },
                    onNavigate = { currentRoute = it },
                    onSelectPc = { selectedPcId = it },
                    onPairedPcsChange = { pairedPcs = it },
                    onEntitlementChange = { entitlement = it },
                    onQuotaDialogChange = { quotaDialogMessage = it },
                    onAutoLockSettingsChange = { autoLockSettings = it },
                    onShowPcSearchChange = { showPcSearchEnabled = it },
                    onUnlockedPcChange = { unlockedPcId = it },
                    onToast = { showToast(it) },
                    onRefresh = { refreshOnlineStates() }
                )
            }
        }
    }

    /**
     * Reports exactly once through onDone: a PC, its entitlement JSON and a success text on
     * success, or nulls and an error text on failure; any exception, from bad base64 to missing
     * JSON keys, ends in the outer catch.
     */
    suspend fun runPairFlow(
        uri: String,
        onDone: (PairedPc?, JSONObject?, String?) -> Unit
    ) {
        try {
            // 解析二维码中的 d=<base64url> 参数
            val d = uri.substringAfter("d=", "").trim()
            if (d.isEmpty()) {
                onDone(null, null, getString(R.string.err_qr_invalid))
                return
            }
            // Decodes with the URL-safe alphabet and no line wrapping; malformed input throws and
            // is reported as a pairing exception.
            val json = JSONObject(String(Base64.decode(d, Base64.URL_SAFE or Base64.NO_WRAP)))

            // pc_id, host, cert_sha256 and pair_token are required, and getString throws when one
            // is missing; ips, port, bt_mac and bt_uuid are optional.
            val pcId = json.getString("pc_id")
            val host = json.getString("host")
            val ipsArray = json.optJSONArray("ips")
            val ipList = if (ipsArray != null) (0 until ipsArray.length()).map { ipsArray.getString(it) } else emptyList<String>()
            // When the QR has no port, 49200 is used.
            val port = json.optInt("port", 49200)
            val certFp = json.getString("cert_sha256")
            val pairToken = json.getString("pair_token")
            // Blank Bluetooth fields become null, which skips every Bluetooth attempt below.
            val btMac = json.optString("bt_mac", "").takeIf { it.isNotBlank() }
            val btUuid = json.optString("bt_uuid", "").takeIf { it.isNotBlank() }

            // Read once on IO and passed to every pairing attempt.
            val pubKeyB64 = withContext(Dispatchers.IO) { CryptoKeyManager.ensureKeyPairExists() }

            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val deviceOs = "Android ${Build.VERSION.RELEASE}"

            // BT 优先，LAN 兜底；都失败且缺少蓝牙权限时，申请权限后再试一次蓝牙
            var connectedIp: String = ipList.firstOrNull() ?: ""
            // Stays NONE until an attempt succeeds; it later picks the channel label and is stored
            // on the PC.
            var usedTransport = ActiveTransport.NONE
            var pairPayload: JSONObject? = null
            // Only the latest failure is kept, so a final error reflects the last attempt made.
            var lastError: Exception? = null

            // The first Bluetooth try happens only when the adapter is ready; a failure is
            // recorded and the flow falls through to LAN.
            if (btMac != null && BelraBexBluetoothClient.isBluetoothReady(this@MainActivity)) {
                try {
                    pairPayload = withContext(Dispatchers.IO) {
                        BelraBexBluetoothClient.pair(
                            context = this@MainActivity, macAddress = btMac, btUuid = btUuid, pairToken = pairToken,
                            deviceName = deviceName, deviceOs = deviceOs, pubKeyB64 = pubKeyB64
                        )
                    }
                    usedTransport = ActiveTransport.BLUETOOTH
                } catch (e: Exception) { lastError = e }
            }

            if (pairPayload == null) {
                // Loopback is skipped and addresses are tried in QR order; the first success ends
                // the loop.
                for (ip in ipList.filter { it != "127.0.0.1" }) {
                    try {
                        val resp = withContext(Dispatchers.IO) {
                            pairOverLan(ip = ip, port = port, certFp = certFp, pairToken = pairToken, context = this@MainActivity, deviceName = deviceName, deviceOs = deviceOs, pubKeyB64 = pubKeyB64)
                        }
                        // Only a LAN success sets this, so after a Bluetooth pairing the stored IP
                        // is the first address in the QR, or empty if it listed none.
                        connectedIp = ip
                        usedTransport = ActiveTransport.LAN
                        pairPayload = resp
                        break
                    } catch (e: Exception) { lastError = e }
                }
            }

            // This retry runs only when everything failed, the QR has a MAC and connect permission
            // is missing, which is when the first Bluetooth try could not run.
            if (pairPayload == null && btMac != null) {
                if (!BelraBexBluetoothClient.hasConnectPermission(this@MainActivity)) {
                    val granted = awaitBluetoothPermission()
                    if (granted && BelraBexBluetoothClient.isBluetoothEnabled(this@MainActivity)) {
                        try {
                            pairPayload = withContext(Dispatchers.IO) {
                                BelraBexBluetoothClient.pair(
                                    context = this@MainActivity, macAddress = btMac, btUuid = btUuid, pairToken = pairToken,
                                    deviceName = deviceName, deviceOs = deviceOs, pubKeyB64 = pubKeyB64
                                )
                            }
                            usedTransport = ActiveTransport.BLUETOOTH
                        } catch (e: Exception) { lastError = e }
                    } else if (granted) {
                        // Permission granted but adapter off replaces the error with a turn-on
                        // hint; if permission was denied, the previous error stays.
                        lastError = IllegalStateException(getString(R.string.toast_bt_turn_on))
                    }
                }
            }

            if (pairPayload == null) {
                // With no addresses and no MAC no attempt ran, so the generic connect error is
                // thrown.
                throw lastError ?: IllegalStateException(getString(R.string.err_connect_pc))
            }

            // The response must wrap its result in a "payload" object; if it is absent,
            // getJSONObject throws into the outer catch.
            val pl = pairPayload.getJSONObject("payload")
            // Success requires ok to be present and true; a missing flag counts as failure.
            val ok = pl.optBoolean("ok", false)
            if (!ok) {
                val msg = pl.optString("error_message", getString(R.string.err_pair_failed))
                onDone(null, null, msg)
                return
            }

            // Anything other than Bluetooth, NONE included, gets the LAN label.
            val channelLabel = if (usedTransport != ActiveTransport.BLUETOOTH) getString(R.string.channel_lan_short) else getString(R.string.channel_bt_short)
            val entitlement = pl.optJSONObject("entitlement")
            // A missing entitlement object or is_pro field means not Pro.
            val isPro = entitlement?.optBoolean("is_pro", false) == true

            // Arguments are positional, so their order must match the PairedPc constructor.
            val pc = PairedPc(
                pcId,
                host,
                connectedIp,
                port,
                certFp,
                btMac,
                btUuid,
                true,
                usedTransport,
                isPro
            )
            onDone(pc, entitlement, getString(R.string.toast_paired_ok, channelLabel, host))

        } catch (e: Exception) {
            // A null exception message becomes an empty detail.
            onDone(null, null, getString(R.string.err_pair_exception, e.message ?: ""))
        }
    }

    /**
     * Opens the session before prompting, so connection errors surface before any biometric
     * dialog. It then calls exactly one of the result callbacks, or none when the user cancels.
     */
    suspend fun startUnlockFlow(
        pc: PairedPc,
        triggerSource: String = "app",
        onUnlocked: () -> Unit,
        onQuotaExceeded: (String) -> Unit,
        onEntitlementUpdated: (JSONObject) -> Unit,
        onMessage: (String) -> Unit
    ) {
        try {
            val session = withContext(Dispatchers.IO) { requestUnlockChallenge(pc) }
            // Wrapped in a CryptoObject for the prompt; the signature used afterwards is the one
            // returned in the authentication result.
            val signature = CryptoKeyManager.prepareSignatureForBiometric()
            // The subtitle shows the Bluetooth label for a Bluetooth session, otherwise the PC's
            // IP.
            val channelHint = if (session.transport == ActiveTransport.BLUETOOTH) getString(R.string.channel_bt_short) else pc.ip
            // Only strong biometrics are allowed, with no device-credential fallback, which is why
            // BiometricPrompt requires the negative button text.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_unlock_title))
                .setSubtitle("${pc.host} · $channelHint")
                .setNegativeButtonText(getString(R.string.btn_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            // UnlockPromptCallback signs the canonical unlock payload, sends it and routes the
            // reply to exactly one of the callbacks on the UI thread.
            BiometricPrompt(this, ContextCompat.getMainExecutor(this), UnlockPromptCallback(
                pc, this, session, triggerSource, onEntitlementUpdated, onUnlocked, onQuotaExceeded, onMessage
            )).authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
        } catch (e: CancellationException) {
            // The effect that started it was restarted or left: that is no failure to show.
            throw e
        } catch (e: Exception) { onMessage(getString(R.string.err_connect_detail, e.message ?: "")) }
    }

    /**
     * Same sequence as the unlock flow; "SLEEP" picks the sleep label and every other value gets
     * the lock label, while the action string is sent unchanged.
     */
    suspend fun startPowerActionFlow(
        pc: PairedPc,
        action: String,
        onQuotaExceeded: (String) -> Unit,
        onEntitlementUpdated: (JSONObject) -> Unit,
        onMessage: (String) -> Unit
    ) {
        val actionName = getString(if (action == "SLEEP") R.string.action_sleep else R.string.action_lock)
        try {
            val session = withContext(Dispatchers.IO) { requestPowerChallenge(pc) }
            val signature = CryptoKeyManager.prepareSignatureForBiometric()
            val channelHint = if (session.transport == ActiveTransport.BLUETOOTH) getString(R.string.channel_bt_short) else pc.ip
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_power_title, actionName))
                .setSubtitle("${pc.host} · $channelHint")
                .setNegativeButtonText(getString(R.string.btn_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            BiometricPrompt(this, ContextCompat.getMainExecutor(this), PowerActionPromptCallback(
                pc, this, session, action, onEntitlementUpdated, onMessage, actionName, onQuotaExceeded
            )).authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
        } catch (e: Exception) { onMessage(getString(R.string.err_connect_detail, e.message ?: "")) }
    }

    /**
     * The reason code is checked first, then a case-insensitive phrase in the fallback. Example:
     * {"quota_reason":"DAILY_LIMIT","quota_limit":5} lowercases to daily_limit and gives the daily
     * text with 5; a missing or non-positive limit becomes 20; an unknown reason returns the
     * fallback as is.
     */
    fun formatQuotaErrorMessage(payload: JSONObject, fallbackMsg: String): String {
        val quotaReason = payload.optString("quota_reason", "").lowercase()
        val quotaLimit = payload.optInt("quota_limit", 20).let { if (it > 0) it else 20 }
        return when {
            quotaReason == "daily_limit" || fallbackMsg.contains("Daily Free", true) -> getString(R.string.quota_err_daily_limit, quotaLimit)
            quotaReason == "bluetooth_unlock" || fallbackMsg.contains("Bluetooth direct", true) -> getString(R.string.quota_err_bt_pro)
            quotaReason == "quick_unlock" || fallbackMsg.contains("Quick Tile", true) -> getString(R.string.quota_err_quick_unlock)
            quotaReason == "auto_lock" || fallbackMsg.contains("Auto-Lock", true) -> getString(R.string.quota_err_auto_lock)
            else -> fallbackMsg
        }
    }

    /**
     * Compared in onCreate and onNewIntent; only intents carrying this action trigger the
     * quick-unlock path.
     */
    companion object { const val ACTION_QUICK_UNLOCK = "com.belrabex.ACTION_QUICK_UNLOCK" }
}
