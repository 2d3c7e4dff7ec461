/*
 * Draws one card for a paired computer on the home screen. The card shows the computer's host
 * name, an online dot, a transport icon and a status line, followed by the buttons that act on
 * that computer. The composable keeps no state of its own. Every action leaves through a callback
 * parameter, and a rename is started by writing into the two MutableState holders the caller
 * passes in. What appears depends on pc.online, pc.activeTransport, whether a Bluetooth address is
 * set, and the permission and adapter flags. Online cards get unlock, lock and sleep buttons;
 * offline cards get one button that either asks for Bluetooth permission or refreshes.
 */
package com.belrabex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.LockPerson
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrabex.R
import com.belrabex.data.ActiveTransport
import com.belrabex.data.PairedPc

/**
 * renamingPc and renameInput belong to the caller, and this row only writes to them. Reading them
 * back and finishing the rename happen outside this function. All other actions pass the same pc
 * instance to their callback, so the caller decides which computer to act on.
 */
@Composable
internal fun HomePcRow(
    pc: PairedPc,
    onUnlockClick: (PairedPc) -> Unit,
    isUnlocked: Boolean,
    btPermissionGranted: Boolean,
    onRequestBluetoothPermission: () -> Unit,
    onRefresh: () -> Unit,
    autoLockActive: Boolean,
    btEnabled: Boolean,
    onDetailClick: (PairedPc) -> Unit,
    renamingPc: MutableState<PairedPc?>,
    renameInput: MutableState<String>,
    onLockClick: (PairedPc) -> Unit,
    onSleepClick: (PairedPc) -> Unit,
) {
    // True only when the computer has a non-null, non-blank Bluetooth address and permission is
    // missing. With btMac null or "   ", it stays false even without permission. The status text
    // and the offline button both read this one value, so they always agree on whether to ask for
    // permission.
    val needsBtPerm = pc.btMac?.isNotBlank() == true && !btPermissionGranted

    Column(modifier = Modifier.padding(16.dp)) {
        // Row 1: computer icon + name/status on the left, rename + detail buttons on the right
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives this group whatever width the rename and detail buttons leave. This
            // keeps those two buttons on screen however long the status text gets, and the
            // single-line status text ellipsizes instead of pushing them out.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The tile background and the icon tint follow pc.online. Accent tones are used
                // when online, and grey tones when offline.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (pc.online) FluentColors.accentSoft else Color(0xFFEFEFEF)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, so contentDescription is null and the host name text
                    // carries the meaning.
                    Icon(
                        Icons.Default.Computer,
                        contentDescription = null,
                        tint = if (pc.online) FluentColors.accent else FluentColors.textDisabled,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    // The title always shows pc.host; customAlias is only used to prefill the
                    // rename field below.
                    Text(
                        text = pc.host,
                        color = FluentColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Small 2dp gap between the host name and the status line.
                    Spacer(modifier = Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 7dp round status dot, filled with the success colour when online and
                        // plain grey when offline.
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(
                                    if (pc.online) FluentColors.success
                                    else Color(0xFFB4B4B4)
                                )
                        )
                        // The gap after the dot is always drawn, whether or not a transport icon
                        // follows.
                        Spacer(modifier = Modifier.width(6.dp))
                        // Connection type indicator
                        when (pc.activeTransport) {
                            // A Bluetooth link gets an accent-tinted icon, marking it as the
                            // stronger state beside LAN.
                            ActiveTransport.BLUETOOTH -> {
                                Icon(
                                    Icons.Default.Bluetooth,
                                    contentDescription = null,
                                    tint = FluentColors.accent,
                                    modifier = Modifier.size(14.dp),
                                )
                                // The 3dp spacer comes with the icon, so the text sits close to
                                // the icon.
                                Spacer(modifier = Modifier.width(3.dp))
                            }
                            // A LAN link uses the Wi-Fi icon in the secondary colour.
                            ActiveTransport.LAN -> {
                                Icon(
                                    Icons.Default.Wifi,
                                    contentDescription = null,
                                    tint = FluentColors.textSecondary,
                                    modifier = Modifier.size(14.dp),
                                )
                                // Same 3dp spacing as the Bluetooth branch, so both transports
                                // line up.
                                Spacer(modifier = Modifier.width(3.dp))
                            }
                            // With no transport, no icon or spacer is drawn, and the text starts
                            // right after the dot's 6dp gap.
                            ActiveTransport.NONE -> {}
                        }
                        Text(
                            text = when (pc.activeTransport) {
                                // Over Bluetooth, autoLockActive chooses the guard wording instead
                                // of the plain Bluetooth status.
                                ActiveTransport.BLUETOOTH -> {
                                    if (autoLockActive) stringResource(R.string.status_bt_guard)
                                    else stringResource(R.string.status_bt)
                                }
                                // The LAN status string is formatted with pc.ip as its argument.
                                ActiveTransport.LAN -> stringResource(R.string.status_lan, pc.ip)
                                // Offline wording is chosen by the first matching rule.
                                ActiveTransport.NONE -> {
                                    // The order decides the message. For example, with btMac set,
                                    // permission missing and the adapter off, the permission
                                    // message wins. The adapter-off message appears only when
                                    // btMac is set, permission is granted and btEnabled is false.
                                    // Without a Bluetooth address, the result is always the plain
                                    // offline text.
                                    when {
                                        needsBtPerm -> stringResource(R.string.status_offline_bt_perm)
                                        pc.btMac?.isNotBlank() == true && !btEnabled -> stringResource(R.string.status_offline_bt_off)
                                        else -> stringResource(R.string.status_offline)
                                    }
                                }
                            },
                            color = FluentColors.textSecondary,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Rename + detail buttons
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Seeds renameInput with customAlias, or with host when the alias is blank. It
                // then sets renamingPc, so the input already holds the starting text when the PC
                // is marked for renaming.
                IconButton(
                    onClick = {
                        renameInput.value = pc.customAlias.ifBlank { pc.host }
                        renamingPc.value = pc
                    },
                    content = {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = stringResource(R.string.cd_rename_pc),
                            tint = FluentColors.textTertiary,
                        )
                    },
                )
                // Opens the detail view through the caller, passing this pc.
                IconButton(
                    onClick = { onDetailClick(pc) },
                    content = {
                        Icon(
                            Icons.Default.Info,
                            contentDescription = stringResource(R.string.cd_pc_detail),
                            tint = FluentColors.textTertiary,
                        )
                    },
                )
            }
        }

        // Separates the header row from the main action button.
        Spacer(modifier = Modifier.height(14.dp))

        // Row 2: full-width unlock button, or a permission/refresh button while offline
        if (pc.online) {
            // When online, this full-width button changes colour, icon and label with isUnlocked.
            // Both states call onUnlockClick, so pressing it while unlocked sends the unlock
            // again, as the reissue label suggests.
            Button(
                onClick = { onUnlockClick(pc) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isUnlocked) FluentColors.success else FluentColors.accent,
                ),
                content = {
                    Icon(
                        if (isUnlocked) Icons.Default.LockOpen else Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        if (isUnlocked) stringResource(R.string.btn_unlock_sent)
                        else stringResource(R.string.btn_unlock),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
            )
        } else {
            // When offline, needsBtPerm picks the handler. It calls onRequestBluetoothPermission
            // when permission is missing for a Bluetooth-capable PC, and onRefresh in every other
            // case, including when the adapter is off. The border switches to the accent colour in
            // the permission case to draw attention.
            OutlinedButton(
                onClick = {
                    if (needsBtPerm) onRequestBluetoothPermission() else onRefresh()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(
                    1.dp,
                    if (needsBtPerm) FluentColors.accent else FluentColors.borderStrong
                ),
                content = {
                    if (needsBtPerm) {
                        // Permission branch: an accent icon and label that match the accent
                        // border.
                        Icon(
                            Icons.Default.PersonAdd,
                            contentDescription = null,
                            tint = FluentColors.accent,
                            modifier = Modifier.size(16.dp),
                        )
                        // Same 6dp icon-to-label gap in both branches, so the two layouts match.
                        Spacer(modifier = Modifier.width(6.dp))
                        // Smaller 13sp text than the 14sp refresh label.
                        Text(
                            stringResource(R.string.btn_grant_bt_connect),
                            fontSize = 13.sp,
                            color = FluentColors.accent,
                        )
                    } else {
                        // Refresh branch: the icon stays accent-tinted while the border is the
                        // neutral strong colour.
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = null,
                            tint = FluentColors.accent,
                            modifier = Modifier.size(16.dp),
                        )
                        // Keeps spacing identical to the permission branch.
                        Spacer(modifier = Modifier.width(6.dp))
                        // The label has no explicit colour, so it takes the button's default
                        // content colour.
                        Text(stringResource(R.string.btn_retry_connect), fontSize = 14.sp)
                    }
                },
            )
        }

        // Row 3: lock + sleep buttons, online only
        if (pc.online) {
            // This third row exists only when online, and the 8dp spacer separates it from the
            // unlock button above.
            Spacer(modifier = Modifier.height(8.dp))
            // spacedBy(8.dp) puts a fixed gap between the two equal-weight buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lock and sleep each take weight(1f), so they split the row evenly. Zero vertical
                // and 10dp horizontal content padding fit the icon and label inside the 38dp
                // height. The labels are held to one line with an ellipsis, so long translations
                // cannot grow the button.
                OutlinedButton(
                    onClick = { onLockClick(pc) },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, FluentColors.borderStrong),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    content = {
                        Icon(
                            Icons.Default.LockPerson,
                            contentDescription = null,
                            tint = FluentColors.textSecondary,
                            modifier = Modifier.size(15.dp),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.btn_lock),
                            fontSize = 12.sp,
                            color = FluentColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
                // Mirrors the lock button in size, padding and styling, and calls onSleepClick
                // with the same pc.
                OutlinedButton(
                    onClick = { onSleepClick(pc) },
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, FluentColors.borderStrong),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    content = {
                        Icon(
                            Icons.Default.NightsStay,
                            contentDescription = null,
                            tint = FluentColors.textSecondary,
                            modifier = Modifier.size(15.dp),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            stringResource(R.string.btn_sleep),
                            fontSize = 12.sp,
                            color = FluentColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
        }
    }
}
