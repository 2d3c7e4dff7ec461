/*
 * Fixed set of route names, shared by MainActivity and the screens inside this module.
 */
package com.belrabex.ui

internal enum class AppRoute {
    EMPTY,
    SCAN,
    HOME,
    DETAIL,
    SETTINGS
}
