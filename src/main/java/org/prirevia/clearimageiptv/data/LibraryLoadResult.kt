/*
 * Pairs the loaded library items with their guide data and any warnings; the guide defaults to
 * empty.
 */
package org.prirevia.clearimageiptv.data

data class LibraryLoadResult(
    val items: List<IptvItem>,
    val epg: EpgData = EpgData(emptyList(), emptyList()),
    val warnings: List<String> = emptyList()
)
