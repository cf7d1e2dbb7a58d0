package org.prirevia.clearimageiptv.ui

import org.prirevia.clearimageiptv.data.IptvItem

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (IptvItem) -> Any?,
    private val items: List<IptvItem>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
