/*
 * Renders an outlined button's content in one of two modes chosen by needsBtPerm: a Bluetooth icon
 * with the accent-colored grant label, or a refresh icon with the primary-text retry label. Icon,
 * gap and text are placed in the caller's row, and the icon and text always share one color.
 */
package com.belrabex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrabex.R

internal class OutlinedButtonContent(private val needsBtPerm: Boolean) {
    @Composable
    fun RowScope.Content() {
        val leadIcon = if (needsBtPerm) {
            Icons.Default.Bluetooth
        } else {
            Icons.Default.Refresh
        }
        val leadIconTint = if (needsBtPerm) FluentColors.accent else FluentColors.textPrimary
        // The icon has a null contentDescription, so the label beside it carries the meaning.
        Icon(
            leadIcon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = leadIconTint
        )
        // A 6 dp gap separates the 16 dp icon from the label.
        Spacer(modifier = Modifier.width(6.dp))
        val outlinedLabel = if (needsBtPerm) {
            stringResource(R.string.btn_grant_bt_connect)
        } else {
            stringResource(R.string.btn_retry_connect)
        }
        val outlinedLabelColor = if (needsBtPerm) FluentColors.accent else FluentColors.textPrimary
        // An ellipsis with maxLines 1 keeps the button to a single line when a label is too long.
        Text(
            text = outlinedLabel,
            color = outlinedLabelColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
