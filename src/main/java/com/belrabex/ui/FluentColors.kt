/*
 * Shared Compose color palette held in a singleton object, so every screen reads the same
 * constants for backgrounds, borders, text, accent and status colors.
 */
package com.belrabex.ui

import androidx.compose.ui.graphics.Color

object FluentColors {
    val appBg = Color(0xFFF5F5F5)       // near-white
    val surface = Color(0xFFFFFFFF)     // card fill
    /**
     * The leading byte is alpha, so both border colors are translucent black.
     */
    val borderHairline = Color(0x14000000) // 8% black
    val borderStrong = Color(0x24000000)   // 14% black
    val textPrimary = Color(0xFF1A1A1A)
    val textSecondary = Color(0xFF5C5C5C)
    val textTertiary = Color(0xFF767676)
    val textDisabled = Color(0xFF9B9B9B)
    val accent = Color(0xFF0067C0)      // Fluent blue
    val accentSoft = Color(0x1A0067C0)  // 10% accent tint
    val success = Color(0xFF0F7B0F)     // green
    val danger = Color(0xFFC42B1C)      // red
    /**
     * Same red as danger at reduced alpha, for outlines.
     */
    val dangerBorder = Color(0x40C42B1C)
}
