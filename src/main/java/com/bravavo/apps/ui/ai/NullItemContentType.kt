/*
 * A content-type function that ignores its item and always returns null.
 */
package com.bravavo.apps.ui.ai

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
