/*
 * Which link a paired PC is currently reached over, or none.
 */
package com.belrabex.data

enum class ActiveTransport { NONE, BLUETOOTH, LAN }
