/*
 * Turns an index into the content type of the item at that index.
 */
package com.bravavo.apps.ui.ai

private class AiItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
