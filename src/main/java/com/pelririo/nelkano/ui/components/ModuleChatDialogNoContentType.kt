/*
 * A content-type function that returns null for every item, which gives all items the same type.
 */
package com.pelririo.nelkano.ui.components

internal object ModuleChatDialogNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
