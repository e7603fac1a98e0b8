/*
 * Turns an index into the key computed from the item at that index.
 */
package com.bravavo.apps.ui.ai

private class AiItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
