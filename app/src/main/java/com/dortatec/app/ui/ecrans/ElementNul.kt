/*
 * Function object that ignores its argument and always returns null.
 */
package com.dortatec.app.ui.ecrans

object ElementNul : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
