/*
 * Turns an index into the content type of items[index], which may be null.
 */
package com.dortatec.app.ui.ecrans

class TypeItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
