/*
 * Key function that ignores its argument and always returns null.
 */
package com.dratetia.smileprintauto

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
