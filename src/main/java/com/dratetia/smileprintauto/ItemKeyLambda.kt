package com.dratetia.smileprintauto

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must lie within items, or the list lookup throws.
        return key(items[index])
    }
}
