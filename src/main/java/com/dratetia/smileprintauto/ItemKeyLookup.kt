package com.dratetia.smileprintauto

// Maps a list index to the key of the item at that index
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within the bounds of items, or the list access throws.
     */
    override fun invoke(index: Int): Any? {
        return key(this.items[index])
    }
}
