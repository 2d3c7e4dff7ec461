/*
 * A single shared instance that returns null for any input, including null.
 */
package com.belrabex.ui

// Default per-item lookup for lazy list items: always null.
object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
