/*
 * Shared Compose color palette held in a singleton object, so every screen reads the same
 * constants for backgrounds, borders, text, accent and status colors.
 */
package com.belrabex.ui

import androidx.compose.ui.graphics.Color

object FluentColors {
    val AppBg = Color(0xFFF5F5F5)       // near-white
    val Surface = Color(0xFFFFFFFF)     // card fill
    /**
     * The leading byte is alpha, so both border colors are translucent black.
     */
    val BorderHairline = Color(0x14000000) // 8% black
    val BorderStrong = Color(0x24000000)   // 14% black
    val TextPrimary = Color(0xFF1A1A1A)
    val TextSecondary = Color(0xFF5C5C5C)
    val TextDisabled = Color(0xFF9B9B9B)
    val Accent = Color(0xFF0067C0)      // Fluent blue
    val AccentSoft = Color(0x1A0067C0)  // 10% accent tint
    val Success = Color(0xFF0F7B0F)     // green
    val Danger = Color(0xFFC42B1C)      // red
    /**
     * Same red as Danger at reduced alpha, for outlines.
     */
    val DangerBorder = Color(0x40C42B1C)
}
