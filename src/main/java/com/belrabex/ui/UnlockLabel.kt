/*
 * Draws a single-line label for a row, choosing between two string resources by isUnlocked.
 */
package com.belrabex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.belrabex.R

internal class UnlockLabel(private val isUnlocked: Boolean) {
    @Composable
    fun RowScope.Content() {
        // When isUnlocked is true the btn_unlock_sent resource is shown, otherwise btn_unlock, and
        // over-long text is cut with an ellipsis so the label stays on one line.
        val label = if (isUnlocked) stringResource(R.string.btn_unlock_sent) else stringResource(R.string.btn_unlock)
        Text(
            text = label,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
