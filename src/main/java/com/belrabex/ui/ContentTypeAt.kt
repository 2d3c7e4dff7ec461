/*
 * Maps a list index to the contentType result for the element at that index.
 */
package com.belrabex.ui

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
