/*
 * Auto-lock switch, off by default, with a 15-second default grace period.
 */
package com.belrabex.data

data class AutoLockSettings(
    val enabled: Boolean = false,
    val graceSec: Int = 15
)
