/*
 * Fixed set of route names, usable only inside this file.
 */
package com.belrabex.ui

private enum class AppRoute {
    EMPTY,
    SCAN,
    HOME,
    DETAIL,
    SETTINGS
}
