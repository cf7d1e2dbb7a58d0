package org.prirevia.clearimageiptv.data

/**
 * One XMLTV channel: its id, the distinct display names seen for it, and its first icon.
 */
data class EpgChannel(
    val id: String,
    val displayNames: List<String> = emptyList(),
    val iconUrl: String = ""
)
